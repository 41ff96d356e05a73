/*
 * Tests the long-press menu of the Audio510243 screen that sets a track as the ringtone,
 * notification or alarm sound. They check the MediaStore rows inserted, the bytes of the copied
 * file, the default sound URI, and the RINGTONE_SET and ERROR local broadcasts collected in
 * results. Each test calls launch first: it mounts storage, registers the media provider, grants
 * storage, launches the screen and starts listening. remotePlaylist, choose, canWrite, answer and
 * confirm then play the user and the system, and sound verifies the outcome of one insert.
 */
package com.dorrivan.aghani7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.*;
import static com.dorrivan.aghani7.SetRingtoneService.ERROR;
import static com.dorrivan.aghani7.SetRingtoneService.RINGTONE_SET;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Granted in launch, and denied again in the permission chain test so the screen has to ask for
   * it.
   */
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Action of each RINGTONE_SET or ERROR broadcast, in arrival order, so a test can compare whole
   * sequences of outcomes.
   */
  private final List<String> results = new ArrayList<>();
  private Audio510243 screen;
  /**
   * Set only by remotePlaylist; tearDown stops it so the loopback port is released between tests.
   */
  private HttpServer server;

  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  private void launch() throws Exception {
    Host.newProcess();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The MediaStore of an app of target SDK 28 (paths in _data), not Robolectric's scoped-storage fake.
    ShadowContentResolver.registerProviderInternal("media", null);
    // With storage already granted, only the permission chain test reaches the storage request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    screen = Host.<Audio510243>launch().get();
    IntentFilter filter = new IntentFilter(RINGTONE_SET);
    filter.addAction(ERROR);
    // Both actions go in one filter; adding CATEGORY_DEFAULT lets broadcasts that carry that
    // category match too, since every category on an intent must be in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction());
      }
    }, filter);
  }

  /** Shows a.wav (served: 1, 2, 3), b.wav (not on the server) and a live stream. */
  private void remotePlaylist() throws Exception {
    // Port 0 lets the system pick a free loopback port, which is read back for the URLs.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/a.wav", exchange -> {
      // The declared length of 3 matches the three bytes written below.
      exchange.sendResponseHeaders(200, 3);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[] {1, 2, 3});
      }
    });
    server.start();
    String host = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    Playlist.Builder builder = new Playlist.Builder(screen);
    builder.key = "RingtoneTest";
    // Only /a.wav has a context, so b.wav and /live get the server's 404; descriptions are left
    // null and the fourth array gives each track's kind.
    builder.setTracks(new String[] {host + "/a.wav", host + "/b.wav", host + "/live"},
        new String[] {"A", "B", "C"}, new String[3], new String[] {"file", "file", "live"});
    Audio510243_PlaylistManager.setCurrentPlaylist(builder.build());
    // The screen rebuilds its list on PLAYLIST_LOADED, and Host.run lets that finish before rows
    // are pressed.
    LocalBroadcastManager.getInstance(screen).sendBroadcast(
        new Intent("com.dorrivan.aghani7.Audio510243.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    Host.run();
  }

  /** Long-presses the row and picks the menu item of the group; false if it is not offered. */
  private boolean choose(int row, int group) {
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are matched by group rather than position, because what is offered varies: without a
      // phone there is no ringtone item. In these tests group 1 is ringtone, 2 notification and 3
      // alarm.
      if (((MenuItem) items.getItem(i)).getGroupId() == group) {
        shadowOf(menu).clickOnItem(i);
        Host.run();
        return true;
      }
    }
    // Returning false instead of failing lets a test assert that an item is hidden.
    return false;
  }

  private void canWrite(boolean allowed) {
    // MODE_ERRORED for OPSTR_WRITE_SETTINGS on this app's uid makes the screen see that it may not
    // change system settings.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** Answers the screen's request: the system screen's, or the permission's (grant given). */
  private void answer(Integer grant) {
    // With a grant, the data has the form of a permission result for STORAGE alone; 0 means
    // granted and -1 denied.
    Intent data = grant == null ? null : new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
        new String[] {STORAGE}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant});
    // getNextStartedActivityForResult consumes the pending request, so each call answers the next
    // one the screen started.
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    Host.run();
  }

  private static void confirm(boolean yes) {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? -1 : -2).performClick();
    Host.run();
  }

  /** Checks the i-th MediaStore row: the copy in the folder, only of kind flag, default of the type. */
  private byte[] sound(int i, String folder, String name, String flag, int type) throws Exception {
    File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
    // Rows are indexed in insertion order: the first sound set is 0, the second 1.
    ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements().get(i);
    assertEquals(copy.getPath(), row.getContentValues().getAsString("_data"));
    // Exactly the column named by flag must be true; the other two must be false.
    for (String kind : new String[] {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM}) {
      assertEquals(kind.equals(flag), row.getContentValues().getAsBoolean(kind));
    }
    String set = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
    // The default sound must point into the table of this insert, i.e. its URI followed by "/" and
    // an id.
    assertTrue(set, set.startsWith(row.getUri() + "/"));
    // The copy's bytes are returned so the test can compare them with the source.
    return Files.readAllBytes(copy.toPath());
  }

  @Test
  public void aTrackBecomesTheDefaultNotificationSound() throws Exception {
    launch();
    assertTrue(choose(0, 2));
    // The first shipped row plays the asset tone1.wav, so its copy must equal the asset file.
    assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone1.wav").toPath()),
        sound(0, Environment.DIRECTORY_NOTIFICATIONS, "tone1.wav", IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(Arrays.asList(RINGTONE_SET), results);
  }

  @Test
  public void remoteTracksAreDownloadedOrTheKeptCopy() throws Exception {
    launch();
    remotePlaylist();
    assertTrue(choose(0, 3));
    // a.wav is downloaded: the copy holds the three bytes the server sent.
    assertArrayEquals(new byte[] {1, 2, 3}, sound(0, Environment.DIRECTORY_ALARMS, "a.wav", IS_ALARM,
        RingtoneManager.TYPE_ALARM));
    // b.wav is not served, so this first attempt fails and yields the ERROR in the middle of the
    // expected sequence.
    assertTrue(choose(1, 1));

    AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
    String url = Audio510243_PlaylistManager.getCurrentPlaylist().getItem(1).url;
    map.setFileName(url, "b.wav");
    // Marking b.wav as a kept cache file with bytes 4, 5 makes the retry use that copy instead of
    // the server.
    map.setKept(url, true);
    File kept = new File(map.getFilePath(url));
    kept.getParentFile().mkdirs();
    Files.write(kept.toPath(), new byte[] {4, 5});
    assertTrue(choose(1, 1));
    assertArrayEquals(new byte[] {4, 5}, sound(1, Environment.DIRECTORY_RINGTONES, "b.wav", IS_RINGTONE,
        RingtoneManager.TYPE_RINGTONE));
    assertEquals(Arrays.asList(RINGTONE_SET, ERROR, RINGTONE_SET), results);
  }

  @Test
  public void writeSettingsAndStoragePermissionChain() throws Exception {
    launch();
    ShadowActivity shadow = shadowOf(screen);
    // Refusing to open the system screen drops the request.
    canWrite(false);
    assertTrue(choose(0, 2));
    confirm(false);
    canWrite(true);
    // A late result for request 50 after the refusal must not lead on to a storage request.
    screen.onActivityResult(50, Activity.RESULT_OK, null);
    assertNull(shadow.getLastRequestedPermission());

    // Accepting opens it; back with the grant, storage is asked for: refused, then granted.
    canWrite(false);
    // Storage is denied so that a granted write-settings screen leads on to a storage request.
    shadowOf(screen.getApplication()).denyPermissions(STORAGE);
    assertTrue(choose(0, 2));
    confirm(true);
    ShadowActivity.IntentForResult opened = shadow.peekNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", opened.intent.getAction());
    assertEquals("package:com.dorrivan.aghani7", opened.intent.getDataString());
    // The system screen is opened for this package with request code 50, the code the screen
    // expects back.
    assertEquals(50, opened.requestCode);
    canWrite(true);
    answer(null);
    // Back from settings with write allowed, storage is requested with code 2.
    assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    answer(-1);
    // A refused storage permission sets nothing and broadcasts nothing.
    assertEquals(0, results.size());
    assertTrue(choose(0, 2));
    // A second choice asks again; granting it sets the sound.
    answer(0);
    assertEquals(Arrays.asList(RINGTONE_SET), results);
  }

  @Test
  public void refusalsEndInTheirToast() throws Exception {
    launch();
    remotePlaylist();
    // Row 2 is the live stream.
    assertTrue(choose(2, 2));
    assertEquals("Unable to set a live stream as the notification sound", getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertTrue(choose(0, 3));
    assertEquals("Unable to set the alarm sound: no external storage", getTextOfLatestToast());

    // Without a phone radio the menu offers no ringtone, and a request is refused.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(choose(0, 1));
    // The item is passed directly, bypassing the menu, to check the refusal of a ringtone request
    // itself.
    screen.onContextItemSelected(new RoboMenu().add(1, 0, 0, ""));
    Host.run();
    assertEquals("Unable to set a ringtone on a device without a phone", getTextOfLatestToast());
    // None of the refusals broadcasts RINGTONE_SET or ERROR.
    assertEquals(0, results.size());
  }
}
