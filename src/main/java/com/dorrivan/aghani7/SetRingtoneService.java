/*
 * An IntentService that runs its work off the main thread. onHandleIntent reads the item, the
 * asset folder and the sound type from the extras. setSound copies the stream that open chooses
 * into the public folder for the type, replaces the file's MediaStore row and points the system
 * default at the new row. The outcome always goes out as a local broadcast.
 */
package com.dorrivan.aghani7;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the MediaStore as
 * that kind of sound and makes it the default of its type (a RingtoneManager.TYPE_* value). Broadcasts
 * RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.dorrivan.aghani7.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dorrivan.aghani7.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.dorrivan.aghani7.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.dorrivan.aghani7.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dorrivan.aghani7.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set;
        try {
            // A missing type extra means a ringtone.
            set = setSound(intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | SecurityException e) {
            // SecurityException: WRITE_SETTINGS or the storage permission was taken back meanwhile.
            set = false;
        }
        // A false result or a caught IOException or SecurityException both give ERROR. Any other
        // exception is not caught here.
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // A local broadcast reaches only filters that list every category of the intent, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null) {
            return false;
        }
        // Any type other than notification or alarm is written to the Ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // fails with an IOException and the broadcast is ERROR.
        dir.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File target = new File(dir, name);
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed copy removes the partly written file, then rethrows so the caller reports
            // ERROR.
            target.delete();
            throw e;
        } finally {
            // The source stream is closed whether the copy worked or not.
            in.close();
        }

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Exactly one of the three flags is true for the three known types, so the row is listed
        // as that kind of sound only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A file set before keeps its row under the same path; it is replaced, as the store allows one.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // With no row inserted, the default sound is left as it was.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** An asset, a kept file of the audio cache, or else the remote file over HTTP. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path gets the folder as a prefix when one is given, e.g. folder "songs" and
            // url "a.mp3" open "songs/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap map = AudioCacheService.getMap(AudioCacheMap.SHARED_FILE);
        // The cached copy is used only when the entry is kept and its file still exists. Otherwise
        // the track is fetched again from its url.
        if (map != null && map.getItem(item.url).kept) {
            File cached = new File(map.getFilePath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.url).openStream();
    }
}
