/*
 * Clears leftover static state when each test's application is created. Host's start ids are
 * emptied, and then each listed static field is set to null by reflection. The fields are the
 * broadcast manager's and AudioService's instances, the cache maps, the connectivity state and
 * both managers' current playlists.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app's process as each test starts it (robolectric.properties): like a new Android process,
 * it holds none of the static state that an earlier test's screens and services left behind.
 */
public class NewProcess extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Host.started.clear();
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioService.class, "instance");
        clear(AudioCacheService.class, "cacheMaps");
        clear(NetworkUtils.class, "connectivity");
        clear(Audio599364_PlaylistManager.class, "currentPlaylist");
        clear(Audio599368_PlaylistManager.class, "currentPlaylist");
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target sets the static field. A renamed or missing field throws, and so fails
            // the application's creation.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
