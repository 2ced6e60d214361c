/*
 * Robolectric tests of the offline audio cache, run against a local HTTP server. A screen's
 * context action or a DOWNLOAD intent reaches AudioCacheService, which starts helper services. The
 * test pulls each started intent off the queue with next(), runs it through onHandleIntent itself,
 * then idles the main looper so results and broadcasts land. Every server URL comes from url(),
 * which records it so stop() can delete its cached file, since the cache directory outlives each
 * test. The screens' private fields are reached by reflection.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The offline cache: downloads, the saved index, deletes, cancels, and the screens' actions 11-19. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the cache service's intent actions and extras; DOWNLOAD and SAVE_CACHE are built
     * from ACTION.
     */
    private static final String ACTION = "com.rennonor.lagubarat.terbaruoffline.AudioCache.action.";
    private static final String EXTRA = "com.rennonor.lagubarat.terbaruoffline.extra.";
    /** The row that the context actions are tried on; the test points its track at the server. */
    private static final int TRACK = 2;
    /**
     * Its length, 100000, is what the progress maximum must equal, and assertDownloaded compares
     * cached files to it byte for byte.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every URL handed out by url(), so stop() can remove their cache files.
     */
    private final List<String> urls = new ArrayList<>();
    private HttpServer server;

    /** Serves SONG as audio/mpeg, an HTML page for *.html, and 404 under /missing. */
    @Before
    public void serveAndConnectOverWifi() throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Under /missing the same bytes are sent, but with status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // AsyncTasks (the delete, the screens' sync) run at once; their results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts on a connected Wi-Fi network; individual tests switch to mobile data
        // or no network later.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void stop() {
        server.stop(0);
        for (String url : urls) {
            // The file each URL maps to is looked up through AudioCacheMap.EMPTY, so no service
            // has to be alive at teardown.
            new File(AudioCacheMap.EMPTY.getItemPath(url)).delete();
        }
    }

    @Test
    public void downloadIntentToTheServiceFetchesTheFileIntoTheCache() throws IOException {
        // A bare service with no screen; downloadStraight plays Android's part in running its
        // downloader.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloadStraight(service, url("/song.mp3"));
        assertDownloaded(service, url("/song.mp3"));
    }

    @Test
    public void downloadActionFetchesTheTrackWithAProgressNotification() throws IOException {
        // Both screens go through the same steps; pointAtServer gives each its own URL through the
        // query string.
        for (AndromoActivity screen : new AndromoActivity[] {Host.launch(Audio599364.class), Host.launch(Audio599368.class)}) {
            String url = pointAtServer(screen);
            List<Notification> shown = new ArrayList<>();
            // Each PROGRESS broadcast takes a snapshot of the download notification, so
            // shown.get(0) is the notification as it stood at the first progress report.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification));
                }
            }, filter("com.rennonor.lagubarat.terbaruoffline.FileDownloader.broadcast.PROGRESS"));
            // Group 12 on TRACK is the download action.
            select(screen, 12);
            Host.deliver();
            AudioCacheService cache = field(screen, "audioCacheService");
            assertDownloaded(cache, url);
            // The notification's progress maximum must equal the body length the server announced,
            // 100000.
            assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    @Test
    public void aFreshOpenSyncsTheArrivingListWithTheCache() {
        // The entry at index TRACK of the screen's track file list, before any screen has replaced
        // it.
        String url = app.getResources().getStringArray(R.array.Audio599368_track_files)[TRACK];
        // Capacity 8, no drop listener. The entry is pinned and the map registered under
        // "audio_cache.dat", then its file is deleted, so opening the screen must unpin an entry
        // with nothing behind it.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setItemFlag(url, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        new File(cache.getItemPath(url)).delete();
        Host.launch(Audio599368.class);
        assertFalse(cache.getItem(url).pinned);
    }

    @Test
    public void comingBackOverMobileDataKeepsTheDownloadForTheNextReturnOnWifi() throws IOException {
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<Audio599368> controller = Robolectric.buildActivity(Audio599368.class).setup();
        Host.deliver();
        String url = pointAtServer(controller.get());
        select(controller.get(), 12);
        Host.deliver();
        // The first return is over mobile data and the second over Wi-Fi; only after the Wi-Fi
        // return must the download be complete.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Each pass stops the screen, switches the network while it is away, then brings it
            // back.
            controller.pause().stop();
            Host.deliver();
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, true));
            controller.restart().resume(); // performRestart starts it, as Android does
            Host.deliver();
        }
        assertDownloaded(field(controller.get(), "audioCacheService"), url);
    }

    @Test
    public void noDownloadNotificationStaysWhenNothingIsDownloading() {
        AndromoActivity screen = Host.launch(Audio599364.class);
        String url = pointAtServer(screen);
        AudioCacheService cache = field(screen, "audioCacheService");
        // The download action is chosen twice in a row, and once each has been delivered no
        // foreground notification may remain.
        select(screen, 12);
        Host.deliver();
        select(screen, 12);
        Host.deliver();
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // With no active network, a DOWNLOAD for another URL must not bring up the notification
        // either.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/other.mp3")));
        Host.deliver();
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void theSavedIndexSurvivesARestartOfTheService() {
        String url = url("/song.mp3");
        // The controller is kept so the first service can be destroyed before the second starts.
        ServiceController<AudioCacheService> started = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService first = started.get();
        first.setCurrentCache("audio_cache.dat");
        // The loader's started intent is taken off the queue and run by hand on this thread.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next());
        // Pinned and marked downloaded, so the saved index has an entry to carry over.
        first.setItemFlag(url, true);
        first.setItemStatus(url, CacheStatus.DOWNLOADED);
        // SAVE_CACHE makes the service start AudioCacheSaver, whose intent next() then returns.
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next());
        idle();
        started.destroy();
        // Clearing the registration forces the second service to read the index from disk rather
        // than reuse the map still in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentCache("audio_cache.dat");
        // Before its loader runs, the new service knows nothing of the URL.
        assertFalse(second.hasItem(url));
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next());
        idle();
        assertTrue(second.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, second.getItem(url).status);
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws IOException {
        AndromoActivity screen = Host.launch(Audio599364.class);
        String url = pointAtServer(screen);
        select(screen, 12);
        Host.deliver();
        AudioCacheService cache = field(screen, "audioCacheService");
        assertDownloaded(cache, url);
        // Group 19 is the delete action. Its AsyncTask runs at once under the executor set in
        // @Before, and its result arrives when the looper runs.
        select(screen, 19);
        Host.deliver();
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cancelActionStopsTheDownload() {
        AndromoActivity screen = Host.launch(Audio599368.class);
        String url = pointAtServer(screen);
        AudioCacheService cache = field(screen, "audioCacheService");
        select(screen, 12);
        // Group 13 cancels the download that group 12 has just queued, before any downloader has
        // run.
        select(screen, 13);
        // Android hands CANCEL to the downloader while the download waits on its worker thread.
        Intent download = next();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The CANCEL is handed over first, with start id 2, so the DOWNLOAD handled next finds it
        // and stops.
        downloader.onStartCommand(next(), 0, 2);
        downloader.onHandleIntent(download);
        Host.deliver();
        assertEquals(CacheStatus.CANCELLED, cache.getItem(url).status);
        // Neither the finished file nor its partial .tmp copy may remain.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemPath(url) + ".tmp").exists());
    }

    @Test
    public void downloadAndPlayActionPlaysTheCachedFileWhenDoneOrAtOnce() {
        AndromoActivity screen = Host.launch(Audio599364.class);
        String url = pointAtServer(screen);
        // Robolectric's MediaPlayer needs media info for each data source. Registering the cached
        // file's path as a 60000 ms track with no preparation delay lets the player start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY.getItemPath(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = field(screen, "audioService");
        for (int time = 0; time < 2; time++) {
            // The second time the track is already cached.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            // Group 11 is download and play.
            select(screen, 11);
            Host.deliver();
            assertEquals(url, player.getCurrentItem().uri);
            assertTrue(player.isPlaying());
            // Not streaming means playback comes from the cached file rather than the URL.
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void restartActionResetsTheStoredPosition() {
        AndromoActivity screen = Host.launch(Audio599368.class);
        String url = pointAtServer(screen);
        AudioCacheService cache = field(screen, "audioCacheService");
        // A stored position of 5000 ms that group 18 must reset to 0.
        cache.setItemProgress(url, 5000);
        select(screen, 18);
        assertEquals(0, cache.getItem(url).progress);
    }

    @Test
    public void anHtmlPageIsRefused() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The server answers *.html with an HTML page, which must end as ERROR with no file kept.
        downloadStraight(service, url("/song.html"));
        assertEquals(CacheStatus.ERROR, service.getItem(url("/song.html")).status);
        assertFalse(new File(service.getItemPath(url("/song.html"))).exists());
    }

    @Test
    public void aFailedDownloadBroadcastsErrorAndMarksTheEntry() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        List<Intent> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter("com.rennonor.lagubarat.terbaruoffline.AudioCache.broadcast.ERROR"));
        // A 404 must give exactly one ERROR broadcast, ERROR status and no leftover .tmp file.
        downloadStraight(service, url("/missing/song.mp3"));
        assertEquals(1, errors.size());
        assertEquals(CacheStatus.ERROR, service.getItem(url("/missing/song.mp3")).status);
        assertFalse(new File(service.getItemPath(url("/missing/song.mp3")) + ".tmp").exists());
    }

    @Test
    public void theMapKeepsItsCapacityByDroppingTheLeastRecentlyUsedEntryWithItsFile() throws IOException {
        List<String> dropped = new ArrayList<>();
        // Capacity 2; the listener records each dropped URL together with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> dropped.add(url + " " + success));
        // The cache directory may not exist yet in a fresh run, and createNewFile below needs it.
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[] {"/a", "/b"}) {
            map.setItemStatus(url(name), CacheStatus.DOWNLOADED);
            new File(map.getItemPath(url(name))).createNewFile();
        }
        // Reading /a makes it the most recently used, so adding /c must drop /b and delete its
        // file.
        map.getItem(url("/a"));
        map.setItemStatus(url("/c"), CacheStatus.QUEUED);
        assertEquals(List.of(url("/b") + " true"), dropped);
        assertFalse(new File(map.getItemPath(url("/b"))).exists());
        assertFalse(map.hasItem(url("/b")));
        assertTrue(map.hasItem(url("/a")) && map.hasItem(url("/c")));
        assertTrue(new File(map.getItemPath(url("/a"))).exists());
    }

    /** A uri on the test's server, to be cleaned out of the cache directory afterwards. */
    private String url(String path) {
        // localhost and the server's own port, so every URL reaches the test server.
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        urls.add(url);
        return url;
    }

    /** Points the screen's TRACK at the server, as the expandable list's remote file. */
    private String pointAtServer(AndromoActivity screen) {
        // The screen's class name in the query keeps the URL, and so its cache file, distinct for
        // each screen.
        String url = url("/remote_song.mp3?" + screen.getClass().getSimpleName());
        // Writes straight into the live playlist item, so the context actions on TRACK act on this
        // URL.
        playlist(screen).getItem(TRACK).uri = url;
        return url;
    }

    /** A DOWNLOAD intent straight to the service; its downloader runs as Android runs it. */
    private void downloadStraight(AudioCacheService service, String url) {
        // Start id 1. The service starts FileDownloader, whose intent next() takes and runs here
        // before the looper is idled for the results.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next());
        idle();
    }

    private void assertDownloaded(AudioCacheService cache, String url) throws IOException {
        File file = new File(cache.getItemPath(url));
        // The file must sit directly in the service's cache directory, hold exactly SONG, and its
        // entry must be DOWNLOADED and pinned.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.getItem(url).pinned);
    }

    /** The context menu action of the given group on TRACK. */
    private static void select(AndromoActivity screen, int group) {
        // The item id is TRACK, the row's position; the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(TRACK);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Runs whatever the action posted to the main looper.
        idle();
    }

    /** The app's broadcasts carry CATEGORY_DEFAULT, so a filter must name it. */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent next() {
        // Removes and returns the oldest intent passed to startService that has not yet been
        // taken, or null.
        return shadowOf(app).getNextStartedService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist playlist(AndromoActivity screen) {
        return field(screen, "playlist");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        // getDeclaredField finds only fields declared on the object's own class, not on its
        // superclasses.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Wrapping in AssertionError turns a missing or unreadable field into a test failure.
            throw new AssertionError(e);
        }
    }
}
