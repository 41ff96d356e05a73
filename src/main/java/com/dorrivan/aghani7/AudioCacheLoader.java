package com.dorrivan.aghani7;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped meanwhile) or ERROR
 * with the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorrivan.aghani7.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
        broadcast.putExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
