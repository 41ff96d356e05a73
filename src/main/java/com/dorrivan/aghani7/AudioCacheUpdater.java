package com.dorrivan.aghani7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has open: its registered map if there is one, else the file,
 * and writes the file. Broadcasts SAVED, CANCELLED (the service was stopped) or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dorrivan.aghani7.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorrivan.aghani7.extra.KEY");
        String path = intent.getStringExtra("com.dorrivan.aghani7.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.setFileName(key, new File(path).getName());
                map.setKept(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorrivan.aghani7.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
