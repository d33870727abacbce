/*
 * Keeps one service object per class name in a static map that outlives a test, so reset must run
 * before each test. bindable and service create instances on demand. runStartedServices drains
 * Robolectric's queue of started services and gives each intent to the matching instance with a
 * rising start id. It treats an IntentService's stopSelf id as the sign that its worker has
 * finished.
 */
package audia.rap.noizy.musk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support: plays the system's part for the app's services under Robolectric, which only records
 * startService and bindService. Each service is created once; started intents are handed to it in order,
 * and bindService connects to the real service's binder.
 */
final class AppHost {
    /**
     * Keyed by class name, so each service class has at most one entry.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services so every onStartCommand gets a new id; reset sets it back to 0.
     */
    private static int startId;

    private AppHost() {
    }

    /**
     * Drops the services of the previous test (Robolectric gives each test a new application), and the
     * LocalBroadcastManager that still holds the receivers of that test's screens.
     */
    static void reset() {
        services.clear();
        startId = 0;
        try {
            // Clearing the static singleton field makes the next getInstance build a new manager;
            // a renamed field ends the test with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service once and lets bindService for it connect to its binder. */
    static <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, cls);
        // onBind is called once, with a plain intent, and every later bindService for this
        // component receives the binder it returned.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, cls)));
        return service;
    }

    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // create runs onCreate only; intents arrive through runStartedServices.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /**
     * Delivers every started intent to its service until none is left, waiting for an IntentService's worker
     * to finish each one, and runs the main looper in between so broadcasts reach their receivers.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so that intents started by pending main-thread work are queued before the
        // loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            // Ids start at 1 after reset and only grow, so each id is above every stop id recorded
            // before it.
            int id = ++startId;
            service.onStartCommand(intent, 0, id);
            if (service instanceof IntentService) {
                long end = System.nanoTime() + 10_000_000_000L;
                // IntentService calls stopSelf with the start id after handling each intent, so a
                // stop id at or above id means this intent is done. The 10-second limit turns a
                // hung worker into a test failure.
                while (shadowOf(service).getStopSelfId() < id) {
                    if (System.nanoTime() > end) {
                        throw new AssertionError("worker did not finish " + intent);
                    }
                    Thread.sleep(5);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
