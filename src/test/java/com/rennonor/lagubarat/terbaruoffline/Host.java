package com.rennonor.lagubarat.terbaruoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part of running the app under Robolectric, and no more: bindService reaches the real
 * service classes (Robolectric's robolectric.bindRealServices), and each intent that the code
 * starts is handed to the real service class, to the bound instance where there is one.
 */
final class Host {
    /** The started services of this test's process (NewProcess empties it). */
    static final Map<ComponentName, Service> started = new HashMap<>();

    private Host() {
    }

    /** Starts a screen as the launcher does, then delivers the services it starts. */
    static <T extends Activity> T launch(Class<T> screen) {
        System.setProperty("robolectric.bindRealServices", "true");
        T activity = Robolectric.buildActivity(screen).setup().get();
        deliver();
        return activity;
    }

    /** Runs the loopers and hands every started intent to its service, until all is quiet. */
    static void deliver() {
        for (int round = 0; round < 50; round++) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Object record = record(component);
        if (record != null && binds(record, intent)) {
            return; // Robolectric lists a bindService intent among the started ones
        }
        Service service = record == null ? null : (Service) field(record, "service");
        if (service == null) {
            service = started.get(component);
        }
        if (service == null) {
            try {
                Class<? extends Service> type =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.put(component, service);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Robolectric's record of the real service that it bound for this component, if any. */
    private static Object record(ComponentName component) {
        Object instrumentation = Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        return ((Map<?, ?>) field(field(instrumentation, "realBoundServices"), "records")).get(component);
    }

    private static boolean binds(Object record, Intent intent) {
        return ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(intent));
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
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
