/*
 * One callback that carries an entry's key and its new CacheStatus.
 */
package com.rennonor.lagubarat.terbaruoffline;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;

/** Told by AudioCacheMap of each change of an entry's status. */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
