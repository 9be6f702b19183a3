package com.ralteza.schlagerantenne;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app's services under Robolectric, where startService and
 * bindService only record intents. All on the main (test) thread:
 * <ul>
 * <li>{@code bind(X.class)} creates service X and connects every later bindService for X, whatever
 * its action, to X's own binder (onBind(null)). Call it before the activity binds, i.e. before
 * setup()/start(), for every service the activity binds (Robolectric itself connects any
 * bindService to one default binder, null unless set). Robolectric also records each bindService
 * intent as a started service; the host skips those, as binding starts no service.</li>
 * <li>{@code run()} idles the main looper, then delivers every recorded start intent, oldest first,
 * idling the main looper after each, until none is left, and returns them. {@code step()}
 * delivers only the next one that way and returns it (null when there is none). An IntentService
 * gets a fresh instance per intent whose onHandleIntent runs right here; any other service gets
 * onStartCommand on its one instance (made by bind() or at its first intent).</li>
 * <li>{@code advance(ms)} lets ms of main-looper time pass (media players, blinking, progress):
 * it runs the tasks in time order and delivers the intents they start right away (run()), as the
 * system would. It returns the intents delivered.</li>
 * <li>{@code get(X.class)} is the instance of X made here, or null.</li>
 * <li>{@code shutdown()} destroys the services made here; call it in @After, because services keep
 * static state (AudioService's running instance, for one).</li>
 * </ul>
 */
public final class ServiceHost {
    /**
     * Insertion order is kept, so shutdown destroys services in the order they were made.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static Application application;
    private static Routes routes = new Routes();
    /**
     * Shared by all services and only ever increased, so the first delivery gets id 1.
     */
    private static int startId;

    private ServiceHost() {
    }

    public static <T extends Service> T bind(Class<T> cls) {
        // Must come first: create installs the routes table that the next line stores into.
        T service = create(cls, null);
        Intent probe = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(probe, probe.getComponent(), service.onBind(null));
        // The binder just stored for the probe is also filed by component, so a bind intent with
        // any action reaches it.
        routes.byComponent.put(probe.getComponent(), routes.get(new Intent.FilterComparison(probe)));
        return service;
    }

    public static <T extends Service> T get(Class<T> cls) {
        // Services made under an earlier test's application do not count.
        ServiceController<? extends Service> controller = app() == application ? services.get(cls) : null;
        return controller != null ? cls.cast(controller.get()) : null;
    }

    public static List<Intent> run() {
        List<Intent> delivered = new ArrayList<>();
        for (Intent intent; (intent = step()) != null; ) {
            delivered.add(intent);
        }
        return delivered;
    }

    public static Intent step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedService();
        // Bind intents are matched by identity, so an equal intent that really was started is
        // still delivered.
        while (intent != null && routes.bindIntents.remove(intent)) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent != null) {
            deliver(intent);
            // Lets work posted by this delivery run before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent;
    }

    public static List<Intent> advance(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The end time is fixed before anything runs, so tasks scheduled later than millis wait
        // for the next call.
        long end = SystemClock.uptimeMillis() + millis;
        List<Intent> delivered = run();
        // A zero time means nothing is scheduled, which ends the loop.
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; ) {
            // Clamped at zero because a task can already be due.
            looper.idleFor(Duration.ofMillis(Math.max(next - SystemClock.uptimeMillis(), 0)));
            delivered.addAll(run());
        }
        // Moves the clock the rest of the way, so exactly millis pass in all.
        looper.idleFor(Duration.ofMillis(Math.max(end - SystemClock.uptimeMillis(), 0)));
        delivered.addAll(run());
        return delivered;
    }

    public static void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService gets a new instance per intent, destroyed right after that
                // intent is handled.
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                // onHandleIntent is protected, so it is reached by reflection.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            }
            else {
                // Other services keep one instance, made here on their first intent if bind() did
                // not make one.
                Service service = get(cls) != null ? get(cls) : create(cls, intent);
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot deliver " + intent, e);
        }
    }

    private static <T extends Service> T create(Class<T> cls, Intent intent) {
        // A different application means a new test, so services and routes from the last one are
        // dropped.
        if (app() != application) {
            services.clear();
            application = app();
            routes = new Routes();
            try {
                // This replaces Robolectric's private binder table; if the field is renamed, every
                // bind fails here with an AssertionError.
                Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
                field.setAccessible(true);
                field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), routes);
            }
            catch (ReflectiveOperationException e) {
                throw new AssertionError("cannot route bindService", e);
            }
        }
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls, controller);
        return controller.get();
    }

    /**
     * Robolectric's table of binders by bind intent (filterEquals), extended to fall back on the
     * intent's component and to note which intents were bound.
     */
    private static final class Routes extends HashMap<Intent.FilterComparison, Object> {
        final Map<ComponentName, Object> byComponent = new HashMap<>();
        final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            // Every intent looked up here was passed to bindService, which is how step() knows to
            // skip it.
            bindIntents.add(intent);
            // containsKey lets a binder stored as null still count as found.
            Object route = containsKey(key) ? get(key) : byComponent.get(intent.getComponent());
            return route != null ? route : fallback;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
