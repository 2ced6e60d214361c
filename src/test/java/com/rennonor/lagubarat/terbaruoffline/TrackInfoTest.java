/*
 * Drives the real screens' track context menu with AsyncTask work held in a paused executor, so
 * each test decides when a lookup runs. Live-stream rows get their address pointed at a local
 * HttpServer that serves 7.html and counts every hit; file rows get tags planted in Robolectric's
 * metadata retriever shadow. trackInfo chains the steps: ask selects the menu item and idles,
 * showing the progress dialog; runAll runs the queued lookup; a second idle delivers the result,
 * and the info dialog is taken as the latest dialog. The playlist is read by reflection, and the
 * first row of a wanted kind is found by a predicate.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Track context menu, "track info": the progress dialog, the lookup, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Queues every lookup until runAll is called, so a test can cancel or inspect between asking
     * and the lookup.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();
    /**
     * Counts hits on 7.html across the whole test, proving that a cancelled or failed lookup did
     * not reach the network again.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void runLookupsWhenAsked() {
        // Installed before any screen launches, so every AsyncTask the screens start lands in the
        // paused queue.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        lookups.shutdownNow();
        // Clears the descriptor transform set in the file test, so it cannot change how later
        // tests resolve data sources.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsItsServersStatsUntilTheServerStops() throws Exception {
        Audio599368 screen = Host.launch(Audio599368.class);
        int index = indexOf(screen, t -> t.type.isLiveStream());
        AudioItem stream = playlist(screen).getItem(index);
        // The fields are read as current 3, status 1, peak 5, max 32, unique 4, bitrate 128, then
        // the song; the song keeps its comma, and &amp; comes out as &.
        stream.uri = serve("<html><body>3,1,5,32,4,128,Song, with comma &amp; more</body></html>");

        Dialog info = trackInfo(screen, index);
        // The title section is the stream title, a blank line, then the song.
        assertEquals(stream.title + sep() + sep() + "Song, with comma & more", text(info, R.id.title_text));
        // Status 1 shows as online; current (3) and unique (4) share one line.
        assertEquals(screen.getString(R.string.metadata_status_online) + sep()
                + screen.getString(R.string.metadata_current_listeners, 3, 4) + sep()
                + screen.getString(R.string.metadata_peak_listeners, 5) + sep()
                + screen.getString(R.string.metadata_max_listeners, 32) + sep()
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

        // With the server gone, the lookup fails and the dialog falls back to the title and
        // description, hiding the stats section.
        server.stop(0);
        server = null;
        info = trackInfo(screen, index);
        assertEquals(stream.title, text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(nullIfEmpty(stream.description), text(info, R.id.description_text));

        // The address that failed is not asked again: no lookup starts.
        ask(screen, index);
        assertFalse(lookups.hasQueuedTasks());
        // The info dialog opens at once, without the progress step, and still shows the title.
        assertEquals(stream.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void malformedPageShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        Audio599368 screen = Host.launch(Audio599368.class);
        int index = indexOf(screen, t -> t.type.isLiveStream());
        AudioItem stream = playlist(screen).getItem(index);
        // "many" is not a number, so the page is rejected as a whole.
        stream.uri = serve("<html><body>3,1,many,32,4,128,Song</body></html>");

        Dialog info = trackInfo(screen, index);
        assertEquals(stream.title, text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        trackInfo(screen, index);
        // The second trackInfo made no request, so the rejected address is remembered.
        assertEquals(1, pageRequests.get());

        // parse needs the body tags and a seventh field: plain text and a body with only six
        // fields both give null.
        assertNull(ShoutcastMetadataTask.parse("3,1,5,32,4,128,Song"));
        assertNull(ShoutcastMetadataTask.parse("<body>3,1,5,32,4,128</body>"));
    }

    @Test
    public void filesShowArtistAlbumAndYearFromTheirTags() throws Exception {
        // An asset, read through its file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag(DataSource.toDataSource("asset"), "Asset Artist", "Asset Album", "2001");
        Audio599364 first = Host.launch(Audio599364.class);
        int index = indexOf(first, AudioItem::isAsset);
        Dialog info = trackInfo(first, index);
        assertEquals(playlist(first).getItem(index).title, text(info, R.id.title_text));
        assertEquals("Asset Artist", text(info, R.id.artist_text));
        assertEquals("Asset Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));

        // A remote file, read from its address.
        Audio599368 second = Host.launch(Audio599368.class);
        // A URL row that is not a live stream is read as a file, with its tags keyed by its own
        // address.
        index = indexOf(second, t -> t.isUrl() && !t.type.isLiveStream());
        AudioItem remote = playlist(second).getItem(index);
        tag(DataSource.toDataSource(remote.uri), "Remote Artist", "Remote Album", "1999");
        info = trackInfo(second, index);
        assertEquals(remote.title, text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        Audio599368 screen = Host.launch(Audio599368.class);
        int index = indexOf(screen, t -> t.type.isLiveStream());
        playlist(screen).getItem(index).uri = serve("<html><body>3,1,5,32,4,128,Song</body></html>");

        // Without runAll, the lookup stays queued and the progress dialog is the latest dialog.
        ask(screen, index);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The cancel comes before the queued task runs; the empty request count afterwards shows
        // the lookup stopped before it fetched the page.
        progress.cancel();
        Host.idle();
        lookups.runAll();
        Host.idle();
        assertEquals(0, pageRequests.get());
        // No info dialog followed, since the latest dialog is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void progressDialogWithoutATrackClosesAndSaysSo() {
        Audio599364 screen = Host.launch(Audio599364.class);
        // Dialog 3 is opened directly, without a track chosen from the menu, so there is nothing
        // to look up.
        screen.showDialog(3);
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Serves a 7.html page on a free port; gives a stream address on that server. */
    private String serve(String page) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] bytes = page.getBytes(UTF_8);
            // The exact byte length is sent, so the reader sees a complete, fixed-length body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The address is shaped like a stream URL; the lookup must derive the 7.html page from its
        // host and port, or pageRequests stays 0.
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Long press on the row, "track info"; then the lookup runs and the info dialog shows. */
    private Dialog trackInfo(Activity screen, int index) {
        ask(screen, index);
        // The lookup's result reaches the screen through the main looper, so the idle after runAll
        // is what opens the info dialog.
        lookups.runAll();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void ask(Activity screen, int index) {
        // Builds the item the screen's handler receives: the row index as its id and group 6.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Host.idle();
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The section's text, or null while the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section gives null, so tests check that a section is hidden with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String nullIfEmpty(String s) {
        // A null or empty description both mean the description section is hidden.
        return s == null || s.isEmpty() ? null : s;
    }

    private static String sep() {
        // The dialog joins lines with the platform separator, so the expected strings are built
        // the same way.
        return System.getProperty("line.separator");
    }

    private static int indexOf(Activity screen, Predicate<AudioItem> kind) throws Exception {
        Playlist playlist = playlist(screen);
        for (int i = 0; i < playlist.getSize(); i++) {
            if (kind.test(playlist.getItem(i))) {
                return i;
            }
        }
        // Fails the test outright when the screen's playlist has no row of that kind.
        throw new AssertionError("no such track in " + screen.getClass().getSimpleName());
    }

    private static Playlist playlist(Activity screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, so the field must be declared
        // there and not inherited.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        assertNotNull(playlist);
        return playlist;
    }
}
