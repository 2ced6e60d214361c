/*
 * Base for track info lookups: subclasses supply doInBackground and may use the static readTags
 * and release around a MediaMetadataRetriever. AsyncTask delivers the result to onPostExecute on
 * the main thread, which forwards it to the listener.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup. It runs off the main thread and hands what it found to its listener; a
 * cancelled lookup hands over nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled lookup never reaches
        // the listener.
        listener.onMetadataReady(info);
    }

    /**
     * The artist, album and year tags of the retriever's data source.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the source lacks, so any of the three fields may be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more can be freed.
        }
    }
}
