/*
 * Operations the screens call on the cache service. They choose the current cache file, start or
 * cancel downloads, and read or change an entry's path, pin flag, status and progress, all keyed
 * by track uri.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.PendingIntent;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;

/** What the screens call on the bound AudioCacheService. Ids are the tracks' uris. */
public interface AudioCacheApi {
    void setCurrentCache(String name);
    String getCacheDirectory();
    void mergeAndDelete(String filename);
    boolean download(String id, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean requestDownload(String id);
    void cancelDownload(String id);
    boolean deleteItem(String id);
    CacheItem getItem(String id);
    boolean hasItem(String id);
    boolean isCached(String id);
    void setItemFlag(String id, boolean flag);
    String getItemPath(String id);
    String getItemTempPath(String id);
    void setItemStatus(String id, CacheStatus status);
    void updateItem(String id, int flags, CacheStatus status);
    void setItemProgress(String id, int progress);
}
