/*
 * IntentService that loads a saved cache map on its worker thread, one request at a time. It makes
 * the map available through AudioCacheService and reports the outcome by a local broadcast whose
 * action ends in the result word.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map, registers it under that name with
 * AudioCacheService and broadcasts LOADED; else FILE_NOT_FOUND or ERROR. Each broadcast carries
 * the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME");
        String result;
        try {
            // The map is registered only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(name, read(this, name));
            result = "LOADED";
        }
        catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (final IOException e) {
            result = "ERROR";
        }
        final Intent localIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.FILENAME", name);
        localIntent.putExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.rennonor.lagubarat.terbaruoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /** Reads a map written by AudioCacheSaver.write from the app's private file of that name. */
    static AudioCacheMap read(final Context context, final String name) throws IOException {
        // Default capacity and no removal listener. If a file holds more entries than the
        // capacity, the oldest are evicted and their files deleted without notice.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // try-with-resources closes the stream even when readFrom throws.
        try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
            map.readFrom(in);
        }
        return map;
    }
}
