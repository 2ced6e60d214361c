/*
 * Foreground IntentService that records a finished download in a saved cache map. It prefers the
 * map already registered under AUDIO_CACHE_FILENAME, so the in-memory copy stays current.
 * Otherwise it reads the file, or starts an empty map when none exists. It then pins the KEY
 * entry, marks it DOWNLOADED and writes the whole map back.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and pinned in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's own content) and saves that file. Broadcasts SAVED, or ERROR,
 * with all the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show a notification at once.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.rennonor.lagubarat.terbaruoffline.extra.KEY");
        // Starts as SAVED; any IOException while reading or writing turns it to ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                // getFileStreamPath gives the path that openFileInput uses, so the check keeps a
                // cache not yet saved from ending in FileNotFoundException.
                map = getFileStreamPath(name).exists()
                        ? AudioCacheLoader.read(this, name)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // Pinned before the status is set, so a statusListener told of DOWNLOADED already sees
            // a pinned entry.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, name, map);
        }
        catch (final IOException e) {
            result = "ERROR";
        }
        final Intent localIntent = new Intent("com.rennonor.lagubarat.terbaruoffline.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets back everything it
        // sent.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
