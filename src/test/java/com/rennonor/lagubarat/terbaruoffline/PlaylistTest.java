/*
 * Exercises Playlist, its builder and store, and AudioItem under Robolectric, each test building a
 * fresh list from the Audio599368 resource arrays through list68. The tests cover index moves in
 * each repeat mode, shuffling, a round trip through a file in the app's private storage, the
 * store's split between a missing and an unreadable file, the expandable check, builder
 * cancellation and passing one item through a Parcel. No list is shared between tests; only files
 * written into private storage outlive a test.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/** The rules the lists rest on: moves at the ends, shuffle, the saved form, expandability. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the starting list from four arrays read in step, so entry i of each describes track
     * i; the tests rely on index 3 being the last, and on track 3 being a live stream, 2 remote
     * and 1 an asset.
     */
    private Playlist list68() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio599368/playlist_1";
        return builder.withTracks(context, R.array.Audio599368_track_files, R.array.Audio599368_track_titles,
                R.array.Audio599368_track_descriptions, R.array.Audio599368_track_types).build();
    }

    @Test
    public void movesStopAtTheEndsUnlessRepeatingAll() {
        // With no repeat mode set, index 3 is the end, so both automatic and manual advance return
        // false and leave the index at 3.
        Playlist list = list68();
        list.setCurrentIndex(3);
        assertFalse(list.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertFalse(list.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(3, list.getCurrentIndex());
        // Going back from 0 likewise returns false and stays at 0.
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());

        // With ALL_TRACKS the ends join: previous from 0 wraps to 3, and an automatic advance from
        // 3 wraps to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.moveToPrevious());
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // Repeating one track keeps it when it ends, but a user's next moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheWrapStartsAtTheTop() {
        Playlist list = list68();
        // An untouched copy, used afterwards to show that shuffling only reorders the tracks.
        Playlist original = list68();
        list.setCurrentIndex(2);
        // The current item is held by reference because its index may change; areSame then checks
        // that the same track is still current after the shuffle.
        AudioItem current = list.getCurrentItem();
        list.shuffle();
        assertTrue(AudioItem.areSame(current, list.getCurrentItem()));

        // With shuffle on and all tracks repeating, an automatic advance from the last index 3
        // wraps to 0, the top of the shuffled order.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        assertTrue(list.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertEquals(4, list.getSize());
        // Size 4 and every original track found means the shuffle neither drops nor duplicates a
        // track.
        for (int i = 0; i < 4; i++) {
            assertTrue(list.indexOf(original.getItem(i)) >= 0);
        }
        assertTrue(list.isSameAs(original));
    }

    @Test
    public void savedListReadsBackTheSame() throws Exception {
        Playlist list = list68();
        list.setCurrentIndex(2);
        // Optional fields are set on one item so the round trip is seen to carry more than the
        // track arrays gave.
        list.getItem(0).album = "Quiet Tones";
        list.getItem(0).year = "2022";
        // A store made from a list writes it; a store made empty reads one back, header first and
        // then the list.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(list);
        store.writePlaylist(context, "test_playlist.json");

        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        // The header carries the timestamp, which must equal the one the writer recorded.
        reader.readHeader(context, "test_playlist.json");
        assertEquals(store.timestamp, reader.timestamp);
        Playlist read = reader.readPlaylist(context);
        // The read list must match on identity and tracks, keep the owner and current index 2, and
        // each of tracks 1 to 3 must keep its kind.
        assertTrue(read.isSameAs(list) && read.hasSameTracks(list));
        assertEquals(list.ownerName, read.ownerName);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("2022", read.getItem(0).year);
        assertTrue(read.getItem(3).type.isLiveStream());
        assertTrue(read.getItem(2).isRemote());
        assertTrue(read.getItem(1).isAsset());
    }

    @Test
    public void storeTellsAMissingFileFromAnUnreadableOne() throws Exception {
        try {
            new Playlist.PlaylistStore().readHeader(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // reported as NOT_FOUND by the managers
        }
        // A file that exists but does not hold a saved list must raise a plain IOException, not
        // FileNotFoundException; the first catch fails the test if the two are confused.
        OutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            store.readHeader(context, "bad_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            // reported as ERROR_LOADING by the managers
        }
        assertTrue(store.hasFailed());
    }

    @Test
    public void onlyAListWithRemoteTracksIsExpandable() {
        // The Audio599364 arrays must not be expandable, while the Audio599368 ones, whose track 2
        // is remote, must be.
        assertFalse(Playlist.isExpandable(context, R.array.Audio599364_track_types, R.array.Audio599364_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio599368_track_types, R.array.Audio599368_track_files));
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        // This builder is made from an id and a title alone, with no context.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.cancel();
        // Tracks added after cancel still leave the builder cancelled, and build returns null.
        builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"});
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void itemTravelsInAParcel() {
        AudioItem item = list68().getItem(3);
        item.artist = "Demo Duo";
        // The position is rewound to 0 so reading starts at what was written; the item class's
        // loader is passed so the parcelable can be recreated.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(read.isSameAs(item));
        assertEquals("Demo Duo", read.artist);
        assertEquals(item.description, read.description);
        parcel.recycle();
    }
}
