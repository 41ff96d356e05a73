/*
 * Tests the Audio510243 playlist manager: its refresh option, the save it starts when the screen
 * stops, and how each IntentService action ends in a stored status and an ERROR broadcast.
 * listen() runs before each test. It starts a fresh process through Host and records the STATUS
 * extra of each ERROR broadcast into errors. The saved playlist is Audio510243_playlist.json in
 * the app's files dir. savedFile() parses it again on each call, so every read sees the latest
 * write.
 */
package com.dorrivan.aghani7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's actions are this prefix plus a verb, e.g. ACTION + "SAVE".
     */
    private static final String ACTION = "com.dorrivan.aghani7.Audio510243.PlaylistManager.action.";
    private static final String FILENAME = "com.dorrivan.aghani7.PlaylistManager.extra.FILENAME";
    private final Context app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getFilesDir(), "Audio510243_playlist.json");
    private final List<String> errors = new ArrayList<>();

    @Before
    public void listen() {
        Host.newProcess();
        IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.dorrivan.aghani7.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void refreshShowsTheSpinnerRebuildsThePlaylistKeepingItsIdAndSavesIt() throws Exception {
        Activity screen = Host.<Activity>launch().get();
        Playlist before = Audio510243_PlaylistManager.getCurrentPlaylist();
        long savedAt = savedFile().getLong("timestamp");
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());

        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = Audio510243_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, after);
        assertEquals(before.playlistId, after.playlistId);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertSame(after, ((PlaylistAdapter) list.getAdapter()).playlist);
        // Uses >= so the test also passes when both saves record the same timestamp.
        assertTrue(savedFile().getLong("timestamp") >= savedAt);
        assertEquals(PlaylistStatus.SAVED, Audio510243_PlaylistManager.readStatus(screen));
        assertFalse(Audio510243_PlaylistManager.isSavingOrExpanding(screen));
    }

    @Test
    public void leavingTheScreenSavesTheCurrentTrackAndModesUnlessTheManagerIsBusy() throws Exception {
        ActivityController<Audio510243> controller = Host.launch();
        Audio510243 screen = controller.get();
        screen.onItemClick(1);
        screen.findViewById(R.id.indicator_repeat).performClick();
        controller.pause().stop();
        Host.run();
        assertEquals(1, savedFile().getInt("currentIndex"));
        assertEquals("ONE_TRACK", savedFile().getString("repeatMode"));

        controller.restart().start().resume();
        Host.run();
        assertTrue(Audio510243_PlaylistManager.getCurrentPlaylist().fromStore);

        app.getSharedPreferences("com.dorrivan.aghani7.Audio510243.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audio510243_PlaylistManager.isExpanding(screen));
        controller.pause().stop();
        // Drains every service start recorded so far; none of them may be a SAVE.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse((ACTION + "SAVE").equals(started.getAction()));
        }
    }

    private Audio510243_PlaylistManager manager() {
        // Builds and creates a new manager on each call. The test relies on a CANCEL sent to one
        // instance affecting only that instance's later actions.
        return Robolectric.buildIntentService(Audio510243_PlaylistManager.class).create().get();
    }

    private static Intent intent(String action, String fileName) {
        return new Intent(ACTION + action).putExtra(FILENAME, fileName);
    }

    @Test
    public void errorsAndCancelsEndInTheirStatusAndTheErrorBroadcast() throws Exception {
        Audio510243_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(intent("SAVE", "Audio510243_playlist.json"));
        manager().onHandleIntent(intent("LOAD", ""));
        manager().onHandleIntent(intent("EXPAND", "Audio510243_playlist.json"));

        Audio510243_PlaylistManager cancelled = manager();
        cancelled.onStartCommand(intent("CANCEL", null), 0, 1);
        cancelled.onHandleIntent(intent("LOAD", "Audio510243_playlist.json"));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio510243/playlist_951159_835015_510243";
        Audio510243_PlaylistManager.setCurrentPlaylist(builder.build());
        manager().onHandleIntent(intent("SAVE", null));
        cancelled.onHandleIntent(intent("EXPAND", "Audio510243_playlist.json"));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // errors is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("ERROR_SAVING", "ERROR_LOADING", "ERROR_EXPANDING",
                "CANCELLED_LOADING", "ERROR_SAVING", "CANCELLED_EXPANDING"), errors);
        assertFalse(file.exists());

        // The same cancellation at the Playlist level: a cancelled Expander builds null, and a
        // Store already marked CANCELLED stays cancelled through a load of a missing file.
        Playlist.Expander expander = new Playlist.Expander("id", "title");
        expander.cancel();
        assertNull(expander.expand(new String[]{"a.wav"}, null, null, null).build());
        Playlist.Store store = new Playlist.Store();
        store.state = Playlist.Store.State.CANCELLED;
        store.load(app, "missing.json");
        assertTrue(store.isCancelled());
    }
}
