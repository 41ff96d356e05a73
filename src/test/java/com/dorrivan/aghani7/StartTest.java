/*
 * Tests how the screen gets its playlist at start-up. With no saved file, the shipped tracks from
 * resource arrays are expanded and saved to Audio510243_playlist.json, and the next start loads
 * that file. A stale or damaged file is expanded again. A receiver registered before each test
 * collects the status of every PLAYLIST_NOT_LOADED broadcast. start() first leaves any running
 * screen, whose teardown saves the playlist, so each launch sees the previous save.
 */
package com.dorrivan.aghani7;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Common prefix of the playlist manager's broadcast actions.
     */
    private static final String PREFIX = "com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The saved playlist that the tests inspect and rewrite.
     */
    private final File file = new File(app.getFilesDir(), "Audio510243_playlist.json");
    /**
     * Status extra of each not-loaded broadcast, in order: one entry per start that did not load
     * the file.
     */
    private final List<String> notLoaded = new ArrayList<>();

    private ActivityController<Activity> running;

    @Before
    public void listen() {
        Host.newProcess();
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra("com.dorrivan.aghani7.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    /** Leaves the running screen, if any, as a user does: it saves the playlist. */
    private void leave() {
        if (running != null) {
            // The lifecycle runs in order to destroy, and Host.run lets the save finish before the
            // next start reads the file.
            running.pause().stop().destroy();
            Host.run();
            running = null;
        }
    }

    private Activity start() throws Exception {
        leave();
        running = Host.launch();
        return running.get();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // RecyclerView creates its row views during layout, so without measure and layout
        // getChildCount would be 0.
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "title|description", the format shippedRows produces, so the lists
            // compare directly.
            rows.add(text(row, R.id.row_title) + "|" + text(row, R.id.row_description));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> shippedRows() {
        String[] titles = app.getResources().getStringArray(R.array.Audio510243_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio510243_track_descriptions);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Titles and descriptions are paired by index; a shorter descriptions array would
            // throw here.
            rows.add(titles[i] + "|" + descriptions[i]);
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesTheShippedPlaylistAndTheNextStartLoadsIt() throws Exception {
        // commit writes synchronously, so the screen reads ONE_TRACK at launch and shows the
        // repeat-one icon checked below.
        app.getSharedPreferences("com.dorrivan.aghani7.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").commit();
        Activity screen = start();
        assertEquals(app.getString(R.string.Audio510243_activity_title), screen.getTitle().toString());
        assertEquals(3, rows(screen).size());
        assertEquals(shippedRows(), rows(screen));
        View bar = screen.findViewById(R.id.music_controls);
        assertEquals(app.getString(R.string.no_track), text(bar, R.id.track_title));
        assertEquals("0:00", text(bar, R.id.time_current));
        assertEquals("0:00", text(bar, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // There is no file yet, so the first start reports NOT_FOUND and expands the shipped list.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.get(0));
        assertTrue(file.exists());
        assertFalse(Audio510243_PlaylistManager.getCurrentPlaylist().fromStore);

        Activity again = start();
        // Still one entry: the second start loaded the saved file without a not-loaded broadcast.
        assertEquals(1, notLoaded.size());
        assertTrue(Audio510243_PlaylistManager.getCurrentPlaylist().fromStore);
        assertEquals(shippedRows(), rows(again));
    }

    @Test
    public void leavingBeforeTheServicesAnswerUnbindsThem() {
        // Robolectric binds the real services, and the screen is stopped at once, before their
        // connections report back, to check that every binding is undone.
        System.setProperty("robolectric.bindRealServices", "true");
        Robolectric.buildActivity(Audio510243.class).create().start().stop();
        assertTrue(shadowOf((Application) app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        start();
        leave();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 hours before now; only the timestamp is changed, so only its age can make the file
        // rejected.
        long old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        Files.write(file.toPath(), saved.put("timestamp", old).toString().getBytes("UTF-8"));

        Activity screen = start();
        // Index 1, since the first start already reported NOT_FOUND at index 0.
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.get(1));
        assertFalse(Audio510243_PlaylistManager.getCurrentPlaylist().fromStore);
        assertEquals(shippedRows(), rows(screen));
        saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The expanded playlist is saved again with a fresh timestamp.
        assertTrue(saved.getLong("timestamp") > old);
    }

    @Test
    public void aDamagedFileEndsInErrorLoadingAndIsExpandedAgain() throws Exception {
        // Truncated JSON that cannot be parsed.
        Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
        Activity screen = start();
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoaded.get(0));
        assertEquals(shippedRows(), rows(screen));
        // After the fallback the playlist is saved, so the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio510243_PlaylistManager.readStatus(screen));
    }
}
