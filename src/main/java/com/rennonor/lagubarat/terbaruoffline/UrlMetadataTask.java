/*
 * Runs MediaMetadataRetriever on the given URL off the main thread and returns what readTags pulls
 * from it.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL; null when they cannot be read.
 */
public class UrlMetadataTask extends MetadataTask<String> {
    public UrlMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote source needs the variant with headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
