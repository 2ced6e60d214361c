/*
 * A background lookup fetches the page, reads at most MAX_PAGE_LENGTH characters of it, and hands
 * the text to the static parse, which can be called without a network. Every failure is reported
 * in two ways: the result is null, and onError gives the cause as a code.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from the 7.html page at the root of its Shoutcast server (for
 * "http://host:8000/;stream" that is "http://host:8000/7.html"). The page's body holds seven
 * comma-separated values: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title (which may itself hold commas). Gives null when it fails.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    /** A 7.html page is short; a server that sends more is not sending one. */
    private static final int MAX_PAGE_LENGTH = 8192;

    /**
     * A stream lookup's listener, which also hears why the lookup failed.
     */
    public interface Callback extends MetadataListener {
        /**
         * Called on the lookup's own thread with the stream address it was given, and code -1 when
         * the server cannot be reached or read, -2 when the lookup was cancelled, -3 when the page
         * holds no statistics.
         */
        void onError(String url, int code);
    }

    private final Callback callback;

    public ShoutcastMetadataTask(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        try {
            // Resolving the absolute path "/7.html" against the stream address keeps the scheme,
            // host and port and drops the address's own path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html")
                    .openConnection();
            // A Shoutcast server sends the stream itself, not the page, to clients it takes for
            // players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            char[] page = new char[MAX_PAGE_LENGTH];
            int length = 0;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // Fills the buffer until end of stream or until it is full. A longer page is cut
                // at 8192 characters, which usually loses its closing body tag, so it parses to
                // null.
                for (int n; length < page.length
                        && (n = reader.read(page, length, page.length - length)) != -1; ) {
                    length += n;
                }
            } finally {
                // disconnect sits in finally, so the connection is released even when reading
                // throws.
                connection.disconnect();
            }
            TrackInfo info = parse(new String(page, 0, length));
            if (info == null) {
                callback.onError(url, -3);
            }
            return info;
        } catch (IOException e) {
            // Any IOException ends here, including one that happens after the task was cancelled;
            // isCancelled picks -2 over -1.
            callback.onError(url, isCancelled() ? -2 : -1);
            return null;
        }
    }

    /**
     * The statistics in a 7.html page, or null when it holds none.
     */
    static TrackInfo parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        // The tags are searched for in a lower-cased copy so their case doesn't matter, and the
        // indices are then applied to the original text so the title keeps its case.
        int start = lower.indexOf("<body>");
        // The search for the end starts at the opening tag. When that tag is missing, start is -1,
        // which indexOf treats as 0, and the check below rejects the page anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 splits only at the first six commas, so "3,1,9,500,7,128,Artist, Song"
        // keeps "Artist, Song" whole as the title; fewer than six commas gives null.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            // Each number must parse after trimming spaces; one bad field rejects the whole page.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml decodes entities such as &amp; and strips markup from the title.
        info.songTitle = Html.fromHtml(values[6]).toString().trim();
        return info;
    }
}
