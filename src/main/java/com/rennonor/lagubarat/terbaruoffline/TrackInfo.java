/*
 * A plain holder whose public fields the metadata tasks fill directly; songTitle is
 * package-private and set by ShoutcastMetadataTask.parse.
 */
package com.rennonor.lagubarat.terbaruoffline;

/**
 * What a track info lookup found: a live stream's Shoutcast statistics, or a file's tags.
 */
public final class TrackInfo {
    /**
     * Holds the defaults of a new instance (zeros, null tags, "" title); since everyone shares it,
     * it must never be filled in.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** The stream's statistics; online is the stream status, non-zero while its source is up. */
    public int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    /** The file's tags, null where it has none. */
    public String artist, album, year;
    String songTitle = "";

    /**
     * The one instance that stands for nothing found; callers compare by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the stream's server reports, "" when it reports none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
