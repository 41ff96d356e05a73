/*
 * Keeps one audio cache map (source URIs mapped to downloaded files) as the current map and drives
 * downloads, deletes, loads and saves of it by starting worker services. It then reacts to the
 * local broadcasts those services send back. Callers bind to it or send action intents. A started
 * download is tracked in a pending set and an active-download counter, and the service holds the
 * foreground while that counter is above zero. Four receivers registered in onCreate turn
 * downloader, saver, loader and updater results into map status changes and AudioCache broadcasts
 * for the UI. Change and save timestamps decide when the map is written again, and a static
 * registry makes maps reachable by file name.
 */
package com.dorrivan.aghani7;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, so the fields they
 * change (pendingFiles, activeDownloads, savingFile, loadingFile, cacheMap) are updated there one
 * event at a time.
 */
public class AudioCacheService extends Service implements MetadataLoader {

    /**
     * Created in onCreate. Every outgoing event goes through it, so the events stay inside the app
     * process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file whose map is cacheMap; it stays empty until setCurrentFile. download
     * stamps it on every request as AUDIO_CACHE_FILENAME so downloader events can be matched back
     * to this map. SAVE_CACHE and LOAD_CACHE fall back to it when the intent has no FILENAME.
     */
    String currentFile = "";

    /**
     * Static, so a map can be found by file name without a reference to a service instance. It is
     * null until the first registerMap, and until then getMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> loadedMaps;
    /**
     * Name of the file whose load is in flight, or empty. startLoading ignores a second request
     * for the same name until a loader result clears this field.
     */
    private String loadingFile;
    /**
     * A load that should start after the running save ends. All three saver outcomes start it and
     * then clear the field. startLoading also clears it when it starts that file directly.
     */
    private String queuedFile = "";
    /**
     * Empty when no save is in flight. startSaving ignores a request for the same name while it is
     * set, and saver results are acted on only when their FILENAME matches it.
     */
    private String savingFile;
    /**
     * Starts at 0, so any status change before the first confirmed save makes isChanged true.
     */
    private long lastSaveTime;
    /** When the save in savingFile was started; a confirmed save covers changes up to this time only. */
    private long savingTime;
    /**
     * Stamped by serviceListener on every status change and after each successful load or merge.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress event edits the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is in flight. Every removal site sets the field to null once the set is
     * empty, so null means "none pending", and isPending handles that.
     */
    private Set<String> pendingFiles;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private Listener listener;
    /**
     * Raised only in download when a download is actually started, and lowered by that download's
     * end event. Every decrement site clamps it at 0, and reaching 0 triggers a save and stops the
     * foreground.
     */
    private int activeDownloads;

