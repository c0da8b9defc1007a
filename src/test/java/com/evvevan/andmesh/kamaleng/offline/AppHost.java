/*
 * Replaces the platform's service plumbing in tests. The constructor resets leftover statics and
 * creates the two bound services. service() creates each service once and publishes its binder,
 * deliver() runs one started intent on its service, and settle() repeats looper, AsyncTask and
 * started-intent work until a round does nothing. The running map is the state all three share,
 * and tasks queued on the paused executor run only when settle drains them.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests and the start example: it creates the app's services,
 * hands their binders to bindService, delivers every intent the app starts a service with
 * (PendingIntents too), and runs AsyncTasks and the main looper until the app is quiet.
 */
final class AppHost {
    /**
     * Prefix of the audio service's actions; START and PLAY are appended to it when its binder is
     * registered.
     */
    private static final String AUDIO_ACTION = "com.evvevan.andmesh.kamaleng.offline.audio.action.";
    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * One controller per service class. deliver removes a stopped IntentService, so its next
     * intent builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Incremented before each delivery, so the first onStartCommand gets start id 1.
     */
    private int startId;

    AppHost() {
        // Each test is a new process: clear the statics that Robolectric keeps between tests.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        Audio544824_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens bind these two; the audio service binds the cache in its onCreate.
        service(AudioCacheService.class);
        service(AudioService.class);
    }

    /**
     * The running instance of a service, created (and its binder published) on first use.
     */
    <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            // onBind runs once, and that one binder answers every intent registered below.
            IBinder binder = controller.get().onBind(new Intent(app, cls));
            if (binder != null) {
                // Bindings are looked up by intent filter: the screen binds the audio service with
                // its START and PLAY intents.
                for (String action : new String[]{null, AUDIO_ACTION + "START", AUDIO_ACTION + "PLAY"}) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
                }
            }
        }
        return cls.cast(controller.get());
    }

    /**
     * Delivers started services, runs AsyncTasks and idles the main looper until nothing is left.
     */
    void settle() {
        // Runs at most 100 rounds. Each round idles the main looper, runs queued AsyncTasks and
        // delivers started intents. Any work in a round forces another round, since each step can
        // queue work for the others.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = tasks.runAll() > 0;
            Intent intent;
            // Remembers the last intent object, so the same object listed twice in a row is
            // delivered only once.
            Intent previous = null;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bindService intents among the started ones: the screen binds
                // with the very PLAY intent it has just started, and the bound services' other
                // bind intents carry no action.
                if (intent != previous && !(intent.getAction() == null && isBoundService(intent))) {
                    deliver(intent);
                }
                previous = intent;
                // Even a skipped intent marks the round busy, so one more round runs after it.
                busy = true;
            }
            if (!busy) return;
        }
        throw new AssertionError("the app did not settle");
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // The field is static, so the target object is null. A missing field becomes an
            // AssertionError, which fails the test at once.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isBoundService(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
    }

    /**
     * onStartCommand on the running instance; an IntentService's worker is then run dry, and a
     * service that stopped itself is destroyed, as Android does.
     */
    void deliver(Intent intent) {
        try {
            // service() creates the target on first use, so an intent may reach a service nothing
            // has started yet.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService does its work on its own looper; idling that looper runs the
                // work now, before deliver returns.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // Only IntentServices are torn down; other services stay in running even after they
            // stop themselves.
            if (shadowOf(service).isStoppedBySelf() && service instanceof IntentService) {
                running.remove(cls).destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
