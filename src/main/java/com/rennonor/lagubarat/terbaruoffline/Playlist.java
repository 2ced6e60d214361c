/*
 * Holds an ordered track list and a current index that advance and moveToPrevious move according
 * to the repeat and shuffle modes. PlaylistBuilder collects AudioItems from parallel string arrays
 * and hands a copy of them to a new Playlist on build; PlaylistStore turns a Playlist into a JSON
 * file and back. Both helpers carry a volatile state that another thread may set to cancelled, and
 * the working thread checks it between tracks. A store must run readHeader before readPlaylist,
 * because readPlaylist reads the JSON that readHeader parsed.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index that moves by the repeat and shuffle modes. Asset tracks
 * are files in the assets folder named by folder.
 */
public class Playlist {
    /**
     * OFF stops at either end, ONE_TRACK replays a track that ended on its own, and ALL_TRACKS
     * wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC follows the end of a track. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String ownerName;
    public String folder = "audio";
    public String options;
    public String flags;
    public String settings;
    public String extras;
    public ExpansionMode expansionMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is kept, not copied, and shuffle and advance reorder it
     * in place; the builder and the store each pass a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then gives null for an index out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** True if any track is not an asset or is a live stream: such a list is expanded and saved. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The two arrays are read in parallel by index, so types must be at least as long as
        // files. A type name that is not a TrackType constant throws IllegalArgumentException from
        // valueOf.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A file containing :// is taken as a remote address rather than an asset name.
            if (files[i].contains("://") || AudioItem.TrackType.valueOf(types[i]).isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, unlike indexOfUri, which compares uris; the first
            // match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is then -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True if other is the same list (same id), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** True if other is this very list object, as a screen's list is when the service holds it. */
    public boolean matches(Object other) {
        return other == this;
    }

    public boolean hasSameTracks(Playlist other) {
        // Order matters: the same tracks in a different order do not count as the same.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is then found again with List.indexOf, which compares by equals. With a
        // current index of -1 nothing is looked up, and the index stays -1.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. At the end only ALL_TRACKS goes on, from the first track (after a
     * new shuffle in SHUFFLE mode); ONE_TRACK keeps the track when it ended by itself.
     * @return false if there is no next track (the index stays).
     */
    public boolean advance(TrackAdvance advance) {
        // A MANUAL advance skips this, so a user's next moves on even in ONE_TRACK mode; an
        // invalid index also falls through to the steps below.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With three tracks at index 2 this test fails: OFF, or ONE_TRACK on a manual advance,
        // then returns false, and ALL_TRACKS sets index 0. From -1 on a non-empty list it moves to
        // 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // The empty check keeps ALL_TRACKS from setting index 0 on a list with no tracks.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(items);
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track; from the first one only ALL_TRACKS goes on, to the last track.
     * @return false if there is no previous track (the index stays).
     */
    public boolean moveToPrevious() {
        // From index -1 or 0, only ALL_TRACKS moves on, to size - 1; with three tracks that is 2.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        currentIndex = items.size() - 1;
        return true;
    }

    /**
     * Builds a playlist: from a context and the track resource arrays (withTracks), or as the
     * playlist manager's expander from an id and title (addTracks), which another thread may
     * cancel.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are added, DONE after build.
         * Once CANCELLED, build returns null and addTracks adds nothing.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String title;
        public String ownerName;
        public String options;
        public String flags;
        public String settings;
        public String extras;
        public ExpansionMode expansionMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * addTracks writes this list and build copies it, so a built playlist no longer changes
         * when more tracks are added.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile BuildState state = BuildState.PENDING;

        /** The context that builds the list is its owner. */
        public PlaylistBuilder(Context context) {
            // The context's class name goes into ownerName; playlistId and title stay null unless
            // set.
            ownerName = context.getClass().getName();
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The four arrays are parallel: entry i of each describes one track, and the length of
            // files sets the count.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per file; types are TrackType names. Stops when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the change happen under the lock, so a cancel from another thread
            // can't land between them and be overwritten by RUNNING.
            synchronized (this) {
                if (state == BuildState.PENDING) {
                    state = BuildState.RUNNING;
                }
            }
            // state is volatile and read before each track, so a cancel stops the loop at the next
            // track. After DONE or CANCELLED nothing is added, and a second call while RUNNING
            // appends.
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                // A types entry that names no TrackType throws IllegalArgumentException.
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i],
                        AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** @return the playlist, or null if cancelled. */
        public synchronized Playlist build() {
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.DONE;
            // The tracks are copied, so later addTracks calls and a shuffle of the playlist don't
            // affect each other.
            Playlist playlist = new Playlist(playlistId, title, new ArrayList<AudioItem>(tracks));
            playlist.ownerName = ownerName;
            playlist.options = options;
            playlist.flags = flags;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.expansionMode = expansionMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public synchronized void cancel() {
            // Takes the builder's lock, so it waits for a running build, or for the state check in
            // addTracks, to finish.
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private storage, stamped
     * with the time it was written. Another thread may cancel a read by setting state.
     */
    public static class PlaylistStore {
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Written by the reading thread and by any thread that cancels, hence volatile.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set only by the constructor; writePlaylist needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file that readHeader keeps for readPlaylist, so readPlaylist needs a
         * readHeader that succeeded first.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void moveTo(LoadState next) {
            // CANCELLED is sticky: no later step of a read overwrites it, so a cancel made during
            // readHeader still makes readPlaylist return null.
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; content
         * that is not a saved playlist leaves the store FAILED and throws IOException.
         */
        public void readHeader(Context context, String filename) throws IOException {
            moveTo(LoadState.READING);
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded as UTF-8, matching how writePlaylist encodes them.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here with JSONException, which the catch below
                // turns into IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // A missing file also lands here, so it too leaves the store FAILED before the
                // exception goes on.
                moveTo(LoadState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** @return the playlist read by readHeader, or null if cancelled meanwhile. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel stops the read within one track and
                    // the store stays CANCELLED.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required and throw JSONException when absent; the other
                    // fields fall back to null.
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.trackNumber = track.optString("trackNumber", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.ownerName = json.optString("ownerName", null);
                loaded.options = json.optString("options", null);
                loaded.flags = json.optString("flags", null);
                loaded.settings = json.optString("settings", null);
                loaded.extras = json.optString("extras", null);
                // writePlaylist leaves expansionMode out when it is null, because org.json's put
                // with a null value removes the key, so absence here means null.
                if (json.has("expansionMode")) {
                    loaded.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                }
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The index is restored as saved, without checking it against the track count.
                loaded.currentIndex = json.getInt("currentIndex");
                moveTo(LoadState.DONE);
                return loaded;
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void writePlaylist(Context context, String filename) throws IOException {
            // Set directly rather than through moveTo, so a write starts even on a store that was
            // cancelled.
            state = LoadState.WRITING;
            OutputStream out = null;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null fields are left out of the JSON, since put with null removes the key;
                    // the optString calls in readPlaylist turn them back into null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("album", item.album)
                            .put("artist", item.artist).put("trackNumber", item.trackNumber).put("year", item.year));
                }
                // The stamp is taken before writing, and readHeader later reads this same value
                // back from the file.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("ownerName", playlist.ownerName)
                        .put("options", playlist.options).put("flags", playlist.flags)
                        .put("settings", playlist.settings).put("extras", playlist.extras)
                        .put("expansionMode", playlist.expansionMode != null ? playlist.expansionMode.name() : null)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(saved.toString().getBytes("UTF-8"));
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