    /**
     * The receiver fields are non-null exactly while registered. onCreate registers a receiver
     * only when its field is null, and onDestroy unregisters it and nulls the field, so no
     * receiver is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the results of AudioCacheUpdater, which records a finished download into a cache
     * file other than the current one. Each of the three actions, for a URI still pending here,
     * drops the URI and lowers the download counter. Only SAVED broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.dorrivan.aghani7.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.dorrivan.aghani7.extra.PATH");

                    // Autoplay fires before the pending check, so playback starts even when this
                    // service never counted the download. A PendingIntent that was already
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.dorrivan.aghani7.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrivan.aghani7.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }

                    // Example: two downloads are running, so activeDownloads is 2. The first SAVED
                    // for a pending URI leaves 1 and the foreground stays. The second leaves 0,
                    // which saves the map if changed and removes the notification through
                    // stopForeground(true).
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URI not pending here still gets its DOWNLOADED broadcast so listeners
                        // can update, but the counter is left alone because this service never
                        // raised it for that URI.
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dorrivan.aghani7.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dorrivan.aghani7.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives delete results from the map. It turns them into a DELETED broadcast, or into an
     * error message with the path formatted into the string resource. It is attached to each map
     * that becomes current, and closeCacheFile detaches it.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(final String uri, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced by setCurrentFile and by a merge-and-delete load, and set to null in onDestroy.
     * That is why every public accessor below checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the map. It
     * broadcasts the status as its enum name together with the URI.
     */
    private Listener serviceListener = new Listener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorrivan.aghani7.extra.STATUS", status.name());
            intent.putExtra("com.dorrivan.aghani7.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles FileDownloader events. The separate if blocks test the action, and an intent carries
     * one action, so at most one block runs per event. An event is applied to the current map when
     * it was started for currentFile, or when the current map tracks its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFile is "a", and the user then switches to
            // "b". The DOWNLOADED event carries "a", so this is false. The current map is updated
            // only if "b" tracks the URL, and the result is also handed to AudioCacheUpdater for
            // "a".
            boolean currentMapAction = fileName != null && fileName.equals(currentFile);
            // Marks the URL as downloading and pending. Because pendingFiles is a set, a URL
            // already added by download stays a single entry.
            if ("com.dorrivan.aghani7.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentMapAction || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.dorrivan.aghani7.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPending(url);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", url);
                        broadcastIntent.putExtra("com.dorrivan.aghani7.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.dorrivan.aghani7.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI");

                if (url != null && url.length() > 0) {

                    if (currentMapAction || cacheMap.isTracked(url)) {

                        String path = intent.getStringExtra("com.dorrivan.aghani7.extra.TO_PATH");

                        // The kept flag is set before the status, and the status change stamps
                        // lastChangeTime. The map is therefore written when the last active
                        // download ends.
                        cacheMap.setKept(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dorrivan.aghani7.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrivan.aghani7.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed from pendingFiles below,
                        // which would make isPending false. A download started for currentFile
                        // counts as pending even when the set lacks the URL.
                        boolean wasPending = currentMapAction || isPending(url);

                        if (pendingFiles != null) {
                            pendingFiles.remove(url);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(url, path);

                        // Only a download counted here lowers the counter. Example: with 1 active
                        // download, this leaves 0, so the map is saved if changed and the
                        // foreground notification is removed.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!currentMapAction) {

                        String path = intent.getStringExtra("com.dorrivan.aghani7.extra.TO_PATH");

                        // All three values must be non-empty, or the hand-off is skipped with no
                        // broadcast. This runs whether or not the current map also tracked the
                        // URL, so a URL known to both maps is recorded in both.
                        if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.dorrivan.aghani7.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader event, such as AUTOPLAY and
                                // AUTOPLAY_INTENT. The file name, KEY and PATH are then set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.dorrivan.aghani7.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.dorrivan.aghani7.extra.KEY", url);
                            updaterIntent.putExtra("com.dorrivan.aghani7.extra.PATH", path);

                            // startForegroundService is the platform's required way to start a
                            // service from the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification text and bar; the map and the counters are
            // not touched.
            if ("com.dorrivan.aghani7.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentMapAction || cacheMap.isTracked(url)) {
                        long currentBytes = intent.getLongExtra("com.dorrivan.aghani7.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dorrivan.aghani7.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dorrivan.aghani7.extra.TO_PATH");
                        // Shows only the last path segment. For example "/x/cache/a1.mp3" gives
                        // "a1.mp3", a path with only backslashes is split at the last one, a path
                        // with neither separator is shown whole, and a null path shows "".
                        String file = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                file = path.substring(pos + 1);
                            } else {
                                file = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // Uses the same id as startForeground in download, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel marks the status and then does the same pending and counter bookkeeping as
            // a finished download, without any broadcast.
            if ("com.dorrivan.aghani7.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentMapAction || cacheMap.isTracked(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (currentMapAction || isPending(url)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(url);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's message is sent as the FILE extra of the ERROR broadcast. When the
            // message is missing or empty, broadcastError sends an empty FILE instead. The pending
            // and counter bookkeeping follows either way.
            if ("com.dorrivan.aghani7.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentMapAction || cacheMap.isTracked(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.dorrivan.aghani7.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dorrivan.aghani7.extra.FILE", message);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentMapAction || isPending(url)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(url);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry. The registry is
     * created on first use, and a later call for the same name replaces the earlier map.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.loadedMaps == null) {
                AudioCacheService.loadedMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.loadedMaps != null) {
                if (map != null) {
                    AudioCacheService.loadedMaps.put(fileName, map);
                } else {
                    AudioCacheService.loadedMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any map has been
     * registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null) {
            if (AudioCacheService.loadedMaps != null) {
                if (fileName.length() > 0) {
                    return AudioCacheService.loadedMaps.get(fileName);
                }
            }
        }

        return null;
    }

    /**
     * Stores a lasting flag in the private preferences file "AudioCacheService" under "notfound_"
     * plus the name. apply writes it asynchronously, and nothing here ever clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * fileName must be non-null because its length is read directly. An empty name, or a name
     * never marked, gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean ret = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return ret;
    }

    /**
     * Saves currentFile from cacheMap only when isChanged. startSaving still skips the save when
     * currentFile is empty, when there is no map, or when a save of that file is already in
     * flight.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Example: a save starts at 1000, so savingTime is 1000. A status change at 1500 sets
     * lastChangeTime to 1500. When SAVED arrives, lastSaveTime becomes 1000, and 1500 > 1000 keeps
     * the map marked changed, so the next saveIfChanged writes it again.
     */
    private boolean isChanged() {
        // Both stamps are wall-clock milliseconds. lastChangeTime moves on every status change and
        // merge; lastSaveTime moves only when the saver confirms the file in savingFile, to the
        // time that save was started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on Android O and later. setOnlyAlertOnce
     * keeps repeated progress updates from alerting again, and setOngoing keeps the user from
     * dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URL, so the add in download and the add on the DOWNLOADING
     * event do not duplicate it.
     */
    private void addPending(String url) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(url);
    }

    /**
     * Used for both save and load cancellations, and identifies the cache file by FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra. It is the generic form used when no message or URI is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Here FILE carries the URI and the text goes in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorrivan.aghani7.extra.FILE", uri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", uri);
        intent.putExtra("com.dorrivan.aghani7.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String newPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", uri);
        intent.putExtra("com.dorrivan.aghani7.extra.TO_PATH", newPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null or empty name, or the name already loading, is ignored. loadingFile is set before the
     * loader starts so the result can be matched, and a queued request for the same file is
     * dropped because it is being served now.
     */
    final void startLoading(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(service);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Registers the map under the name before the saver starts, so getMap finds it by that name.
     * savingTime is stamped at start, which lets a change made during the save stay unsaved.
     */
    private void startSaving(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    service.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
                    savingFile = fileName;
                    savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    /**
     * Never throws on a null URI or an empty (null) pending set; both give false.
     */
    final boolean isPending(String uri) {
        return pendingFiles != null && uri != null && pendingFiles.contains(uri);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond having the service
     * started. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorrivan.aghani7.AudioCache.action.START")) {
        } else if (action.equals("com.dorrivan.aghani7.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            if (!intent.getBooleanExtra("com.dorrivan.aghani7.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dorrivan.aghani7.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            startLoading(fileName);
        } else if (action.equals("com.dorrivan.aghani7.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorrivan.aghani7.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dorrivan.aghani7.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dorrivan.aghani7.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dorrivan.aghani7.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.dorrivan.aghani7.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.dorrivan.aghani7.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind for later binds, rather than onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A notification channel must exist on Android O and later before notifications can be
        // posted to it. IMPORTANCE_LOW keeps the notification silent, and the channel hides it
        // from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made by the field initializer and replaces only a missing map or the
        // shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this wiring, status changes would neither stamp lastChangeTime nor reach the UI.
        cacheMap.metadataListener = serviceListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorrivan.aghani7.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorrivan.aghani7.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorrivan.aghani7.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorrivan.aghani7.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaving is not blocked.
                // loadingFile is reset the same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorrivan.aghani7.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorrivan.aghani7.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started. It
     * returns false for a null or empty URL, with no map, or with no network connection.
     */
    public final boolean download(final String url, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {

        // Returns early so a second request neither starts a second download nor raises
        // activeDownloads again.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // A hit requires both a map entry and an existing file. It sets READY and broadcasts
            // ALREADY_IN_CACHE without touching the counter. An entry whose file is gone falls
            // through to a new download.
            if (!forceDownload && cacheMap.contains(url)) {
                String filePath = cacheMap.getFilePath(url);
                if ((new File(filePath)).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", url);
                    intent.putExtra("com.dorrivan.aghani7.extra.TO_PATH", filePath);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a download that is started is counted, and only it starts the foreground;
                // its end event lowers the counter again.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                // The new file name must be stored in the map before getFilePath is called below,
                // so the downloader gets the path with that name, inside a directory that now
                // exists.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String fileName = cacheMap.generateFileName(url);
                cacheMap.setFileName(url, fileName);
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.dorrivan.aghani7.extra.FROM_URI", url);
                service.putExtra("com.dorrivan.aghani7.extra.TO_PATH", cacheMap.getFilePath(url));
                service.putExtra("com.dorrivan.aghani7.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.dorrivan.aghani7.extra.AUTOPLAY", autoplay);
                // Events return with this name, which makes currentMapAction true in
                // FileDownloaderReceiver as long as the current file is unchanged.
                service.putExtra("com.dorrivan.aghani7.extra.AUDIO_CACHE_FILENAME", currentFile);
                service.putExtra("com.dorrivan.aghani7.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    service.putExtra("com.dorrivan.aghani7.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always false here, whatever forceDownload was.
                service.putExtra("com.dorrivan.aghani7.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.dorrivan.aghani7.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service);
                // Added after the downloader is started. The DOWNLOADING event adds the same URL
                // again without duplicating it.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no worker event arrives during teardown. saveIfChanged
     * must run before cacheMap is set to null. Listeners are detached because the map can stay
     * reachable in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.metadataListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves the named file from the current map, whichever file that map came from.
     */
    final void saveCache(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Same as a plain request: no forced download and no autoplay.
     */
    public final boolean download(final String url) {
        return download(url, false, false, null);
    }

    /**
     * Each accessor below returns a default, such as false, an empty item or "", once onDestroy
     * has cleared cacheMap.
     */
    public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent);
        }
    }

    /**
     * Requires a non-empty URI, a network connection and a map entry. An existing file is deleted
     * asynchronously and true is returned at once, with the outcome reported later by broadcast. A
     * missing file just resets the kept flag and status to READY. An entry with an empty path also
     * returns true without any change. Every other case returns false.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkUtils.isConnected()) {
                    if (cacheMap.contains(uri)) {
                        String filePath = cacheMap.getFilePath(uri);
                        if (filePath != null && filePath.length() > 0) {
                            final File cachedFile = new File(filePath);
                            if (cachedFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            // On success the item stays in the map, unkept and
                                            // READY, so it can be downloaded again.
                                            cacheMap.setKept(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                                            broadcastDeleted(uri, filePath);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                task.execute(filePath);
                                return true;
                            } else {
                                cacheMap.setKept(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void setKept(String uri, boolean kept) {
        if (cacheMap != null) {
            cacheMap.setKept(uri, kept);
        }
    }

    /** Detaches the map of fileName from this service; a save started before still writes it. */
    final void closeCacheFile(String fileName) {
        // An unknown name is a no-op. The map itself stays in the registry.
        AudioCacheMap map = getMap(fileName);
        if (map != null) {
            map.listener = null;
            map.metadataListener = null;
        }
    }

    /**
     * For an unregistered name, an empty map is registered and a load is started. The LOADED
     * result for the same name calls back here with merge true. When the name is registered, that
     * map becomes current, and with merge set and a different map object, the old current map's
     * entries are merged into it. Example: switching from "a" to a registered "b" with merge true
     * makes b's map current after it takes in a's entries.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.metadataListener = serviceListener;
            registerMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            map.listener = mapListener;
            map.metadataListener = serviceListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = fileName;
    }

    /**
     * Applies only results whose FILENAME matches savingFile, so results for earlier saves are
     * ignored. Every outcome clears savingFile so the next save can start, and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrivan.aghani7.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime, and only to when that save
                    // started.
                    lastSaveTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorrivan.aghani7.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorrivan.aghani7.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime unchanged, so the map still
                // counts as changed.
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the current
     * one. A plain load is applied only when it is still for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorrivan.aghani7.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Example: currentFile is "main" and the loader reports "old" with
                    // merge-and-delete. Old's map takes in main's entries, becomes cacheMap, and
                    // is registered under "main". The file "old" is then deleted, flagged as not
                    // found, and removed from the registry. A report naming currentFile itself, or
                    // an unregistered name, does nothing.
                    if (intent.getBooleanExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then drop the loaded file
                        boolean ok = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFile)) {
                                AudioCacheMap map = getMap(fileName);
                                if (map != null) {
                                    map.listener = mapListener;
                                    map.metadataListener = serviceListener;
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = map;
                                    registerMap(currentFile, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean deleted) {
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (loadedMaps != null) {
                                            loadedMaps.remove(fileName);
                                        }
                                    }
                                    ok = true;
                                }
                            }
                        }
                        // Stamping the change makes the merged map count as changed, so it is
                        // written at the next saveIfChanged.
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // The merge path never falls through to the plain load below, and it
                        // leaves loadingFile as it is.
                        return;
                    }
                    // A load for a file that is no longer current is ignored. If the map
                    // registered under the name is not cacheMap, the current entries, such as
                    // downloads recorded during the load, are merged into it.
                    if (fileName.equals(currentFile)) {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.dorrivan.aghani7.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (intent.getBooleanExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dorrivan.aghani7.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorrivan.aghani7.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
