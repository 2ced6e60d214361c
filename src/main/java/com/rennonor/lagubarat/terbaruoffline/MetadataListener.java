package com.rennonor.lagubarat.terbaruoffline;

/**
 * Receives the result of a track info lookup, on the main thread.
 */
public interface MetadataListener {
    /**
     * @param info what the lookup found, or null when it found nothing
     */
    void onMetadataReady(TrackInfo info);
}
