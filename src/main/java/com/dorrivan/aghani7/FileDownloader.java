/*
 * Downloads one url per request on the service's worker thread into a ".part" file beside the
 * target, renames it into place once the stream ends, and reports each step as a local broadcast
 * that echoes the request's identifying extras. Cancels are recorded by onStartCommand on the main
 * thread at once, polled through isCancelled after every buffer, and cleared when the CANCEL
 * request's own turn comes. onDestroy sets a flag that makes every later check report cancelled.
 */
package com.dorrivan.aghani7;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through TO_PATH + ".part", so no partial file is ever
 * at TO_PATH), one request at a time, broadcasting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR with the request's extras echoed. Progress is shown in the "audio_cache" notification
 * AudioCacheService keeps in the foreground. The CANCEL action cancels the running download of its
 * url and the queued ones requested before it (TIMESTAMP).
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra name read from requests and written to broadcasts, such as EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.dorrivan.aghani7.extra.";
    private static final String CANCEL = "com.dorrivan.aghani7.FileDownloader.action.CANCEL";

    /** Cancelled url and the time of its cancel, until that CANCEL request is reached in the queue. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests are handled in turn, so a cancel is recorded at once, before it waits its turn.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // Without a TIMESTAMP extra the cancel time is Long.MAX_VALUE, so it covers every
            // request of that url handled before the CANCEL itself.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // A request is cancelled when the recorded cancel is no earlier than its request time: a
        // cancel at 1500 stops a request stamped 1000 but not one stamped 2000.
        return stopped || (cancelled != null && cancelled >= requested);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // Reaching the CANCEL in the queue removes its record, so requests of the same url queued
        // after it download normally.
        if (CANCEL.equals(intent.getAction())) {
            if (url != null) {
                cancels.remove(url);
            }
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel of this url with a time of zero
        // or more cancels it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, requested)) {
            send("CANCELLED", intent, null);
            return;
        }
        File target = new File(path);
        // An existing target counts as done, without any network access, unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 ends the request with ERROR, its message built from the
            // code and the server's reason text.
            if (code < 200 || code >= 300) {
                send("ERROR", intent, getString(R.string.error_download_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mime : refused) {
                    // Only the media type before any parameters is compared, ignoring case:
                    // "Audio/MPEG; charset=x" matches "audio/mpeg".
                    if (type.split(";")[0].trim().equalsIgnoreCase(mime)) {
                        send("ERROR", intent, getString(R.string.error_download_type, type));
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length; progress then shows as indeterminate.
            long total = connection.getContentLength();
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setContentText(target.getName())
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            long done = 0;
            long shown = 0;
            boolean cancelled = false;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The loop ends at end of stream, when read returns -1, or once the check after a
                // write finds the request cancelled, so a cancel is noticed after the buffer in
                // hand is written.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    cancelled = isCancelled(url, requested);
                    long now = System.currentTimeMillis();
                    // shown starts at 0, so the first buffer always updates progress; after that,
                    // updates come at most every 500 ms.
                    if (now - shown >= 500) {
                        shown = now;
                        progress(intent, notifications, notification, done, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send("CANCELLED", intent, null);
                return;
            }
            // A last update so the notification and listeners see the final byte count, which the
            // throttle above may have skipped.
            progress(intent, notifications, notification, done, total);
            // With OVERWRITE the old target still exists here, and File.renameTo is not guaranteed
            // to replace an existing file, so it is deleted first.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException(part + " -> " + target);
            }
            send("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            // Any failure, a failed rename included, removes the partial file and reports ERROR
            // with the exception text.
            part.delete();
            send("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, NotificationManager notifications, NotificationCompat.Builder notification, long done, long total) {
        // Progress is scaled to 0..1000: 4,000,000 of 8,000,000 bytes gives 4,000,000 * 1000 /
        // 8,000,000 = 500, multiplied in long so large sizes do not overflow. With no known total
        // the bar is indeterminate with max 0.
        int max = total > 0 ? 1000 : 0;
        notification.setProgress(max, total > 0 ? (int) (done * 1000 / total) : 0, total <= 0);
        notifications.notify(R.id.audio_download_notification, notification.build());
        Intent broadcast = result("PROGRESS", request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Intent result(String what, Intent request) {
        Intent broadcast = new Intent("com.dorrivan.aghani7.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's identifying extras so a receiver can tell which download a
        // broadcast belongs to; missing ones go in as null or false.
        for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void send(String what, Intent request, String message) {
        Intent broadcast = result(what, request);
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
