package com.dorrivan.aghani7;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, which Android does on a device: it starts
 * the launcher activity named in the manifest and delivers the intents that the app starts to its
 * services (an IntentService on its own worker thread), using the bound instance of a service
 * while one is bound (Robolectric binds the real services when robolectric.bindRealServices is
 * set). It runs nothing of the app's own but through the app's entry points.
 *
 * Usage: each test first calls {@code Host.newProcess()}; {@code Host.launch()} starts the app
 * (setup() done, started services run); after any action that starts services, call
 * {@code Host.run()}; {@code Host.service(AudioService.class)} is the running instance. To show
 * other tracks than the shipped ones (remote files, live streams), write the playlist file that
 * the app loads at its start before launching, as the app itself saves it: build a Playlist with
 * Playlist.Builder (key "Audio510243/playlist_951159_835015_510243", setTracks with types
 * "asset", "file" or "live") and write it with new Playlist.Store(playlist).write(new
 * DataOutputStream(context.openFileOutput("Audio510243_playlist.json", 0))); a new app has no
 * stored playlist status, so its start loads that file.
 */
public final class Host {
    private static final Map<String, Service> started = new HashMap<>();
    private static int lastStartId;

    private Host() {
    }

    /**
     * A new process for the app, as on a device after a restart: clears what earlier tests in
     * this JVM left in the statics of the app and of the support library's LocalBroadcastManager.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "loadedMaps", null);
        Audio510243_PlaylistManager.setCurrentPlaylist(null);
        started.clear();
    }

    /** Starts the app as its launcher icon does, and lets everything it starts run. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> launch() throws ClassNotFoundException {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<A> activity = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        run();
        return controller;
    }

    /** Runs the main thread's work and delivers every started service intent until all is quiet. */
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /** The running instance of a service of the app, or null. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S service(Class<S> type) {
        Object record = record(type.getName());
        return (S) (record != null ? field(record.getClass(), record, "service") : started.get(type.getName()));
    }

    /** Robolectric lists bind intents among the started ones: those are not started. */
    private static void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Object record = record(name);
        if (record != null && ((Map<?, ?>) field(record.getClass(), record, "binders"))
                .containsKey(new Intent.FilterComparison(intent))) {
            return;
        }
        Service service = service(classOf(name));
        if (service == null) {
            service = Robolectric.buildService(classOf(name), intent).create().get();
            started.put(name, service);
        }
        service.onStartCommand(intent, 0, ++lastStartId);
        if (service instanceof IntentService) {
            shadowOf((Looper) field(IntentService.class, service, "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowService shadow = Shadow.extract(service);
        if (shadow.isStoppedBySelf() && started.get(name) == service
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId)) {
            started.remove(name);
            service.onDestroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Robolectric's record of a real bound service, or null while it is not bound. */
    private static Object record(String name) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object real = field(ShadowInstrumentation.class, instrumentation, "realBoundServices");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) field(real.getClass(), real, "records")).entrySet()) {
            if (((ComponentName) entry.getKey()).getClassName().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
