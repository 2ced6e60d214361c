/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * opens an HTTP connection, checks the status and MIME type, streams the body to a temporary file
 * and then renames it into place. CANCEL intents are recorded in cancelTimes on the main thread
 * before they reach the queue, and the worker compares each request's TIMESTAMP with them while it
 * copies. Every outcome goes out as a local broadcast that carries the request's extras, so a
 * receiver can tell which request it concerns.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED (with all the extras of the request), CANCELLED and ERROR. The file is
 * written beside TO_PATH and renamed when complete, so TO_PATH only ever holds a whole download.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.rennonor.lagubarat.terbaruoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.rennonor.lagubarat.terbaruoffline.extra.";

    /** The time of the latest CANCEL per uri. A request made before it is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is noted here, on the main thread, because the requests wait in line behind the
        // running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP is stamped with the current time, so it stops every
            // request for that uri stamped at or before then, including the one running.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The partial file goes beside the target with a .tmp suffix: for a target of a.mp3 it is
        // a.mp3.tmp.
        final File tempFile = new File(toPath + ".tmp");
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". A missing header gives the empty string.
                final String mimeType = connection.getContentType() != null
                        ? connection.getContentType().split(";")[0].trim().toLowerCase() : "";
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    broadcast(intent, "ERROR", getString(R.string.download_refused, mimeType));
                    // Returning here still runs the finally block, which disconnects; no temporary
                    // file has been made yet.
                    return;
                }
                // getContentLength is -1 when the server sends no length, and that -1 goes out as
                // TOTAL_BYTES.
                final long totalBytes = connection.getContentLength();
                broadcast(intent, "DOWNLOADING", null);
                long progressBytes = 0;
                // Zero makes the first chunk always send a progress broadcast.
                long lastProgressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                    final byte[] buffer = new byte[16384];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // Breaking out leaves the partial file for the check after disconnect to
                        // delete.
                        if (isCancelled(intent)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // At most two progress broadcasts a second.
                        if (System.currentTimeMillis() - lastProgressTime >= 500) {
                            lastProgressTime = System.currentTimeMillis();
                            final Intent progress = new Intent(BROADCAST + "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                            broadcast(intent, progress);
                        }
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // Checked again after the copy, so a cancel that arrives after the last chunk but
            // before this point still discards the complete file.
            if (isCancelled(intent)) {
                tempFile.delete();
                broadcast(intent, "CANCELLED", null);
            }
            else if (tempFile.renameTo(new File(toPath))) {
                broadcast(intent, "DOWNLOADED", null);
            }
            else {
                // A failed rename is reported as an error through the catch below, which also
                // removes the temporary file.
                throw new IOException(toPath);
            }
        }
        catch (final IOException e) {
            tempFile.delete();
            broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri, e.toString()));
        }
    }

    /**
     * A request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1200, but not by one stamped
     * 900. A request without TIMESTAMP counts as 0, so any recorded cancel of its uri stops it.
     */
    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(final Intent request, final String name, final String errorMessage) {
        final Intent intent = new Intent(BROADCAST + name);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcast(request, intent);
    }

    /** Every broadcast carries the request's extras (uri, path, cache name, AUTOPLAY ones). */
    private void broadcast(final Intent request, final Intent intent) {
        // A filter matches only if it lists every category of the intent, so receivers must
        // register with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
