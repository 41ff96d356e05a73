package com.dorrivan.aghani7;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the transport button listener and both adapter callbacks, which is why the
 * PlaylistAdapter is built with this activity passed for all three listener roles.
 */
public class Audio510243 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener {

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Position of this class in the activity_000_classes array, found in onCreate by comparing
   * package-qualified names; it stays -1 when the class is not listed, and is used to look up the
   * screen title for share text.
   */
  int activityIndex = -1;

  /**
   * Read from PodcastPreferences in onStart; the intents built in this class pass a literal 0 as
   * PLAYER_TYPE rather than this field.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private MenuItem refreshMenuItem;

  /**
   * Set true in onServiceConnected and false in onServiceDisconnected and onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called so that onStart does not bind a second time while the first
   * connection is still pending; onStop unbinds when either this or serviceBound is set, then
   * clears both.
   */
  private boolean serviceBindRequested = false;
  private boolean progressStartPending;
  /**
   * Records that the refresh progress action was asked for before the options menu existed;
   * onCreateOptionsMenu expands it once refreshMenuItem is found, and the flag is carried across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * playlistExpandable means the track list comes through the playlist manager rather than
   * straight from resources; it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both playlist and service are available; it is cleared in
   * onCreate and after any auto-play attempt.
   */
  private boolean shouldAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * These flags gate which entries addTrackMenuItems offers and whether onContextItemSelected acts
   * on them; shareIconEnabled instead controls the toolbar share action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareIconEnabled = true;
  /**
   * Visibility the blink runnable applies on its next run; it flips after each run.
   */
  private boolean statusTextVisible = false;

  /**
   * Last text written to the title view by setTrackTitle, kept even when the view is missing so it
   * survives recreation; several paths compare it with the no_track string to decide whether to
   * overwrite the title.
   */
  private String statusText;
  /**
   * A single Toast is reused so that a new status replaces the previous text instead of queueing
   * another toast.
   */
  private Toast toast = null;
  private CacheObserver cacheObserver;
  private CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;

  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Starting values are replaced by applyThemeColors, which runs at the end of onCreate and again
   * from onToolbarSwatchReady; inactiveColor tints shuffle and repeat when those modes are off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted here from
   * track-info task callbacks run on the main thread where dialogs may be touched.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Menu type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request waiting
   * on a permission dialog or settings screen; -1 means nothing pending, and every completion or
   * refusal resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Display rotation captured in onCreate.
   */
  private int initialRotation = -1;

  private static boolean enabled = true;
  /**
   * One static checker shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  /**
   * State of the track-info dialog (id 2): whether it is showing, its scroll offset and the texts
   * it displays, all saved in onSaveInstanceState and restored in onCreate so the dialog can be
   * rebuilt after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
   * reads it to start the fetch, and a non-null saved value makes onCreate pass a max age of 0 to
   * loadPlaylist.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose metadata came back empty; isNewHtml uses it so that stream
   * is not queried again and empty info is shown at once.
   */
  volatile String lastBadHtml;

