/*
 * Static test helper whose state is shared by every test in the JVM: the running service
 * controllers and each class's latest start id. For that reason reset must run after each test.
 * Callers start work through the app and then call runUntil or settle. Each round of step idles
 * the main looper, delivers the recorded starts, and retires services that stopped themselves.
 */
package com.quaritec.djremix_thomasarya_viral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for services under Robolectric, which records startService,
 * startForegroundService and bindService but runs no service. Each recorded start goes to the
 * real service: one instance per class, created on first use and kept until it stops itself, then
 * destroyed. A bound service's real binder is registered before the app binds. The main looper is
 * idled while the services work. Nothing of the app is replaced.
 */
final class ServiceHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the start id last sent to each class, which is compared with the id given to stopSelf
     * to decide whether a stop takes effect.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter serves all classes and reset leaves it alone, so ids keep rising across tests.
     */
    private static int startId;

    private ServiceHost() {
    }

    /**
     * Destroys the services still running at a test's end, so that none of them is left
     * listening to the app's LocalBroadcastManager, which outlives the test.
     */
    static void reset() {
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        services.clear();
        lastStartIds.clear();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // On first use the service is created with a plain intent naming its class; later calls
        // return that same instance until it is stopped.
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type, new Intent(RuntimeEnvironment.getApplication(), type)).create());
        return (T) services.get(type).get();
    }

    /** Stops the service, as stopService does. */
    static void stop(Class<? extends Service> type) {
        // Throws NullPointerException if the service is not running.
        services.remove(type).destroy();
    }

    /** Registers the service's own binder, so that the app's bindService connects to it. */
    static void bindable(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        // onBind is called here, once, before the app binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(new Intent(app, type)));
    }

    /** One round; true when it started or stopped a service. */
    private static boolean step() throws ClassNotFoundException {
        // Idling first runs posted main-thread work, which may itself call startService.
        ShadowLooper.idleMainLooper();
        boolean busy = false;
        Application app = RuntimeEnvironment.getApplication();
        // Drains every recorded start. Each one gets a fresh id and reaches onStartCommand with
        // flags 0, and the service is created first if needed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            lastStartIds.put(type, ++startId);
            services.get(type).withIntent(intent).startCommand(0, startId);
        }
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (!shadow.isStoppedBySelf())
                continue;
            // stopSelf(id) stops only when id is the latest start, as on Android
            if (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), 0)) {
                it.remove();
                entry.getValue().destroy();
                busy = true;
            } else {
                // Without clearing these flags, the outdated stop request would be seen again on
                // every round.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            }
        }
        return busy;
    }

    /**
     * Runs the main looper and the services until done holds, failing after some ten seconds.
     * Rounds are counted, as Robolectric's clock stands still.
     */
    static void runUntil(BooleanSupplier done) {
        try {
            // The loop goes on while a round was busy or done is false, so it ends only after a
            // quiet round in which done holds. Over 5000 rounds of at least 2 ms each gives the
            // ten seconds.
            for (int round = 0; step() || !done.getAsBoolean(); round++) {
                if (round > 5000)
                    throw new AssertionError("Timed out");
                // The sleep lets background threads, such as an IntentService's worker, make
                // progress between rounds.
                Thread.sleep(2);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs until no IntentService has work left. */
    static void settle() {
        // An IntentService stops itself once its queue is empty, and step removes it then. When
        // none is left in the map, all of their work is done.
        runUntil(() -> services.values().stream().noneMatch(service -> service.get() instanceof IntentService));
    }
}
