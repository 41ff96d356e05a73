package com.dorrivan.aghani7;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with android.media.MediaPlayer. Clients bind to it (LocalBinder) to hand it a
 * playlist and read its state, start it with the intents of the get*Action() methods, and hear
 * from it through local broadcasts. It keeps its playlist's playerState and current index in step
 * with the player, so the list rows can show them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dorrivan.aghani7.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.dorrivan.aghani7.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.dorrivan.aghani7.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The playlist manager's load broadcast, after the action prefix a PLAY names. */
    private static final String MANAGER_LOADED = "broadcast.PLAYLIST_LOADED";

    /** Playlists the playlist manager loaded, by id; it hands them over from its worker thread. */
    private static final Map<String, Playlist> knownPlaylists = new HashMap<>();

    /** The track a PLAY without a valid TRACK_INDEX starts from. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item the player holds, or null while stopped. */
    private AudioItem track;
    private boolean prepared;
    private boolean streaming;
    private int duration = -1;
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    /** A PLAY waiting for the playlist manager to load its playlist. */
    private Intent pendingPlay;
    private BroadcastReceiver loadReceiver;

    public static void rememberPlaylist(Playlist p) {
        if (p != null && p.playlistId != null) {
            synchronized (knownPlaylists) {
                knownPlaylists.put(p.playlistId, p);
            }
        }
    }

    public static void forgetPlaylist(Playlist p) {
        if (p != null && p.playlistId != null) {
            synchronized (knownPlaylists) {
                knownPlaylists.remove(p.playlistId);
            }
        }
    }

    private static Playlist knownPlaylist(String id) {
        synchronized (knownPlaylists) {
            return knownPlaylists.get(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The player keeps its track; the next PLAY, PREV or NEXT plays from the new playlist. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /** Drops a PLAY still waiting for its playlist to load; stopPlayer also stops the player. */
    public void resetPlayback(boolean stopPlayer) {
        pendingPlay = null;
        if (stopPlayer) {
            stop();
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while the track comes from a url rather than from the app's assets. */
    public boolean isStreaming() {
        return track != null && streaming;
    }

    public boolean hasTrack() {
        return track != null;
    }

    public String getTrackTitle() {
        if (track == null) {
            return getString(R.string.no_track);
        }
        return track.title != null && track.title.length() > 0 ? track.title : track.url;
    }

    public AudioItem getCurrentItem() {
        return track;
    }

    /** Milliseconds into the track, or -1 before the player is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 while unknown (before preparing, live streams). */
    public int getDuration() {
        return duration;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorrivan.aghani7.AudioActivity", MODE_PRIVATE);
    }

    public Playlist.RepeatMode getStoredRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    public Playlist.ShuffleMode getStoredShuffleMode() {
        return Playlist.ShuffleMode.valueOf(
                getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID, or of the current playlist. A paused
     * track asked for again resumes; one already playing or preparing goes on.
     */
    private void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.playlistId))) {
            Playlist known = knownPlaylist(id);
            if (known == null) {
                requestPlaylist(intent);
                return;
            }
            setPlaylist(known);
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (track != null && AudioItem.isSameItem(track, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /** Asks the playlist manager to load the playlist and plays the request once it has. */
    private void requestPlaylist(Intent play) {
        PendingIntent load = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (load == null) {
            return;
        }
        pendingPlay = play;
        if (loadReceiver == null && prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + MANAGER_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    Intent waiting = pendingPlay;
                    if (waiting != null && knownPlaylist(waiting.getStringExtra(EXTRA_PLAYLIST_ID)) != null) {
                        pendingPlay = null;
                        play(waiting);
                    }
                }
            };
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused player waiting
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        track = null;
        duration = -1;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        track = playlist.getItem(index);
        duration = -1;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, track);
        } catch (IOException | RuntimeException e) {
            fail(track);
            return;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(text);
        player.prepareAsync();
    }

    /** Points the player at the item: an asset through the AssetManager, anything else by its cached file or its url. */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            streaming = false;
        } else {
            // a kept, existing copy in the screen's cache file is played instead of the url
            AudioCacheMap cache = AudioCacheService.getMap(AudioCacheMap.SHARED_FILE);
            String file = cache != null && cache.getItem(item.url).kept ? cache.getFilePath(item.url) : "";
            streaming = file.isEmpty() || !new File(file).exists();
            mp.setDataSource(streaming ? item.url : file);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int d = mp.getDuration();
        duration = d > 0 ? d : -1;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Applies the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(track);
        return true;
    }

    /** Stops, then reports the failed item, so the screen's Stopped handling does not blank the message. */
    private void fail(AudioItem item) {
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
