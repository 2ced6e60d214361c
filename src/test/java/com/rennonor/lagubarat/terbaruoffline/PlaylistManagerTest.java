/*
 * Runs both playlist manager IntentServices against the app's private files, and records their
 * local broadcasts to judge each job. Manager pairs each service class with its action prefix,
 * file name, playlist id and resource arrays, so most tests loop over MANAGERS and check both the
 * same way. run builds one service instance, feeds it the jobs in order, destroys it and returns
 * the last broadcast. status and current read the state that a manager keeps. open launches the
 * expandable screen through Host, checks its row count and reports whether its list was loaded or
 * expanded.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Both playlist managers' jobs (LOAD, EXPAND, SAVE, CANCEL) and the expandable screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the managers' extras, joined with names such as FILENAME, STATUS or
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.rennonor.lagubarat.terbaruoffline.PlaylistManager.extra.";
    /**
     * One day in milliseconds. It is the max age the loads pass, so a stamp two days old is stale
     * against it.
     */
    private static final long DAY = 86400000L;

    /** One manager with the screen whose list it keeps. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final String file;
        final String id;
        /**
         * Kept in the order files, titles, descriptions and types, which list(m) and the EXPAND
         * extras both rely on.
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, String prefix, String screen, String id, int... arrays) {
            this.type = type;
            this.prefix = prefix;
            this.file = screen + "_playlist.json";
            this.id = id;
            this.arrays = arrays;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio599364_PlaylistManager.class, Audio599364_PlaylistManager.getActionPrefix(), "Audio599364",
                "Audio599364/playlist_0", R.array.Audio599364_track_files, R.array.Audio599364_track_titles,
                R.array.Audio599364_track_descriptions, R.array.Audio599364_track_types),
        new Manager(Audio599368_PlaylistManager.class, Audio599368_PlaylistManager.getActionPrefix(), "Audio599368",
                "Audio599368/playlist_1", R.array.Audio599368_track_files, R.array.Audio599368_track_titles,
                R.array.Audio599368_track_descriptions, R.array.Audio599368_track_types),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Each manager can send five broadcasts, all named from its own prefix, so both
                // managers are heard through one receiver.
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // An intent's categories must all appear in the filter for it to match, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        // Unregistered so that no later test's broadcasts reach this instance's list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    private static Intent intent(Manager m, String action) {
        return new Intent(m.prefix + "action." + action, null, RuntimeEnvironment.getApplication(), m.type);
    }

    private static Intent load(Manager m, long maxAge) {
        return intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m.file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the jobs on one manager instance (a CANCEL first goes through onStartCommand). */
    private Intent run(Manager m, Intent... jobs) {
        // The first job also serves as the creation intent, and create runs before any job.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type, jobs[0]).create();
        IntentService service = controller.get();
        for (Intent job : jobs) {
            // CANCEL goes to onStartCommand and the other jobs go straight to onHandleIntent, in
            // the given order, so a CANCEL placed first is seen before the load runs.
            if (job.getAction().endsWith("CANCEL")) {
                service.onStartCommand(job, 0, 1);
            } else if (service instanceof Audio599364_PlaylistManager) {
                ((Audio599364_PlaylistManager) service).onHandleIntent(job);
            } else {
                ((Audio599368_PlaylistManager) service).onHandleIntent(job);
            }
        }
        controller.destroy();
        // Idling the main looper delivers the queued local broadcasts before the last one is
        // taken. With none recorded, the get throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static PlaylistStatus status(Manager m) {
        ContextWrapper app = RuntimeEnvironment.getApplication();
        return m.type == Audio599364_PlaylistManager.class
                ? Audio599364_PlaylistManager.readStatus(app) : Audio599368_PlaylistManager.readStatus(app);
    }

    private static Playlist current(Manager m) {
        return m.type == Audio599364_PlaylistManager.class
                ? Audio599364_PlaylistManager.getCurrentPlaylist() : Audio599368_PlaylistManager.getCurrentPlaylist();
    }

    private Playlist list(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = m.id;
        return builder.withTracks(context, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build();
    }

    /** Saves the list, then moves its time stamp by the given offset from now. */
    private void save(Manager m, Playlist list, long offset) throws Exception {
        new Playlist.PlaylistStore(list).writePlaylist(context, m.file);
        // Trace: an offset of -1000 stamps a second ago, which is fresh against a day. -2*DAY is
        // stale, and +DAY puts the stamp in the future.
        stamp(context, m.file, System.currentTimeMillis() + offset);
    }

    private static void stamp(Context context, String file, long time) throws Exception {
        InputStream in = context.openFileInput(file);
        // available() is taken as the whole file size, so one read fills the buffer.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        // Only the timestamp key is replaced, and everything else is written back as it was read.
        JSONObject json = new JSONObject(new String(bytes, "UTF-8")).put("timestamp", time);
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadTakesAFreshFileAndReportsStaleOrMissingOnes() throws Exception {
        for (Manager m : MANAGERS) {
            // With no file yet, a load must report NOT_FOUND.
            Intent missing = run(m, load(m, DAY));
            assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            Playlist saved = list(m);
            save(m, saved, -1000L);
            Intent loaded = run(m, load(m, DAY));
            assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(m.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(current(m).isSameAs(saved) && current(m).hasSameTracks(saved));
            assertEquals(PlaylistStatus.FRESH, status(m));

            save(m, saved, -2 * DAY);
            Intent stale = run(m, load(m, DAY));
            assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void ageCheckSkipsAtZeroAndRejectsAFutureStamp() throws Exception {
        for (Manager m : MANAGERS) {
            // The load intent that the screens send. A file 30 days old must still load, so that
            // intent's age check is expected to be skipped.
            Intent stayingLoad = m.type == Audio599364_PlaylistManager.class
                    ? Audio599364_PlaylistManager.createLoadIntent(context, m.file)
                    : Audio599368_PlaylistManager.createLoadIntent(context, m.file);
            save(m, list(m), -30 * DAY);
            assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", run(m, stayingLoad).getAction());

            // A stamp a day in the future is reported STALE even though its age is not over the
            // limit.
            save(m, list(m), DAY);
            assertEquals("STALE", run(m, load(m, DAY)).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void unreadableFileEndsInErrorLoadingAndTheNextScreenExpands() throws Exception {
        for (Manager m : MANAGERS) {
            // Text that is not a playlist, so the load must fail and the status must become
            // ERROR_LOADING.
            OutputStream out = context.openFileOutput(m.file, Context.MODE_PRIVATE);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", run(m, load(m, DAY)).getAction());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
        // With that unreadable file still in place, the expandable screen must build its 4 rows by
        // expansion.
        assertEquals(MANAGERS[1].prefix + "broadcast.PLAYLIST_EXPANDED", open(4));
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        for (Manager m : MANAGERS) {
            save(m, list(m), 0L);
            // The CANCEL is handled before the LOAD, which must then end with an ERROR broadcast
            // and CANCELLED_LOADING.
            Intent error = run(m, intent(m, "CANCEL"), load(m, DAY));
            assertEquals(m.prefix + "broadcast.ERROR", error.getAction());
            assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
        }
    }

    @Test
    public void expandFillsTheCurrentListFromTheArraysThenSavesIt() throws Exception {
        for (Manager m : MANAGERS) {
            // The current list starts empty, carrying only the id, so EXPAND has a list to fill.
            setCurrent(m, new Playlist.PlaylistBuilder(m.id, null).build());
            run(m, intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3])
                    .putExtra(EXTRA + "FILENAME", m.file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // SAVE_AFTER_EXPANDING makes SAVED the last broadcast, right after EXPANDED.
            assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(broadcasts.size() - 1).getAction());
            assertTrue(current(m).isSameAs(list(m)) && current(m).hasSameTracks(list(m)));
            assertEquals(PlaylistStatus.SAVED, status(m));
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            // readHeader opens the file and must come before readPlaylist.
            store.readHeader(context, m.file);
            Playlist read = store.readPlaylist(context);
            assertTrue(read.isSameAs(list(m)) && read.hasSameTracks(list(m)));

            // Without a current list there is nothing to expand.
            setCurrent(m, null);
            // With no current list, EXPAND must end in ERROR_EXPANDING.
            Intent error = run(m, intent(m, "EXPAND"));
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        for (Manager m : MANAGERS) {
            setCurrent(m, list(m));
            Intent saved = run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m.file));
            assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
            assertTrue(new File(context.getFilesDir(), m.file).exists());
            // A SAVE without FILENAME must end in ERROR_SAVING.
            assertEquals("ERROR_SAVING", run(m, intent(m, "SAVE")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static void setCurrent(Manager m, Playlist list) {
        if (m.type == Audio599364_PlaylistManager.class) {
            Audio599364_PlaylistManager.setCurrentPlaylist(list);
        } else {
            Audio599368_PlaylistManager.setCurrentPlaylist(list);
        }
    }

    @Test
    public void expandableScreenExpandsSavesThenReloadsItsList() throws Exception {
        Manager m = MANAGERS[1];
        // The first start finds no file, so it expands the list and saves it.
        assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", open(4));
        assertTrue(new File(context.getFilesDir(), m.file).exists());
        // Under a day old, the next start loads the saved file.
        assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", open(4));
        // Aging the saved file past a day makes the next start expand again instead of loading.
        stamp(context, m.file, System.currentTimeMillis() - 2 * DAY);
        assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", open(4));
    }

    /** Starts Audio599368, lets its manager work, checks the list and stops the screen. */
    private String open(int tracks) {
        // Set before building, so the screen's binds reach the real services.
        System.setProperty("robolectric.bindRealServices", "true");
        broadcasts.clear();
        ActivityController<Audio599368> controller = Robolectric.buildActivity(Audio599368.class).setup();
        Host.deliver();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertEquals(tracks, list.getAdapter().getItemCount());
        String got = null;
        for (Intent b : broadcasts) {
            // Only the first LOADED or EXPANDED broadcast is reported. Any that come later are
            // ignored.
            if (got == null && b.getAction().matches(".*\\.(PLAYLIST_LOADED|PLAYLIST_EXPANDED)")) {
                got = b.getAction();
            }
        }
        // The screen is torn down and deliver runs, so unbinding and self-stops are handled before
        // the next open.
        controller.pause().stop().destroy();
        Host.deliver();
        return got;
    }
}
