/*
 * Robolectric tests that drive the audio cache through the screen, the download and cache services
 * and the map itself. A loopback HttpServer serves a 40000-byte pattern in two halves, with a hook
 * between them. A receiver registered in setUp records the downloader, cache and saver broadcasts
 * in order. Tests choose context menu items by group and row as the adapter builds them, then
 * check the recorded broadcasts, the cache entries and the files on disk.
 */
package com.dorrivan.aghani7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the extra keys on the broadcasts under test.
     */
    private static final String EXTRA = "com.dorrivan.aghani7.extra.";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Served as two writes of 20000 bytes so that midway can run between them.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Broadcasts in arrival order; screen() clears them so each test sees only its own.
     */
    private final List<Intent> events = new ArrayList<>();
    private HttpServer server;
    private String host;
    /**
     * Set on the test thread but run on the server's handler thread, hence volatile.
     */
    private volatile Runnable midway;
    /** Runs once when the next saver result arrives, before the cache service receives it. */
    private Runnable beforeSaved;
    private ActivityController<Audio510243> controller;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            // Fills the buffer with i*31 truncated to a byte, e.g. i = 9 gives 279, stored as 23,
            // so shifted or lost bytes fail the byte comparison.
            audio[i] = (byte) (i * 31);
        }
        Host.newProcess();
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/t/", this::serve);
        server.start();
        // The base url is built from the port actually bound, and every track url extends it.
        host = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/t/";
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
                if (beforeSaved != null && intent.getAction().endsWith("Saver.broadcast.SAVED")) {
                    beforeSaved.run();
                    // Cleared after one run, so the hook affects only the first SAVED that
                    // follows.
                    beforeSaved = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String s : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.dorrivan.aghani7.FileDownloader.broadcast." + s);
        }
        for (String s : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.dorrivan.aghani7.AudioCache.broadcast." + s);
        }
        filter.addAction("com.dorrivan.aghani7.AudioCacheSaver.broadcast.SAVED");
        // The app's broadcasts carry CATEGORY_DEFAULT, and a filter matches only when it lists
        // every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the "/t/" prefix, e.g. "/t/a.mp3" gives "a.mp3".
        String name = exchange.getRequestURI().getPath().substring(3);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.equals("missing.mp3")) {
                // missing.mp3 answers 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // page.mp3 is labelled text/html so the downloader's content-type refusal is
            // exercised; every other name is audio.
            exchange.getResponseHeaders().add("Content-Type", name.equals("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 40000 lets the downloader report total bytes.
            exchange.sendResponseHeaders(200, audio.length);
            out.write(audio, 0, 20000);
            out.flush();
            // Runs after the first half is flushed, so whatever it does lands in the middle of a
            // download.
            if (midway != null) {
                midway.run();
            }
            out.write(audio, 20000, 20000);
        } catch (IOException e) {
            // the client went away after a cancel
        }
    }

    /** Opens the app and gives it a playlist of four remote files. */
    private Audio510243 screen() throws Exception {
        controller = Host.launch();
        Playlist.Builder builder = new Playlist.Builder(controller.get());
        builder.key = "CacheTest";
        // Rows 0 to 3 are a, slow, missing and page; the menu calls below address these rows.
        builder.setTracks(new String[] {host + "a.mp3", host + "slow.mp3", host + "missing.mp3", host + "page.mp3"},
                new String[] {"A", "Slow", "Missing", "Page"}, new String[] {"", "", "", ""},
                new String[] {"file", "file", "file", "file"});
        Audio510243_PlaylistManager.setCurrentPlaylist(builder.build());
        // Tells the screen that the playlist set above is loaded.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.run();
        events.clear();
        return controller.get();
    }

    /** The screen is left and opened again. */
    private void reopen() {
        // A full stop and start of the screen, which runs the screen's sync with the cache again.
        controller.pause().stop().restart().start().resume();
        Host.run();
    }

    /** Chooses the row's context menu item of the group. */
    private static void menu(Audio510243 screen, int group, int row) {
        // The item id is the row and the group is the action, as the adapter builds them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent e : events) {
            // Action names without the package prefix, e.g. "FileDownloader.broadcast.DOWNLOADED".
            names.add(e.getAction().replace("com.dorrivan.aghani7.", ""));
        }
        return names;
    }

    private Intent last(String action) {
        // Searches from the end, so the latest of a repeated broadcast such as PROGRESS is found.
        // Gives null when none arrived.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals("com.dorrivan.aghani7." + action)) {
                return events.get(i);
            }
        }
        return null;
    }

    private AudioCacheMap saved(String name) throws IOException {
        // Reads a map file from the app's private files, as the saver wrote it.
        try (FileInputStream in = app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadKeepsTheFileSavesTheMapAndSurvivesTheScreensSync() throws Exception {
        Audio510243 screen = screen();
        String url = host + "a.mp3";
        // Group 12 on row 0 is the adapter's Download item for a.mp3.
        menu(screen, 12, 0);
        Host.run();

        List<String> seen = actions();
        assertEquals("FileDownloader.broadcast.DOWNLOADING", seen.get(0));
        assertTrue(seen.contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(seen.indexOf("FileDownloader.broadcast.DOWNLOADED") > seen.lastIndexOf("FileDownloader.broadcast.PROGRESS"));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress report covers all 40000 bytes.
        assertEquals(40000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(40000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("audio_cache.dat", progress.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        String path = cache().getFilePath(url);
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The cached file must equal the served bytes exactly.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().getItem(url).kept);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(url).status);
        // the last active download ended, so the map was saved
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        assertTrue(saved("audio_cache.dat").getItem(url).kept);
        // a url already in the cache starts no download, and the foreground ended with the last one
        assertTrue(cache().download(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // the screen's sync finds the kept file by its stored name, and drops kept once it is gone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        reopen();
        assertTrue(cache().getItem(url).kept);
        // Removing the file by hand and reopening the screen must clear kept.
        assertTrue(new File(path).delete());
        reopen();
        assertFalse(cache().getItem(url).kept);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        Audio510243 screen = screen();
        String url = host + "a.mp3";
        // Only sources other than the remote url get media info, so playback succeeds only from
        // the cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(url))
                ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Group 11 is Download and play.
        menu(screen, 11, 0);
        Host.run();

        AudioService player = Host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertTrue(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void cancelEndsCancelledAndLeavesNoFile() throws Exception {
        Audio510243 screen = screen();
        String url = host + "slow.mp3";
        menu(screen, 12, 1);
        // Download and Cancel are both chosen before either started service runs.
        menu(screen, 13, 1);
        // the screen's CANCEL reaches the downloader while it is fetching the file
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.dorrivan.aghani7.FileDownloader.action.CANCEL", cancel.getAction());
        // The download is started again by hand, so the cancel can be sent in the middle of the
        // transfer instead of before it.
        app.startService(download);
        // Sends the cancel to the downloader straight from the server thread after the first 20000
        // bytes.
        midway = () -> Host.service(FileDownloader.class).onStartCommand(cancel, 0, 0);
        Host.run();

        assertTrue(actions().contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions().contains("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(url).status);
        assertFalse(cache().getItem(url).kept);
        String path = cache().getFilePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor a ".part" file may remain.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileButNotWithoutNetwork() throws Exception {
        Audio510243 screen = screen();
        String url = host + "a.mp3";
        menu(screen, 12, 0);
        Host.run();
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network: delete and download both refuse, and the existing file stays.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache().delete(url));
        assertTrue(file.exists());
        assertFalse(cache().download(host + "slow.mp3"));
        // A refused download still leaves the service out of the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Group 19 is Delete download.
        menu(screen, 19, 0);
        Host.run();
        assertFalse(file.exists());
        assertFalse(cache().getItem(url).kept);
        // After a delete the entry remains, in READY state and no longer kept.
        assertEquals(CacheItem.Status.READY, cache().getItem(url).status);
        assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cacheFilesAreLoadedMergedOnceSavedAndUpdated() throws Exception {
        Files.write(new File(app.getFilesDir(), "audio_cache.dat").toPath(),
                "http://h/s.mp3\ts.mp3\tDOWNLOADED\ttrue\t0\n".getBytes("UTF-8"));
        File old = new File(app.getFilesDir(), "Audio510243_cache.dat");
        // The older file with its own name, whose STOPPED entry at progress 40 must be merged into
        // the shared map.
        Files.write(old.toPath(), "http://h/o.mp3\to.mp3\tSTOPPED\tfalse\t40\n".getBytes("UTF-8"));
        screen();

        // the shared file is opened and the old one merged into it, then deleted, once
        assertTrue(cache().getItem("http://h/s.mp3").kept);
        assertEquals(40, cache().getItem("http://h/o.mp3").progress);
        assertFalse(old.exists());
        // Its absence is recorded, so a file of that name made later is not merged again.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio510243_cache.dat"));
        Files.write(old.toPath(), "http://h/o2.mp3\to2.mp3\tNONE\tfalse\t0\n".getBytes("UTF-8"));
        reopen();
        assertTrue(old.exists());
        assertFalse(cache().contains("http://h/o2.mp3"));

        // SAVE_CACHE writes the shared map, including the merged entry.
        app.startService(new Intent("com.dorrivan.aghani7.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.run();
        AudioCacheMap written = saved("audio_cache.dat");
        assertTrue(written.getItem("http://h/s.mp3").kept);
        assertEquals(CacheItem.Status.STOPPED, written.getStatus("http://h/o.mp3"));
        // a change made while the saver writes is written by the next save of changes
        cache().saveCache("audio_cache.dat");
        Thread.sleep(2);
        // The change happens as the saver's result arrives, so it must survive that save and be
        // written by the ONLY_IF_CHANGED save below.
        beforeSaved = () -> cache().setStatus("http://h/o.mp3", CacheItem.Status.PAUSED);
        Host.run();
        app.startService(new Intent("com.dorrivan.aghani7.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.run();
        assertEquals(CacheItem.Status.PAUSED, saved("audio_cache.dat").getStatus("http://h/o.mp3"));

        // a download finished for another cache file is recorded in that file
        Intent done = new Intent("com.dorrivan.aghani7.FileDownloader.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FROM_URI", "http://h/x.mp3");
        done.putExtra(EXTRA + "TO_PATH", "/cache/x.mp3");
        // The DOWNLOADED broadcast names another cache file, so the entry must go there and not
        // into the open map.
        done.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        Host.run();
        CacheItem other = saved("other.dat").getItem("http://h/x.mp3");
        assertTrue(other.kept);
        // Only the file name is stored, so "/cache/x.mp3" becomes "x.mp3".
        assertEquals("x.mp3", other.filePath);
        assertEquals(CacheItem.Status.DOWNLOADED, other.status);
        assertEquals("/cache/x.mp3", last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache().isTracked("http://h/x.mp3"));
    }

    @Test
    public void httpErrorsAndHtmlEndInError() throws Exception {
        Audio510243 screen = screen();
        menu(screen, 12, 2);
        Host.run();
        // An HTTP failure reports its status line, and the cache repeats the message in its FILE
        // extra.
        assertEquals("Download failed: 404 Not Found",
                last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Download failed: 404 Not Found", last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem(host + "missing.mp3").status);

        menu(screen, 12, 3);
        Host.run();
        // A text/html answer is refused, leaving no file and no kept entry.
        assertEquals("Download refused: the server sent text/html; charset=utf-8",
                last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem(host + "page.mp3").status);
        assertFalse(new File(cache().getFilePath(host + "page.mp3")).exists());
        assertFalse(cache().getItem(host + "page.mp3").kept);
    }

    @Test
    public void mapRules() throws Exception {
        // The map is built here without the service, so NetworkUtils gets the application context
        // directly.
        NetworkUtils.context = app;
        List<String> deleted = new ArrayList<>();
        // Records each reported deletion as "uri path ok".
        AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        // Names are stable for an url, keep its extension, differ between paths, and have no
        // extension when the url has none.
        String name = map.generateFileName("http://h/a/song.mp3?x=1");
        assertEquals(name, map.generateFileName("http://h/a/song.mp3?x=1"));
        assertTrue(name.endsWith(".mp3"));
        assertFalse(name.equals(map.generateFileName("http://h/b/song.mp3")));
        assertFalse(map.generateFileName("http://h/live").contains("."));

        map.setStatus("http://h/a", CacheItem.Status.DOWNLOADED);
        map.setFileName("http://h/a", "a.mp3");
        map.setKept("http://h/a", true);
        String dir = map.getDirectory();
        assertEquals(new File(dir, "a.mp3").getPath(), map.getFilePath("http://h/a"));
        assertEquals(new File(dir, "a.mp3").getPath(), map.getFilePath("a.mp3"));
        // An untracked url gives an empty path.
        assertEquals("", map.getFilePath("http://h/untracked"));
        map.setProgress("http://h/p", 30);
        assertTrue(map.contains("http://h/p"));
        // An entry with progress alone counts as contained but not tracked, and so has no path.
        assertFalse(map.isTracked("http://h/p"));
        assertEquals("", map.getFilePath("http://h/p"));

        // a kept file renamed is deleted and reported
        new File(dir).mkdirs();
        // A real file must exist for the rename to delete it and report true.
        assertTrue(new File(dir, "a.mp3").createNewFile());
        map.setFileName("http://h/a", "a2.mp3");
        assertEquals("[http://h/a " + new File(dir, "a.mp3").getPath() + " true]", deleted.toString());
        assertFalse(map.getItem("http://h/a").kept);

        // merge: the other map's entries win, except over a kept one with an entry not kept
        map.setKept("http://h/a", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://h/a", CacheItem.Status.NONE);
        other.setStatus("http://h/p", CacheItem.Status.QUEUED);
        other.setStatus("http://h/n", CacheItem.Status.ERROR);
        map.mergeFrom(other);
        // The kept entry keeps DOWNLOADED despite the other map's NONE, while new urls are added
        // as they are.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("http://h/a"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("http://h/p"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("http://h/n"));

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap back = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
        for (String url : new String[] {"http://h/a", "http://h/p", "http://h/n"}) {
            CacheItem a = map.getItem(url);
            CacheItem b = back.getItem(url);
            // A write and read back must keep kept, file name, status and progress of every entry.
            assertEquals(a.kept + a.filePath + a.status + a.progress, b.kept + b.filePath + b.status + b.progress);
        }
        try {
            // The unknown status GONE must fail the read with an IOException.
            AudioCacheMap.read(new ByteArrayInputStream("http://h/a\ta.mp3\tGONE\ttrue\t0\n".getBytes("UTF-8")));
            fail();
        } catch (IOException expected) {
            // an unknown status
        }
    }
}