  /**
   * Track index from the "AutoPlayTrack" launch extra; whichever of onServiceConnected or
   * refreshPlaylistView first sees both a playlist and a service consumes it and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio510243_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Share is pinned to the action bar (SHOW_AS_ACTION_ALWAYS) only when shareIconEnabled.
   * Refresh exists only while needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu m) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, m);
    // With shareIconEnabled the share action is pinned to the toolbar with a share icon; otherwise
    // the item is removed from the inflated menu entirely.
    if (shareIconEnabled) {
      MenuItem item = m.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      m.removeItem(R.id.share);
    }
    // Keeping refreshMenuItem null when the item is removed makes showRefreshButton fall back to
    // setting progressStartPending and hideRefreshButton to clearing it, so neither touches a
    // missing item.
    if (needRefreshAction) {
      refreshMenuItem = m.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshButton();
      }
    } else {
      refreshMenuItem = null;
      m.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, m, false);
  }

  /**
   * Many UI paths gate on this so that playback of another screen's playlist does not drive this
   * screen's seek bar, buttons or title; both references must exist and the service's playlist
   * must match by isSamePlaylist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu m) {
    // Re-checks the radio items from the saved preference each time the menu opens: any shuffle
    // mode other than SEQUENTIAL checks "on", and a repeat mode that is neither ONE_TRACK nor
    // ALL_TRACKS checks "off".
    MenuItem shuffleItem = m.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int menuItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = shuffleMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = m.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int menuItemId;
        switch (getSavedRepeatMode()) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            menuItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = repeatMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(m);
  }

  /**
   * Removes the pending blink runnable and forces the current-time label visible, since a blink
   * may have left it INVISIBLE; nothing happens while the label has not been looked up.
   */
  private void stopStatusBlinker() {
    if (statusBlinker != null && currentTimeView != null) {
      statusBlinker.handler.removeCallbacks(statusBlinker.runnable);
      statusBlinker.started = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The started flag keeps a second postDelayed chain from being queued when Paused is reported
   * more than once.
   */
  private void startStatusBlinker() {
    if (statusBlinker != null) {
      if (!statusBlinker.started) {
        statusBlinker.handler.postDelayed(statusBlinker.runnable, statusBlinker.delayMillis);
        statusBlinker.started = true;
      }
    }
  }

  private static String getEventName() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * When the menu has not been created yet the request is remembered in progressStartPending;
   * otherwise the refresh item's action view is expanded immediately and the flag cleared.
   */
  private void showRefreshButton() {
    if (refreshMenuItem == null) {
      progressStartPending = true;
    } else {
      progressStartPending = false;
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void hideRefreshButton() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Stores the first completely visible row, turning -1 (no row fully visible, as with an empty
   * list) into 0, in the activity's own getPreferences file, together with the player state name
   * and current track when a playlist exists. commit writes synchronously, so the values are on
   * disk before onPause returns; refreshPlaylistView reads listIndex back to restore the scroll.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
   * per-activity file used by savePlaylistState.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dorrivan.aghani7.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Because getString is given OFF as its default, mode is non-null whenever prefs exists, so the
   * playlist and service fallbacks below run only when no preferences object is returned; valueOf
   * throws IllegalArgumentException if the stored string is not a RepeatMode constant name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getStoredRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
   * stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getStoredShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Builds a playlist descriptor carrying the fixed key, AUTOMATIC expand mode, the saved shuffle
   * and repeat modes and this class as owner, hands it over through the manager's static
   * setCurrentPlaylist, then starts the manager with the EXPAND action and the resource ids of the
   * four track arrays. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
   * and SAVE_AFTER_EXPANDING asks for the JSON file to be written as well.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio510243_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio510243/playlist_951159_835015_510243";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.owner = getClass().getName();
    Audio510243_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510243_track_files);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510243_track_titles);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510243_track_descriptions);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510243_track_types);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.FILENAME", "Audio510243_playlist.json");
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh progress action, which stays until hideRefreshButton runs on
    // PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
    showRefreshButton();
  }

  /**
   * Passes the current playlist through the same static slot and asks the manager to write it to
   * the JSON file; the PLAYLIST_SAVED reply is received but needs no action here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.action.SAVE",
        null, this, Audio510243_PlaylistManager.class);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.FILENAME", "Audio510243_playlist.json");
    Audio510243_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to read the JSON file with the given maximum age; onCreate passes 0 while
   * track info is pending and 86,400,000 ms (24 hours) otherwise, as does onRestart. The manager
   * answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.action.LOAD",
        null, this, Audio510243_PlaylistManager.class);
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.FILENAME", "Audio510243_playlist.json");
    intent.putExtra("com.dorrivan.aghani7.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once and afterwards only given the new playlist, so the RecyclerView
    // keeps its adapter across reloads.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the row saved by savePlaylistState, defaulting to the top when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // Auto-play needs both a playlist and a service; when the service is not connected yet,
    // onServiceConnected performs the same auto-play instead.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback starts only if the service is still preparing, or is paused on another
        // playlist; a service playing, or paused on this same playlist, is left alone. The
        // requested index is discarded either way, so it is attempted once.
        if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (shouldAutoPlay) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // Returning here skips the shouldAutoPlay reset, which is already false on this branch.
        return;
      }
      shouldAutoPlay = false;
    }
  }

  /**
   * Applies the mode to the service, to this screen's playlist and to the repeat icon, then
   * persists it so getSavedRepeatMode returns it next time; the toast is shown only for a
   * non-empty status text, which onClick supplies and the options menu does not.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  /**
   * Switching to SHUFFLE reshuffles this playlist; switching to SEQUENTIAL only changes the mode
   * and leaves any shuffleOrder in place.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's playlist may be a different object from this screen's, so its mode is set
    // separately.
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean handled = false;
        // reuse the activity's shuffle order so both lists play in the same order
        if (playlist != null && playlist.shuffleOrder != null
            && (serviceList.items == null || serviceList.items.size() == 0
            || playlist.shuffleOrder.size() == serviceList.items.size())) {
          serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
          handled = true;
        }
        if (!handled) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  /**
   * The seek bar is looked up again on every call because onStop clears the cached reference.
   */
  private void updatePlayerUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Active state: the seek bar range becomes the track duration and the labels show position
      // and duration, with 0:00 used when the service reports -1.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the status only when no title view is cached yet, no status
          // is set, or the status is the no_track text, so an error or now-playing text already
          // shown is kept.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTimeText(TimeFormatter.format(dur));
          } else {
            setTotalTimeText("0:00");
          }
          // The once-a-second progress poll is started only while playing; it stops rescheduling
          // itself when playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service is playing this playlist; the time
            // label follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopStatusBlinker();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Polls the service position once a second, mirroring it on the seek bar and current-time label,
   * and re-posts itself only while the service reports playing; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.format(pos));
      } else {
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Looks the view up lazily and caches it, so the cache must be cleared whenever the layout could
   * have been replaced.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Bound from onStart and playTrack.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is this app's LocalBinder and the service instance comes from its serviceRef.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // When the service is already paused on this playlist, the time label starts blinking right
      // away.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startStatusBlinker();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty copy of this playlist, its instance is
        // adopted so both share one current index and shuffle order, and the adapter is pointed at
        // it; when the service holds nothing, it is given this screen's playlist; a different
        // playlist in the service is left untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.resetPlayback(false);
        }
        // A pending launch auto-play runs here, since the service has only now become available;
        // both auto-play requests are cleared afterwards.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          shouldAutoPlay = false;
        } else if (shouldAutoPlay) {
          playTrack(0);
          shouldAutoPlay = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; the audioService reference itself stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Once bound, the cache service is switched to the shared cache file, an older per-activity
      // file is merged into it, and a sync pass is started.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // switch the service to the shared cache file, saving the one currently open
      if ("audio_cache.dat".length() > 0) {
        // With a cache map loaded and another file open, that file is saved and closed before
        // switching; with no file open the switch passes true, and with no map loaded it passes
        // false.
        if (cacheService.cacheMap != null) {
          if (!"audio_cache.dat".equals(cacheService.currentFile)) {
            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
              cacheService.setCurrentFile("audio_cache.dat", true);
            } else {
              cacheService.saveCache(cacheService.currentFile);
              cacheService.closeCacheFile(cacheService.currentFile);
              cacheService.setCurrentFile("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.setCurrentFile("audio_cache.dat", false);
        }
      }
      // The merge is skipped when the old file was merged before or is the one currently open.
      // merge this activity's old cache file into the shared one
      if ("Audio510243_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cacheService, "Audio510243_cache.dat")
          && !"Audio510243_cache.dat".equals(cacheService.currentFile)) {
        // The merge runs as an AudioCacheLoader service started from the cache service's context,
        // asked to merge the file and delete it.
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.dorrivan.aghani7.extra.FILENAME", "Audio510243_cache.dat");
        intent.putExtra("com.dorrivan.aghani7.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }
      // owner is set before execute because doInBackground reads the activity's playlist and
      // services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio510243.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // cacheObserver is dropped with the connection.
      cacheServiceBound = false;
      cacheObserver = null;
    }
  };

  // blinks the current time while playback is paused
  private DelayedHider statusBlinker = new DelayedHider(new Runnable() {
    @Override
    public final void run() {
      // Each run flips the label between visible and invisible, so repeated runs produce the
      // blink.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
        statusTextVisible = !statusTextVisible;
      }
    }
  });

  private void setTrackTitle(String txt) {
    // statusText is updated even if the view cannot be found, so onSaveInstanceState still has the
    // latest title.
    statusText = txt;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(txt);
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      // Play hands this screen's playlist to the service first, so pressing play while another
      // playlist is loaded switches the service to this one, starting at the current index or 0
      // when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.dorrivan.aghani7.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dorrivan.aghani7.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist the step is delegated to it; otherwise only this
      // screen's cursor moves and the rows are redrawn, with no audio started.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          return;
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        playlist.next(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          return;
        }
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
      // the new state.
      Playlist.RepeatMode mode = getSavedRepeatMode();
      switch (mode) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        default:
          break;
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
      // the icon.
      Playlist.ShuffleMode mode = getSavedShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index such as -1 is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void addTrackMenuItems(ContextMenu menu, int index) {
    // Each entry's group id names the action and its item id carries the track index, which
    // onContextItemSelected decodes: 6 track info, 1 ringtone (only on devices with a phone
    // radio), 2 notification, 3 alarm, 4 share.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasCellularPhone()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 cannot be a track index, so such items go to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      // Track info: the item is remembered and the progress dialog is shown, and onPrepareDialog
      // for that dialog starts the actual fetch.
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          selectedItem.source.isLive();
          pendingTrackItem = selectedItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneMenuEnabled) {
          // The system write-settings permission is checked first; if granted,
          // setRingtoneWithPermission goes on to the storage permission, otherwise the user is
          // sent to the settings screen and onActivityResult resumes the request.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
            return true;
          }
          requestWriteSettingsPermission(1, itemId);
          return true;
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
            return true;
          }
          requestWriteSettingsPermission(2, itemId);
          return true;
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
            return true;
          }
          requestWriteSettingsPermission(3, itemId);
          return true;
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          // Shares plain text through ACTION_SEND, using the track's composed description, or the
          // activity title if that text is empty; missing playlist or item produce an error toast
          // instead.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              String nowPlayingText = getNowPlayingText(selectedItem);
              String shareText = nowPlayingText.length() == 0
                  ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : nowPlayingText;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case 11:
        // Download then play: only cacheable non-live tracks qualify; the play intent is wrapped
        // in a PendingIntent for the cache service to fire after downloading, carrying playlist
        // id, manager prefix, title and a nested PendingIntent that reloads the playlist JSON.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
            // Each PendingIntent gets its own request code from RequestCodes.next(), because
            // Android matches PendingIntents by request code plus an equal intent and would
            // otherwise hand back an existing one.
            int requestCode = RequestCodes.next();
            Playlist current = playlist;
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.dorrivan.aghani7.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.dorrivan.aghani7.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dorrivan.aghani7.extra.PLAYER_TYPE", 0);
            if (current != null) {
              playIntent.putExtra("com.dorrivan.aghani7.extra.PLAYLIST_ID", current.playlistId);
            }
            playIntent.putExtra("com.dorrivan.aghani7.extra.PLAYLIST_MANAGER_PREFIX",
                Audio510243_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dorrivan.aghani7.extra.TITLE", title);
            }
            Intent loadIntent = Audio510243_PlaylistManager.buildLoadIntent(this, "Audio510243_playlist.json");
            playIntent.putExtra("com.dorrivan.aghani7.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound the download is requested directly; otherwise the same
            // request is sent as a DOWNLOAD intent with the autoplay extras.
            if (cacheService != null) {
              cacheService.download(selectedItem.url, false, true, pendingPlay);
            } else {
              Intent downloadIntent = new Intent("com.dorrivan.aghani7.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", selectedItem.url);
              downloadIntent.putExtra("com.dorrivan.aghani7.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dorrivan.aghani7.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12:
        // Download only: same eligibility as above, without an autoplay intent.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
            if (cacheService != null) {
              cacheService.download(selectedItem.url);
              return true;
            }
            Intent downloadIntent = new Intent("com.dorrivan.aghani7.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", selectedItem.url);
            downloadIntent.putExtra("com.dorrivan.aghani7.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      case 13:
        // Cancel is sent to FileDownloader only when the cache reports the URL as QUEUED or
        // DOWNLOADING, tagged with the current time and the open cache file name.
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            String url = selectedItem.url;
            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
              CacheItem.Status state = cacheService.cacheMap.getStatus(url);
              if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dorrivan.aghani7.FileDownloader.action.CANCEL",
                    null, cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", url);
                cancelIntent.putExtra("com.dorrivan.aghani7.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dorrivan.aghani7.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                cacheService.startService(cancelIntent);
                return true;
              }
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop apply only when the service holds this playlist and the chosen row is its
        // current track.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.resetPlayback(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.resetPlayback(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        break;
      case 18:
        // Resets saved progress to 0: for the track the service is on, playback also seeks to 0;
        // for other tracks only the cache's stored progress changes, which needs a bound cache
        // service; rows are redrawn when anything changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemKey(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getItemKey(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Deletes the cached file for the track, directly through the bound service or with a
        // DELETE intent otherwise.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.delete(selectedItem.url);
              return true;
            }
            Intent deleteIntent = new Intent("com.dorrivan.aghani7.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.dorrivan.aghani7.extra.FROM_URI", selectedItem.url);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Known groups whose conditions fail still end here, so the selection counts as consumed even
    // when nothing happened.
    return true;
  }

  /**
   * Moves this playlist's cursor, then looks the item up through the adapter's playlist to confirm
   * the index exists; only with an item and a service is the playlist handed over and a play
   * intent sent with the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.resetPlayback(false);
      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.dorrivan.aghani7.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view lets updatePlayerUi replace the title, since its overwrite
      // check treats a missing view as permission to do so.
      trackTitleView = null;
      // If the service is not bound yet, binding with the play intent lets playerConnection
      // refresh the UI once it connects; otherwise the UI is refreshed now.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Accepts the sound types 1, 2 and 4 that setTrackAsSound receives; menu type 3 (alarm) is
   * converted to 4 by callers, and any other value throws.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty: title "Song" with
   * artist "A", no album and year "1999" gives "Song (A, 1999)", and with no parts just "Song". If
   * the item asks for its URL, a space and the URL follow; with no title the URL alone is used,
   * and a null item yields empty text, all wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem selectedItem) {
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;
    String fullTitle;
    String listeningText = "";
    if (selectedItem != null) {
      String trackTitle = selectedItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String artist = selectedItem.artist;
        String album = selectedItem.album;
        String year = selectedItem.year;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }
        hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String titleWithDetails = trackTitle.concat(" (");
          if (hasArtist) {
            titleWithDetails = titleWithDetails.concat(artist);
            if (hasAlbum) {
              titleWithDetails = titleWithDetails.concat(", " + album);
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails.concat(", " + year);
            }
          } else if (hasAlbum) {
            titleWithDetails = titleWithDetails.concat(album);
            if (hasYear) {
              titleWithDetails = titleWithDetails.concat(", " + year);
            }
          } else if (hasYear) {
            titleWithDetails = titleWithDetails.concat(year);
          }
          fullTitle = titleWithDetails + ")";
        } else {
          fullTitle = trackTitle;
        }
        listeningText = selectedItem.shouldShowUrl() ? (fullTitle.length() > 0 ? fullTitle + " " : fullTitle) + selectedItem.url : fullTitle;
      } else {
        String trackUrl = selectedItem.url;
        if (trackUrl != null && trackUrl.length() > 0) {
          listeningText = selectedItem.url;
        }
      }
    }
    return getString(R.string.listening_to, listeningText);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int handled;
    int id = item.getItemId();
    // handled is 1 when the item is handled here; 0 passes it to the superclass. The repeat items
    // are passed on when there is no playlist. The shuffle items are applied and then passed on as
    // well.
    if (id == R.id.goto_current_track) {
      // This item only reports that there is no current track.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = 1;
    } else if (id == R.id.refresh) {
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = 1;
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
      } else {
        handled = 0;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
      } else {
        handled = 0;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
      } else {
        handled = 0;
      }
    } else if (id == R.id.share) {
      String nowPlayingText = "";
      // Share prefers the service's own title whenever it has a track, even if it came from
      // another playlist, skipping the no_track placeholder, and appends the item URL when the
      // item asks for it.
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getTrackTitle();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.shouldShowUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + currentItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(shareIntent);
      handled = 1;
    } else if (id == R.id.shuffle_mode_off) {
      // Shuffle items apply the mode and then report unhandled so the base class also sees them.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = 0;
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = 0;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      handled = 1;
    } else {
      handled = 0;
    }
    if (handled == 0) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Requires mounted external storage, a valid index, a non-live track, and for ringtones a phone
   * radio, toasting the reason otherwise; type is 1, 2 or 4 here so the error texts can name it.
   */
  private void setTrackAsSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String typeText = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (selectedItem != null) {
        if (selectedItem.source.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasCellularPhone() && type == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        // The actual work is done by SetRingtoneService with the item, the playlist folder and the
        // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
        Intent rtIntent = new Intent(this, SetRingtoneService.class);
        rtIntent.putExtra("com.dorrivan.aghani7.SetRingtoneService.AUDIO_ITEM", selectedItem);
        rtIntent.putExtra("com.dorrivan.aghani7.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        rtIntent.putExtra("com.dorrivan.aghani7.SetRingtoneService.RINGTONE_TYPE", type);
        startService(rtIntent);
        return;
      }
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  private void setRingtoneWithPermission(int type, int position) {
    // The pending pair is stored before checking, so the permission callbacks that arrive later
    // can recover which track and type were asked for.
    pendingRequestType = type;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale should be shown, a confirm dialog explains first; otherwise
      // the storage permission is requested directly with the menu type as request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The request code is pendingRequestType, so the result maps back to the menu type.
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio510243.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    return;
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        return;
      }
    }
    // Permission already granted: menu type 3 becomes sound type 4 and the pending pair is
    // cleared.
    switch (type) {
      case 1:
        setTrackAsSound(position, 1);
        break;
      case 2:
        setTrackAsSound(position, 2);
        break;
      case 3:
        setTrackAsSound(position, 4);
        break;
      default:
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Request codes 1 to 3 are the menu types used by setRingtoneWithPermission; an empty result
    // array, as when the request is interrupted, counts as a refusal.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 1);
          break;
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 2);
          break;
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 4);
          break;
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared whatever the result, including request codes passed to the base
    // class.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    // Before Android 6.0 (API 23) there is no runtime write-settings check, so permission is
    // assumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestType = type;
    pendingTrackIndex = position;
    // The positive button opens the system screen for managing this app's write-settings
    // permission with request code 50; cancelling or refusing clears the pending pair.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.dorrivan.aghani7"));
                startActivityForResult(intent, 50);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not consulted; the permission is re-read, and if granted the stored
    // request resumes with the storage-permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live dialog only while it is showing; onCreate restores
    // a missing value as 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll row and player state are saved every time the screen leaves the foreground.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio510243_activity_title);
    // The music controls are inflated from a ViewStub; if inflation yields nothing the stub is
    // hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps whatever id the inflated layout declares instead of overriding it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The loop compares this class name with each array entry prefixed by the package name; with
    // no match the index stays -1.
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String packagePrefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < classNames.length; i++) {
        if (className.equals(packagePrefix + classNames[i])) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }
    boolean gettingTrackInfo = false;
    // Restores track-info and refresh state; a pending track item or a showing dialog marks info
    // as being fetched, which changes the playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    shouldAutoPlay = false;
    // While the manager is busy, this screen waits for its broadcast; needRefreshAction is
    // recomputed only on a fresh start because recreation already restored it.
    if (Audio510243_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio510243_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    } else {
      // An expandable playlist is loaded from its JSON file; a fixed one is built synchronously
      // from the four string-array resources and shown at once.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio510243/playlist_951159_835015_510243";
        builder.source = Playlist.Builder.TrackSource.RESOURCES;
        Resources res = getResources();
        builder.setTracks(res.getStringArray(R.array.Audio510243_track_files),
            res.getStringArray(R.array.Audio510243_track_titles),
            res.getStringArray(R.array.Audio510243_track_descriptions),
            res.getStringArray(R.array.Audio510243_track_types));
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.owner = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adParent = findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adParent);
    // "window" is Context.WINDOW_SERVICE.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * With -1 the active color is the contrast color of the toolbar theme's style color; otherwise
   * the given color is used. The inactive color is a blend of the toolbar color and the active
   * color when the theme attribute resolves, else it equals the active color.
   */
  private void applyThemeColors(int backgroundColor) {
    if (backgroundColor == -1) {
      int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
      if (resId != 0) {
        activeColor = ThemeUtils.getContrastColor(ThemeUtils.getStyleColor(this, resId));
      }
    } else {
      activeColor = backgroundColor;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
    if (resId != 0) {
      inactiveColor = ThemeUtils.blendColor(ThemeUtils.getStyleColor(this, resId), activeColor);
    }
    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleLabel = findViewById(R.id.track_title);
    if (titleLabel != null) {
      titleLabel.setTextColor(activeColor);
    }
    TextView currentTimeLabel = findViewById(R.id.time_current);
    if (currentTimeLabel != null) {
      currentTimeLabel.setTextColor(activeColor);
    }
    ImageView prevIcon = findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
    // recolor them for the active modes.
    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeLabel = findViewById(R.id.time_total);
    if (totalTimeLabel != null) {
      totalTimeLabel.setTextColor(activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    // A background of -1 leaves the control bar background unchanged, while the body text color
    // always becomes the new active color, or is re-derived from the theme when it is -1.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding uses the START action; the service reports through playerConnection.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.dorrivan.aghani7.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.dorrivan.aghani7.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The bindService return value is kept, so a failed bind leaves the flag false and is
      // retried on the next onStart.
      cacheServiceBound = bindService(new Intent("com.dorrivan.aghani7.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them; each null check keeps a second onStart from registering twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.broadcast.STATE_CHANGED");
      filter.addAction("com.dorrivan.aghani7.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorrivan.aghani7.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorrivan.aghani7.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorrivan.aghani7.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorrivan.aghani7.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The UI is refreshed at once so the controls reflect whatever the service was doing while
    // this screen was stopped.
    updatePlayerUi();
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      // Every broadcast is ignored while the service is not playing this playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.dorrivan.aghani7.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = data.getStringExtra("com.dorrivan.aghani7.extra.STATE");
        data.getIntExtra("com.dorrivan.aghani7.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button and zeros the position; Stopped
          // zeros everything and blanks the title unless it already reads no_track; Playing
          // refreshes the whole player; Paused shows play and starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopStatusBlinker();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlinker();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopStatusBlinker();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlinker();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so each row can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dorrivan.aghani7.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = data.getIntExtra("com.dorrivan.aghani7.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      } else if ("com.dorrivan.aghani7.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows no_track; while the service is stopped a non-empty text is replaced by
        // a blank title, unless the current status is no_track.
        String nowPlayingText = data.getStringExtra("com.dorrivan.aghani7.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.dorrivan.aghani7.broadcast.TRACK_CHANGED".equals(action)) {
        if ("com.dorrivan.aghani7.broadcast.ERROR".equals(action)) {
          String errorMessage = data.getStringExtra("com.dorrivan.aghani7.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      String action = data.getAction();
      if (!"com.dorrivan.aghani7.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dorrivan.aghani7.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist newPlaylist;
      String action = data.getAction();
      // Evaluated before the playlist is replaced: true when the service exists and holds either
      // no playlist or this one, false when the service is missing.
      boolean isOnCurrentPlaylist = !(audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
      if ("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The loaded playlist takes on the saved modes, is synced with the service, shown, saved
        // back to file, and then given to the service if the service was on this playlist; the
        // player UI is refreshed and blinking resumes if paused.
        repeatMode = getSavedRepeatMode();
        shuffleMode = getSavedShuffleMode();
        newPlaylist = Audio510243_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          savePlaylist();
          if (isOnCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startStatusBlinker();
          }
        }
      } else if ("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old file falls back to expanding the playlist from resources.
        expandPlaylist();
      } else if ("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load but without saving back or refreshing the player UI; the refresh
        // progress ends either way, even if no playlist is available.
        repeatMode = getSavedRepeatMode();
        shuffleMode = getSavedShuffleMode();
        newPlaylist = Audio510243_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (isOnCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshButton();
      } else if (!"com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = data.getStringExtra("com.dorrivan.aghani7.PlaylistManager.extra.STATUS");
          if (status != null) {
            // Only an expansion error needs handling, to end the refresh progress; save and load
            // errors are ignored.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                return;
              case ERROR_EXPANDING:
                hideRefreshButton();
                return;
              default:
                return;
            }
          }
        }
      }
    }
  }

  // hands the new playlist to the service, keeping the service's current track selected
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    // Nothing is searched when the service has no playlist; the new one is simply handed over
    // below.
    Playlist serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      Playlist.prepare();
      // The comparison is against the playlist field, which the callers have already set to
      // newPlaylist.
      boolean equal = playlist == serviceList;
      if (!equal) {
        if (playlist != null) {
          equal = ObjectUtils.equal(serviceList.expandMode, playlist.expandMode)
              && ObjectUtils.equal(serviceList.playlistId, playlist.playlistId)
              && ObjectUtils.equal(serviceList.owner, playlist.owner)
              && ObjectUtils.equal(serviceList.folder, playlist.folder)
              && ObjectUtils.equal(serviceList.shuffleMode, playlist.shuffleMode)
              && ObjectUtils.equal(serviceList.fileName, playlist.fileName)
              && ObjectUtils.equal(serviceList.repeatMode, playlist.repeatMode)
              && ObjectUtils.equal(serviceList.fromStore, playlist.fromStore)
              && ObjectUtils.equal(serviceList.items, playlist.items)
              && ObjectUtils.equal(serviceList.shuffleOrder, playlist.shuffleOrder);
        }
      }
      if (!equal) {
        // A service playlist that differs in content and is not the same playlist means the
        // service is on another screen's list, so it is not replaced.
        if (!serviceList.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service's index is reused when its item matches the service's current item;
        // otherwise the current item is searched in the new list by equality, then by
        // case-insensitive URL. Example: a current item at "b.mp3" absent by equality from [a, c,
        // B.MP3] is found at index 2 by URL.
        int newIndex = serviceList.getCurrentIndex();
        if (newIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
          AudioItem oldItem = audioService.getCurrentItem();
          newIndex = -1;
          if (oldItem != null) {
            if (newPlaylist.items != null) {
              int s = newPlaylist.items.size();
              for (int i = 0; i < s; i++) {
                if (oldItem.equals(newPlaylist.items.get(i))) {
                  newIndex = i;
                  break;
                }
              }
            }
            if (newIndex == -1) {
              String url = oldItem.url;
              if (newPlaylist.items != null && url != null) {
                int s = newPlaylist.items.size();
                for (int i = 0; i < s; i++) {
                  if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                    newIndex = i;
                    break;
                  }
                }
              }
            }
          }
        }
        if (newPlaylist.isValidIndex(newIndex)) {
          newPlaylist.setCurrentIndex(newIndex);
        }
      }
      // The new playlist takes on the service's playback state before being handed over, so the
      // rows show the right state.
      newPlaylist.playerState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
    }
  }

  /**
   * A null URL counts as not new, so such a live item goes straight to empty metadata.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastText;
    // Metadata is compared by identity with the shared empty instance; real metadata adds the
    // stream song title under the item title after a blank line and builds a block of status,
    // listener counts, peak, maximum and bitrate lines.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are emptied so onPrepareDialog hides their sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the track-info tasks' callbacks; the work is posted to the main handler so dialogs
   * are only touched on the main thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata m) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, m);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream that yielded empty metadata is remembered, so the next request for it
          // skips the network and shows empty info at once.
          if (item.source.isLive() && m == StreamMetadata.empty()) {
            lastBadHtml = item.url;
          }
        }
      });
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener yesHandler,
      DialogInterface.OnCancelListener cancelHandler) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, yesHandler);
    // One listener receives both buttons; callers distinguish them through the which argument.
    builder.setNegativeButton(android.R.string.cancel, yesHandler);
    builder.setOnCancelListener(cancelHandler)
        .create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is shown only when playing and the service holds this playlist; with another screen's
    // list playing, play stays visible.
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Both dismiss paths clear showingTrackInfo so the dialog is not rebuilt after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running fetch, so no info dialog follows.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Managed dialogs get onPrepareDialog on every showDialog, so all fields are refreshed each
      // time; each section's heading, divider and text are shown only when its text is non-empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the scroll position saved with the instance state
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        // Live streams not marked bad are queried with ShoutcastInfoTask; a marked stream shows
        // empty info immediately.
        if (item.source.isLive()) {
          if (isNewHtml(item.url)) {
            this.pendingTrackItem = item;
            TrackInfoTask.TrackInfoListener streamListener = new TrackInfoTask.TrackInfoListener() {
              @Override
              public void onTrackInfoReady(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.url});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoTask.TrackInfoListener fileListener = new TrackInfoTask.TrackInfoListener() {
          @Override
          public void onTrackInfoReady(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
          }
        };
        if (item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
          trackInfoTask = assetTask;
          try {
            String url = item.url;
            String folder = playlist.folder;
            // Asset files are opened relative to the playlist folder when one is set, e.g. folder
            // "music" and url "a.mp3" give "music/a.mp3"; openFd throws IOException for a missing
            // or compressed asset.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // On failure the fetch state is cleared and the progress dialog removed in a posted
            // runnable, after this callback returns.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // Any other track has its info read from its URL.
        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(fileListener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{item.url});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adParent = findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adParent);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Audio510243_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both services are unbound and all three receivers unregistered, mirroring onStart, so
    // broadcasts are not delivered to a stopped screen.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshButton();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onDestroy() {
    // A running track-info fetch is cancelled so its callback does not post dialog work for a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists the manager's last status decides: after an expansion the playlist
    // is expanded again, after a save it is reloaded with a 24-hour age limit.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio510243_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Background pass over the playlist's tracks that reconciles cache entries with files on storage
   * and, when the player is bound, with playback state; it reads the owner's fields directly and
   * reports whether any row needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio510243 owner;

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean needUpdate;
      if (owner.playlist == null || owner.cacheService == null) {
        needUpdate = false;
      } else {
        String state = Environment.getExternalStorageState();
        // Media counts as accessible when external storage is mounted, even read-only.
        boolean canAccessMedia = Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean canDownload = NetworkUtils.isDownloadAllowed();
        needUpdate = false;
        if (owner.audioService != null) {
          boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.emptyItem();
          int count = owner.playlist.size();
          // The loop checks isCancelled on each track, so onStop's cancel ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String key = item.url;
              // Tracks are matched to the service's current item by normalized, case-insensitive
              // URL; missing URLs or a missing item never match.
              boolean isCurrentTrack = (currentItem == null || item.url == null || currentItem.url == null)
                  ? false
                  : AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
              if (owner.cacheService.isTracked(key)) {
                CacheItem cacheItem = owner.cacheService.getItem(key);
                // A kept entry loses that mark when storage is unavailable or its file is gone; a
                // DOWNLOADED entry becomes kept if its file exists, else its status drops to NONE.
                if (cacheItem.kept) {
                  if (!canAccessMedia || owner.cacheService == null || cacheItem.filePath == null
                      || cacheItem.filePath.length() <= 0
                      || !(new File(owner.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                    owner.cacheService.setKept(key, false);
                    needUpdate = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (canAccessMedia && owner.cacheService != null && cacheItem.filePath != null
                      && cacheItem.filePath.length() > 0
                      && (new File(owner.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                    owner.cacheService.setKept(key, true);
                  } else {
                    owner.cacheService.setStatus(key, CacheItem.Status.NONE);
                  }
                  needUpdate = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued downloads are restarted when the network allows it; a PLAYING or
                // STREAMING mark on anything other than the current track of this playlist becomes
                // STOPPED.
                if (canDownload && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    owner.cacheService.download(item.url);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  owner.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                  needUpdate = true;
                }
              }
              // The current track's status is set to STREAMING, PLAYING or PAUSED from the
              // service.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                    needUpdate = true;
                  } else {
                    owner.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                    needUpdate = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the file checks run.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String key = item.url;
              if (owner.cacheService.isTracked(key)) {
                CacheItem cacheItem = owner.cacheService.getItem(key);
                if (cacheItem.kept) {
                  if (!canAccessMedia || owner.cacheService == null || cacheItem.filePath == null
                      || cacheItem.filePath.length() <= 0
                      || !(new File(owner.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                    owner.cacheService.setKept(key, false);
                    needUpdate = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (canAccessMedia && owner.cacheService != null && cacheItem.filePath != null
                      && cacheItem.filePath.length() > 0
                      && (new File(owner.cacheService.getFilePath(cacheItem.filePath))).exists()) {
                    owner.cacheService.setKept(key, true);
                  } else {
                    owner.cacheService.setStatus(key, CacheItem.Status.NONE);
                  }
                  needUpdate = true;
                }
              }
            }
          }
        }
      }
      return needUpdate;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean needUpdate) {
      // Rows are redrawn only for an uncancelled pass that changed something.
      if (!isCancelled() && needUpdate && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton ib = findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      switch (mode) {
        case SEQUENTIAL:
          ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        // SHUFFLE keeps the current drawable and only applies the active tint.
        case SHUFFLE:
          ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView iv = findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (mode) {
        case OFF:
          iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
        // with the active tint, and OFF uses it with the inactive tint.
        case ONE_TRACK:
          iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Icons come from the saved preferences, so they match what getSavedShuffleMode and
   * getSavedRepeatMode return.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  private void showToast(String status) {
    if (status == null || status.length() <= 0) {
      return;
    } else {
      if (toast == null) {
        // The toast is created once with empty text and reused afterwards.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(status);
        toast.show();
      }
    }
  }

  /**
   * A missing TelephonyManager also counts as having a phone.
   */
  private boolean hasCellularPhone() {
    // "phone" is Context.TELEPHONY_SERVICE, and PHONE_TYPE_NONE marks a device without a voice
    // radio.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
}
