/*
 * Drives the Audio510243 screen and AudioService under Robolectric through whole playback
 * scenarios: row taps, player bar buttons, options, row context menus and intents sent straight to
 * the service. Most tests call launch() first, which registers a receiver that records every
 * STATE_CHANGED broadcast into the states list. states() hands back and clears what arrived since
 * the last read, so each assertion sees only the states its own step caused. Time moves only
 * through after(), which idles the main looper, so the 0.1 s preparation and 3 s length set in
 * setUp decide when Playing and track ends happen. Every action helper ends with Host.run() before
 * the test asserts.
 */
package com.dorrivan.aghani7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The states one play request produces once its 0.1 s preparation has passed, as states()
     * formats them.
     */
    private static final String PLAYING = "[Preparing, Playing]";
    /**
     * Filled in arrival order by the receivers from listenToStates and drained by states(); a
     * broadcast without the STATE extra adds null.
     */
    private final List<String> states = new ArrayList<>();
    private Audio510243 screen;
    private AudioService service;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.newProcess();
        // every source plays for 3 s once prepared, which takes 0.1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    /**
     * Must run before any helper that reads screen, service or list, because those fields are only
     * set here. The list is measured and laid out at 1080x1920 by hand so that its rows have view
     * holders; tap and contextMenu look rows up by adapter position and depend on them.
     */
    private void launch() throws Exception {
        screen = Host.<Audio510243>launch().get();
        service = Host.service(AudioService.class);
        listenToStates(screen);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    private void listenToStates(Context context) {
        // The extra CATEGORY_DEFAULT lets broadcasts that carry that category match too;
        // broadcasts without categories still match.
        IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent data) {
                states.add(data.getStringExtra("com.dorrivan.aghani7.extra.STATE"));
            }
        }, filter);
    }

    /** The states broadcast since the last call. */
    private String states() {
        // Formats with List.toString: two broadcasts give "[Preparing, Playing]" and none gives
        // "[]".
        String s = states.toString();
        states.clear();
        return s;
    }

    private void after(long ms) {
        // Moves the main looper clock forward by ms and runs everything scheduled in that span, so
        // player callbacks such as prepared and completion fire here. after(100) covers exactly
        // the preparation time set in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    private void tap(int row) {
        // The row must already be laid out, or the holder lookup returns null and the click
        // throws.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void option(int id) {
        // Calls the handler directly with a RoboMenuItem that carries only the id, so no options
        // menu has to be inflated.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        // Gives, for example, "Playing Noon Tone", or "Stopped no track" while idle.
        return service.getPlaybackState() + " " + service.getTrackTitle();
    }

    /** The row's context menu, as "group" per item. */
    private ContextMenu contextMenu(int row) {
        // Built on the screen so the row view's context menu listener fills it exactly as a long
        // press would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Lists each item's group id in menu order, e.g. "[6, 1, 2, 3, 4, 14]". Tests compare these
     * lists to see which actions a row offers.
     */
    private String groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /**
     * Selects every item with that group id, not only the first, and then calls Host.run() once.
     */
    private void choose(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        Host.run();
    }

    @Test
    public void tapRowPlaysItAndTheBarFollows() throws Exception {
        launch();
        assertEquals("Stopped no track", playing());
        tap(1);
        assertEquals("[Preparing]", states());
        assertEquals("Noon Tone", text(R.id.track_title));
        after(100);
        assertEquals("[Playing]", states());
        assertEquals("Playing Noon Tone", playing());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        after(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playerBarControls() throws Exception {
        launch();
        tap(0);
        after(100);
        // Discards the states of the first play so the next assertion sees only what prev caused.
        states();
        click(R.id.prev);
        assertEquals("at the first track prev goes nowhere", "[] Playing Morning Tone", states() + " " + playing());

        click(R.id.pause);
        assertEquals("[Paused]", states());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: it is hidden 500 ms in and shown again at 1000
        // ms.
        after(500);
        assertFalse("the time blinks", shown(R.id.time_current));
        after(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals("[Playing] Playing Morning Tone", states() + " " + playing());
        // A full second passed while paused, so a position under 1000 shows that the paused time
        // was not counted.
        assertTrue("it resumed where it paused", service.getPosition() < 1000);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag (fromUser true) to 2500 ms. The service seeks
        // there and the bar shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        Host.run();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Two quick nexts from Morning Tone pass Noon Tone and reach Evening Tone. Only one
        // Playing follows the two Preparing states.
        click(R.id.next);
        click(R.id.next);
        after(100);
        assertEquals("[Preparing, Preparing, Playing] Playing Evening Tone", states() + " " + playing());
        click(R.id.next);
        assertEquals("at the last track next goes nowhere", "[] Playing Evening Tone", states() + " " + playing());

        option(R.id.stop);
        assertEquals("[Stopped] Stopped no track", states() + " " + playing());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playingAnotherPlaylistPrevAndNextOnlyMoveTheSelection() throws Exception {
        launch();
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.key = "another";
        builder.setTracks(new String[] {"tone3.wav", "tone1.wav"}, new String[] {"A", "B"}, null,
                new String[] {"asset", "asset"});
        Playlist other = builder.build();
        // Lets the service find the playlist by playlistId alone; forgetPlaylist at the end
        // removes it again.
        AudioService.rememberPlaylist(other);
        screen.startService(new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.dorrivan.aghani7.extra.PLAYLIST_ID", other.playlistId)
                .putExtra("com.dorrivan.aghani7.extra.TRACK_INDEX", 1));
        Host.run();
        assertEquals("a remembered playlist is found by its id", other, service.getPlaylist());
        after(100);
        assertEquals("Playing B", playing());
        assertEquals("no track", text(R.id.track_title));

        Playlist mine = ((PlaylistAdapter) list.getAdapter()).playlist;
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertEquals("Playing B", playing());
        AudioService.forgetPlaylist(other);
    }

    @Test
    public void playRequestForAnUnknownPlaylistLoadsItThenPlays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        listenToStates(context);
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "saved elsewhere";
        builder.setTracks(new String[] {"tone1.wav", "tone2.wav"}, new String[] {"Saved 1", "Saved 2"}, null,
                new String[] {"asset", "asset"});
        Playlist saved = builder.build();
        // Writes the playlist in Playlist.Store's format to the app's private files (mode 0 is
        // MODE_PRIVATE).
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", 0))) {
            new Playlist.Store(saved).write(out);
        }
        Intent load = Audio510243_PlaylistManager.buildLoadIntent(context, "saved.json");
        Intent play = new Intent("com.dorrivan.aghani7.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.dorrivan.aghani7.extra.TRACK_INDEX", 1)
                .putExtra("com.dorrivan.aghani7.extra.PLAYLIST_ID", saved.playlistId)
                .putExtra("com.dorrivan.aghani7.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio510243_PlaylistManager.getActionPrefix())
                .putExtra("com.dorrivan.aghani7.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, 0));
        context.startService(play);
        Host.run();
        // Fetched only after Host.run(), because the start request is what creates the service.
        service = Host.service(AudioService.class);
        assertEquals(saved.playlistId, service.getPlaylist().playlistId);
        assertEquals("[Preparing] Preparing Saved 2", states() + " " + playing());
    }

    @Test
    public void repeatButtonSubmenuAndTrackEnds() throws Exception {
        launch();
        ImageView icon = (ImageView) screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], screen.getSharedPreferences("com.dorrivan.aghani7.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], service.getPlaylist().repeatMode.name());
        }

        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getStoredRepeatMode());
        tap(2);
        after(100);
        // after(100) plays Evening Tone and after(3000) reaches its 3 s end. With ONE_TRACK the
        // same track prepares again instead of stopping.
        after(3000);
        assertEquals("the track plays again", "[Preparing, Playing, Preparing] Preparing Evening Tone", states() + " " + playing());

        option(R.id.repeat_mode_all);
        // The repeated Evening Tone plays, and at its end ALL_TRACKS wraps from the last row to
        // row 0, Morning Tone.
        after(100);
        after(3000);
        assertEquals("it wraps past the last", "[Playing, Preparing] Preparing Morning Tone", states() + " " + playing());

        option(R.id.repeat_mode_off);
        tap(2);
        after(100);
        // With repeat off, the end of the last row stops playback and clears the title.
        after(3000);
        assertEquals("it stops after the last", "[Preparing, Playing, Stopped] Stopped no track",
                states() + " " + playing());
    }

    @Test
    public void shuffleButtonAndSubmenu() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getStoredShuffleMode());
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(3, new HashSet<>(order).size());

        tap(order.get(0));
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            heard.add(service.getTrackTitle());
            click(R.id.next);
        }
        List<String> expected = new ArrayList<>();
        for (int i : order) {
            expected.add(service.getPlaylist().getItem(i).title);
        }
        assertEquals("the service plays the shuffle order, each track once", expected, heard);
        assertEquals(expected.get(2), service.getTrackTitle());

        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getStoredShuffleMode());
    }

    @Test
    public void sharing() throws Exception {
        launch();
        option(R.id.share);
        assertEquals("Listening to Songs",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(1);
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Noon Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(contextMenu(2), 4);
        assertEquals("Listening to Evening Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowContextMenuPlaybackItems() throws Exception {
        launch();
        assertEquals("[6, 1, 2, 3, 4, 14]", groups(contextMenu(0)));
        choose(contextMenu(0), 14);
        after(100);
        assertEquals(PLAYING, states());
        assertEquals("[6, 1, 2, 3, 4, 14]", groups(contextMenu(1)));
        assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]", groups(contextMenu(0)));
        choose(contextMenu(0), 16);
        assertEquals("[Paused]", states());
        choose(contextMenu(0), 15);
        assertEquals("[Playing]", states());
        after(1000);
        choose(contextMenu(0), 18);
        assertTrue(service.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        choose(contextMenu(0), 17);
        assertEquals("[Stopped]", states());
        assertEquals("[6, 1, 2, 3, 4, 14]", groups(contextMenu(0)));
    }

    @Test
    public void playerErrorEndsInTheBar() throws Exception {
        // Replaces the provider from setUp for this test only and must run before launch(). The
        // error comes 500 ms into playback, so after(100) followed by after(500) reaches it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        launch();
        tap(0);
        after(100);
        after(500);
        assertEquals("[Preparing, Playing, Stopped]", states());
        // The failed track's title is kept with a "Cannot play" prefix while the bar returns to
        // the play button.
        assertEquals("Cannot play Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
