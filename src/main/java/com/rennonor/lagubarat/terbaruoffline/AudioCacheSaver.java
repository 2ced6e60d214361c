/*
 * IntentService that saves the map registered under the FILENAME extra to app-private storage, on
 * its worker thread. It first goes to the foreground with a plain notification on the audio_cache
 * channel, then writes the map in AudioCacheMap's binary form. Last, it reports SAVED or ERROR by
 * a local broadcast that carries the file name back.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name and broadcasts SAVED,
 * or ERROR, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show a notification at once.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
        // Starts as ERROR, so a name with no registered map and a failed write both report ERROR.
        String result = "ERROR";
        try {
            final AudioCacheMap map = AudioCacheService.getCacheMap(name);
            // With no map registered nothing is written, and the file on disk stays as it was.
            if (map != null) {
                write(this, name, map);
                result = "SAVED";
            }
        }
        catch (final IOException ignored) {
        }
        final Intent localIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /** Writes the map to the app's private file of the given name, in AudioCacheMap's form. */
    static void write(final Context context, final String name, final AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates an existing file, so each save replaces the whole stored map.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            map.writeTo(out);
        }
    }
}
