package com.dorrivan.aghani7;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Audio510243 screen;

    private void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders are in the external storage; the MediaStore is the one
        // of an app of target SDK 28 (its paths in _data), not Robolectric's scoped-storage fake.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(app).grantPermissions(STORAGE);
        screen = Host.<Audio510243>launch().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Long-presses the row and picks the item of the group; false when the menu doesn't offer it. */
    private boolean choose(int row, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                Host.run();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    private void canWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachSoundIsSetFromTheRowMenu() throws Exception {
        launch();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        byte[] track;
        try (InputStream in = app.getAssets().open("tone1.wav")) {
            track = new byte[in.available()];
            in.read(track);
        }
        int[][] jobs = {{2, RingtoneManager.TYPE_NOTIFICATION}, {1, RingtoneManager.TYPE_RINGTONE},
                {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < jobs.length; i++) {
            assertTrue(choose(0, jobs[i][0]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone1.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            System.out.println("DBG " + results + " " + resolver.getInsertStatements().size() + " " + RingtoneManager.getActualDefaultRingtoneUri(app, jobs[i][1]) + " " + resolver.getStatements());
            ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(i);
            assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Morning Tone", row.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), row.getContentValues().getAsBoolean(flag));
            }
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, jobs[i][1]);
            assertTrue(set.toString(), set.toString().startsWith(row.getUri().toString() + "/"));
        }
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET,
                SetRingtoneService.RINGTONE_SET), results);
    }
}
