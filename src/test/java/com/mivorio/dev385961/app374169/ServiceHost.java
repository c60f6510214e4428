/*
 * Stands in for Android's service handling in Robolectric tests. get creates each plain service
 * once and keeps its controller in running, so later starts reach the same instance until stop
 * destroys it. bindable wires a service's onBind answer to an intent and remembers that intent.
 * deliver then drains the app's started-service queue, skipping those bind intents. It gives each
 * IntentService intent to a fresh instance and every other intent to onStartCommand, idling the
 * main looper after each so that work they trigger is delivered in the same call.
 */
package com.mivorio.dev385961.app374169;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for the tests what Android does for the app's services: binds them, and delivers each
 * intent that the app started to its service (a new IntentService for each, as it runs one at a
 * time and stops).
 */
final class ServiceHost {
    /**
     * Keyed by service class, and holds only services that were created and not yet stopped.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric lists bind requests among started services; Android does not start them. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    /** Each test runs as a new process of the app: the statics that the services share start empty. */
    ServiceHost() {
        // Clears these statics by field name. The host must be built before the activity, or one
        // test's caches, broadcast manager or playlist would reach the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        Audio44562_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // Only onCreate runs here; start intents reach the service later, through deliver.
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Ends the service, as stopService does. */
    void stop(Class<? extends Service> type) {
        // Removing the controller means the next get creates a new instance.
        running.remove(type).destroy();
    }

    /** Binds clients of the intent to the service, as onBind answers. */
    <T extends Service> T bindable(Class<T> type, Intent intent) {
        T service = get(type);
        // FilterComparison compares intents by filterEquals (action, data, type, component,
        // categories), so a later queued entry equal to this intent is known to be the bind.
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
        return service;
    }

    /** Delivers every started intent, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        // Idling first lets work posted before this call queue its service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            // The class comes from the intent's explicit component, so every started intent must
            // name one.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // The whole lifecycle runs in one chain: create, handleIntent running the work on
                // this thread, then destroy.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                get(type).onStartCommand(intent, 0, 1);
            }
            // Broadcasts and callbacks run after each intent may start more services, and the loop
            // picks those up before returning.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
