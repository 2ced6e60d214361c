/*
 * Makes started services and bound services share one real instance per component under
 * Robolectric. deliver repeats a cycle: idle the loopers, retire services that stopped themselves,
 * then pull the next started intent and pass it to start. It ends when no intent is left or after
 * 50 rounds. start and endSelfStopped work on Robolectric's private service records, which are
 * reached through records, field, setField and call. The STARTED connection in a record's
 * connection set marks it as started, and started holds the last start id per component.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Android's part of running the app under Robolectric, and no more: bindService reaches the real
 * service classes (Robolectric's robolectric.bindRealServices), and each intent that the code
 * starts is handed to the real service class, to the bound instance where there is one. A started
 * service lives until it stops itself, and a start after that creates it anew.
 */
final class Host {
    /** The last start id of each started service of this test's process (NewProcess empties it). */
    static final Map<ComponentName, Integer> started = new HashMap<>();

    /** Holds a started service as Android does, until it stops itself. */
    private static final ServiceConnection STARTED = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private Host() {
    }

    /** Starts a screen as the launcher does, then delivers the services it starts. */
    static <T extends Activity> T launch(Class<T> screen) {
        // Set before the activity is built so that its bindService creates real service instances.
        System.setProperty("robolectric.bindRealServices", "true");
        T activity = Robolectric.buildActivity(screen).setup().get();
        deliver();
        return activity;
    }

    /** Runs the loopers and hands every started intent to its service, until all is quiet. */
    static void deliver() {
        // 50 rounds caps chains of services starting services, and any intent left after that is
        // not delivered.
        for (int round = 0; round < 50; round++) {
            idle();
            // Self-stops are retired before the next intent is taken, so a start that follows a
            // stopSelf gets a fresh instance.
            endSelfStopped();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Other loopers are idled only while their threads live. The main looper runs last, so
            // results posted back to it are handled.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the intent to the service's one instance, creating it if it has none. A started
     * service is held like a binding (STARTED), so that unbinding its last screen does not end it.
     */
    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Object record = records().get(component);
        if (record != null && binds(record, intent)) {
            return; // Robolectric lists a bindService intent among the started ones
        }
        if (record == null) {
            record = newRecord(component);
            records().put(component, record);
        }
        // The connections are a set, so a repeated start adds nothing, and the record counts as
        // started until STARTED is removed.
        connections(record).add(STARTED);
        // Start ids count up from 1 per component. Trace: the first start gets 1 and the second
        // gets 2, until a self-stop removes the entry.
        Integer startId = started.merge(component, 1, Integer::sum);
        ((Service) field(record, "service")).onStartCommand(intent, 0, startId);
    }

    /**
     * A service that stopped itself, by stopSelf() or by stopSelf(id) with its last start id, is no
     * longer started; with no screen bound to it, it is destroyed, and the next start creates it anew.
     */
    private static void endSelfStopped() {
        // Copied to an array because records can be removed inside the loop.
        for (Object record : records().values().toArray()) {
            Service service = (Service) field(record, "service");
            ComponentName component = (ComponentName) field(record, "component");
            ShadowService shadow = service == null ? null : shadowOf(service);
            if (shadow == null || !shadow.isStoppedBySelf()) {
                continue;
            }
            int stopId = shadow.getStopSelfId();
            // The shadow's flags are reset so the same stop is not handled again on the next
            // round.
            setField(shadow, "selfStopped", false);
            setField(shadow, "stopSelfId", 0);
            // Ids 0 and -1 are taken as a stop without an id. Trace: after starts 1 and 2,
            // stopSelf(1) is skipped because the last id is 2, while stopSelf(2) ends the start.
            if (stopId != 0 && stopId != -1 && !Integer.valueOf(stopId).equals(started.get(component))) {
                continue;
            }
            started.remove(component);
            connections(record).remove(STARTED);
            // While a screen is still bound, the record and its instance stay, and only the
            // started mark is dropped.
            if (connections(record).isEmpty()) {
                records().remove(component);
                call(record, "unbindAndDestroy");
            }
        }
    }

    /** Robolectric's records of the real services that it runs, by component. */
    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> records() {
        Object instrumentation = Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        // Path: the instrumentation's shadow, then its realBoundServices, then that object's
        // records map.
        return (Map<ComponentName, Object>) field(field(instrumentation, "realBoundServices"), "records");
    }

    /** A record with a created service, as Robolectric makes one for a first bind. */
    private static Object newRecord(ComponentName component) {
        try {
            Constructor<?> constructor = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
                    .getDeclaredConstructor(ComponentName.class);
            constructor.setAccessible(true);
            Object record = constructor.newInstance(component);
            // create runs the service's creation before its first onStartCommand.
            call(record, "create");
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<ServiceConnection> connections(Object record) {
        return (Set<ServiceConnection>) field(record, "connections");
    }

    private static void call(Object owner, String name) {
        try {
            Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean binds(Object record, Intent intent) {
        // Binders are keyed by the bind intent's FilterComparison, so a match means the intent
        // came from bindService.
        return ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(intent));
    }

    private static Object field(Object owner, String name) {
        return declared(owner, name, false, null);
    }

    private static void setField(Object owner, String name, Object value) {
        declared(owner, name, true, value);
    }

    private static Object declared(Object owner, String name, boolean set, Object value) {
        // Walks up the class chain so that an inherited field is found. When setting, the write
        // comes before the read, so the new value is returned.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (set) {
                    f.set(owner, value);
                }
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }
}
