/*
 * Holds the changeable state of one cached track: its status, whether it is pinned, its playback
 * position and a temporary path. All are public fields that callers read and set directly.
 */
package com.rennonor.lagubarat.terbaruoffline;

/**
 * One entry of the offline cache, kept by AudioCacheMap under its track's uri. The cached file's
 * path is not stored here: AudioCacheMap.getItemPath derives it from the uri.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The stored playback position. */
    public int progress;
    /**
     * Starts empty rather than null.
     */
    public String tempPath = "";

    /** A new item with no status, for callers that must not get null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
