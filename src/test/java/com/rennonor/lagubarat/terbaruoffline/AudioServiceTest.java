/*
 * Drives AudioService through both list screens, and once on its own, with every media source
 * reported as a ten-second track. Host delivers each started intent to the real service. The tests
 * then read each screen's private audioService and playlist fields by reflection, to compare the
 * service's state with what the screen shows. Time moves only when idle advances the main looper,
 * so track ends, progress text and scheduled media errors fall at exact offsets. The playlist
 * load, which runs through a pending intent, and the cached-file path are checked at the end.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** Playback: AudioService behind both screens' controls, its end-of-track rules, errors and loads. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every track's duration in milliseconds. The screens show it as "0:10", it becomes the seek
     * bar's maximum, and endTrack advances by exactly this much.
     */
    private static final int LENGTH = 10000;
    /**
     * Prefix of AudioService's intent extras, joined with names such as TRACK_INDEX, PLAYLIST_ID
     * and PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.rennonor.lagubarat.terbaruoffline.extra.";

    @Before
    public void everyTrackLastsTenSeconds() {
        // Installed before each test so any data source gets a 10000 ms track with a preparation
        // delay of 0. The error test swaps in its own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() {
        tapPlays(Host.launch(Audio599364.class), R.array.Audio599364_track_titles);
        tapPlays(Host.launch(Audio599368.class), R.array.Audio599368_track_titles);
    }

    private static void tapPlays(Activity screen, int titles) {
        // Row 1 is tapped, so the expected title is index 1 of the screen's title array.
        list(screen).getChildAt(1).performClick();
        // The tap starts the service by intent, and deliver must hand it over before the service
        // field is read.
        Host.deliver();
        AudioService service = service(screen);
        assertTrue(service.isPlaying());
        assertEquals(screen.getResources().getStringArray(titles)[1], text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 3500 ms the screen must read "0:03", so the shown time drops the part-second.
        idle(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        // While it plays, its notification opens the screen that owns the list.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theControlsActOnTheService() {
        Audio599364 screen = Host.launch(Audio599364.class);
        String[] titles = screen.getResources().getStringArray(R.array.Audio599364_track_titles);
        list(screen).getChildAt(0).performClick();
        Host.deliver();
        AudioService service = service(screen);
        // 3000 ms of play before the pause sets the position that play must resume from.
        idle(3000);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        // Play goes on from where the pause left the track.
        assertTrue(service.isPlaying());
        // Only requires that the position did not fall back below the pause point.
        assertTrue(service.getPosition() >= 3000);
        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertTrue(service.isPlaying());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 5000 ms would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        Host.deliver();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(screen, R.id.time_current));
        // Stop is an options-menu item, not a view, so it is selected through a RoboMenuItem.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void withAnotherListPlayingPreviousAndNextMoveOnlyTheSelection() {
        Audio599364 playing = Host.launch(Audio599364.class);
        list(playing).getChildAt(0).performClick();
        Host.deliver();
        // The second screen binds the same service while the first screen's list is playing.
        Audio599368 other = Host.launch(Audio599368.class);
        Playlist own = playlist(other);
        // Index of the second screen's own list. Next, next, prev must move it by one net.
        int start = own.getCurrentIndex();
        click(other, R.id.next);
        click(other, R.id.next);
        click(other, R.id.prev);
        assertEquals(start + 1, own.getCurrentIndex());
        AudioService service = service(other);
        // The service keeps the first screen's Playlist instance at index 0, and the second
        // screen's title shows no_track.
        assertSame(playlist(playing), service.getPlaylist());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleTintToastAndAreRemembered() {
        Audio599368 screen = Host.launch(Audio599368.class);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any toggle, used to check that a second toggle restores it.
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);

        // A new instance of the same screen must read both modes back and show them.
        Audio599368 again = Host.launch(Audio599368.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(again).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(again).repeatMode);
        assertEquals(on, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The repeat icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(again, R.id.indicator_shuffle);
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shuffledRowsShowTheNewOrderAndATapPlaysTheTappedRow() {
        for (Activity screen : new Activity[] {Host.launch(Audio599364.class), Host.launch(Audio599368.class)}) {
            String first = playlist(screen).getItem(0).title;
            // A shuffle can leave item 0 in place, so shuffle is selected up to 50 times until the
            // first title changes.
            for (int i = 0; i < 50 && first.equals(playlist(screen).getItem(0).title); i++) {
                screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            }
            // 100 ms of looper time lets the posted list updates rebind the rows before row 0 is
            // read.
            idle(100);
            View row = list(screen).getChildAt(0);
            String shown = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            assertEquals(playlist(screen).getItem(0).title, shown);
            row.performClick();
            Host.deliver();
            assertEquals(shown, text(screen, R.id.track_title));
        }
    }

    @Test
    public void aListThatArrivesKeepsThePlayingTrackAndLeavingTheScreenKeepsTheMusic() {
        // Set by hand, as Host.launch sets it, because the controller is kept here to take the
        // screen through pause, stop and destroy later.
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<Audio599368> left = Robolectric.buildActivity(Audio599368.class).setup();
        Host.deliver();
        Audio599368 screen = left.get();
        list(screen).getChildAt(0).performClick();
        Host.deliver();
        AudioService service = service(screen);
        // After refresh, index 0 and row 0's visible indicator show that the arriving list kept
        // the playing track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.deliver();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list(screen).getChildAt(0).findViewById(R.id.row_indicator).getVisibility());

        // Destroying the screen unbinds it, but Host still holds the started service, so the
        // track's end moves playback on to index 1.
        left.pause().stop().destroy();
        Host.deliver();
        endTrack();
        assertPlaying(service, 1);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Opening the screen with the notification's intent must mark row 1 and let next move to
        // item 2.
        Audio599368 again = Robolectric.buildActivity(Audio599368.class, open).setup().get();
        Host.deliver();
        assertEquals(View.VISIBLE, list(again).getChildAt(1).findViewById(R.id.row_indicator).getVisibility());
        click(again, R.id.next);
        assertEquals(playlist(again).getItem(2).title, text(again, R.id.track_title));
    }

    @Test
    public void atATracksEndTheListMovesOnByItsRepeatAndShuffleModes() {
        // A service with no screen bound, so the playlist is set and play intents are sent
        // directly.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = new Playlist.PlaylistBuilder(service).withTracks(service, R.array.Audio599364_track_files,
                R.array.Audio599364_track_titles, R.array.Audio599364_track_descriptions,
                R.array.Audio599364_track_types).build();
        service.setPlaylist(list);
        // Trace: with repeat OFF, the end of track 1 plays 2. ONE_TRACK replays 2. ALL_TRACKS
        // wraps from the last index, 2, to 0.
        play(service, 1);
        endTrack();
        assertPlaying(service, 2);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        endTrack();
        assertPlaying(service, 2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        endTrack();
        assertPlaying(service, 0);
        // With shuffle switched on by field under ALL_TRACKS, the end of track 2 is still expected
        // to go to index 0.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(service, 2);
        endTrack();
        assertPlaying(service, 0);
        // With repeat OFF, the end of the last track stops the service and leaves the index at 2.
        list.repeatMode = Playlist.RepeatMode.OFF;
        play(service, 2);
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() {
        Audio599368 screen = Host.launch(Audio599368.class);
        AudioItem remote = playlist(screen).getItem(2);
        MediaInfo broken = new MediaInfo(LENGTH, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Only item 2's uri gets the broken info, and every other source keeps a good ten-second
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource(remote.uri)) ? broken : new MediaInfo(LENGTH, 0));
        list(screen).getChildAt(2).performClick();
        Host.deliver();
        // The error is scheduled 100 ms into playback, so 1000 ms of looper time passes it.
        idle(1000);
        assertTrue(service(screen).isStopped());
        assertEquals(screen.getString(R.string.unable_to_play_track, remote.title), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aDownloadsPlayIntentLoadsItsListThenPlaysTheCachedFile() throws Exception {
        Audio599364 screen = Host.launch(Audio599364.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.playlistId = "Audio599368/playlist_1";
        Playlist saved = builder.withTracks(screen, R.array.Audio599368_track_files,
                R.array.Audio599368_track_titles, R.array.Audio599368_track_descriptions,
                R.array.Audio599368_track_types).build();
        // The second screen's list is written to its file, so that the load intent can read it
        // back.
        new Playlist.PlaylistStore(saved).writePlaylist(screen, "Audio599368_playlist.json");
        String uri = saved.getItemUri(2);
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Item 2 is flagged as cached, and an empty file is created at the map's path for it.
        cache.setItemFlag(uri, true);
        File file = new File(cache.getItemPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Registered under "audio_cache.dat" for AudioCacheService to hand out. The finally block
        // unregisters it and deletes the file, so later tests find no cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            // As the screens build it; the cache service sends it when the download is done.
            Intent load = Audio599368_PlaylistManager.createLoadIntent(screen, "Audio599368_playlist.json");
            // The play intent carries the track index, the list's id and a pending intent for the
            // manager's load. The service must load the list, then play index 2 from the cached
            // file, not by streaming.
            screen.startService(new Intent("com.rennonor.lagubarat.terbaruoffline.audio.action.PLAY", null, screen,
                    AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                    .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE)));
            Host.deliver();
            AudioService service = service(screen);
            assertEquals(saved.id, service.getPlaylist().id);
            assertPlaying(service, 2);
            assertEquals(uri, service.getCurrentItem().uri);
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            file.delete();
        }
    }

    private static void play(AudioService service, int index) {
        // onStartCommand is called directly with start id 1, and idle(0) runs what is already due
        // without moving time.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void endTrack() {
        // One track length from the start of play reaches the completion of a track started at
        // offset 0.
        idle(LENGTH);
    }

    private static void assertPlaying(AudioService service, int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // The current item must be the playlist's own object at that index, not an equal copy.
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, running everything due in that span, including
        // the shadow player's completion and error callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.deliver();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AudioService service(Activity screen) {
        // Screens keep their service and list in private fields, so both are read by reflection.
        return (AudioService) field(screen, "audioService");
    }

    private static Playlist playlist(Activity screen) {
        return (Playlist) field(screen, "playlist");
    }

    private static Object field(Activity screen, String name) {
        try {
            // getDeclaredField searches only the screen's own class, so both fields must be
            // declared there.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
