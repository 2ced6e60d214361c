/*
 * In-memory index of cached downloads, held in an access-ordered LinkedHashMap so the eldest entry
 * is the least recently used. File paths are derived from the uri rather than stored, so the same
 * uri always maps to the same file. Getters return an empty item for unknown uris, while setters
 * create entries, so any setter may evict. writeTo and readFrom define the binary form that the
 * saver and loader keep on disk.
 */
package com.rennonor.lagubarat.terbaruoffline;

import com.rennonor.lagubarat.terbaruoffline.CacheItem.CacheStatus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per track uri, at most capacity of them. Past the capacity the
 * least recently used entry is dropped together with its file, and deleteListener is told. The
 * methods are synchronized because CacheSyncTask and the saver use the map off the main thread.
 */
public class AudioCacheMap {
    /** Holds nothing: an entry put into it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface RemovalListener {
        void onRemoved(String url, String filePath, boolean success);
    }

    /**
     * Set from outside after construction. Null means status changes are not reported.
     */
    StatusListener statusListener;
    RemovalListener deleteListener;
    private final String directory;
    /**
     * Access-ordered, so a get through getItem or obtain also marks an entry as used. containsKey
     * in hasItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final RemovalListener deleteListener) {
        this.deleteListener = deleteListener;
        // Android points java.io.tmpdir at the app's cache directory.
        directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
        // 16 and 0.75 are the usual initial size and load factor; true selects access order over
        // insertion order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with capacity 2, putting a third uri makes the
                // size 3 > 2, so the eldest entry is dropped and its file deleted.
                final boolean full = size() > capacity;
                if (full) {
                    final String path = getItemPath(eldest.getKey());
                    final File file = new File(path);
                    // A file that is already gone counts as a successful removal.
                    final boolean success = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onRemoved(eldest.getKey(), path, success);
                    }
                }
                return full;
            }
        };
    }

    public String getDirectory() {
        return directory;
    }

    /** The cached file of a uri: a name derived from the whole uri, in the cache directory. */
    public String getItemPath(final String id) {
        // nameUUIDFromBytes gives a name-based UUID from the uri's bytes in the platform charset.
        // The name is the same across runs and holds no characters of the uri.
        return new File(directory, UUID.nameUUIDFromBytes(id.getBytes()).toString()).getPath();
    }

    /** FileDownloader writes to this path and renames the file to the item path when done. */
    public String createTempPath(final String id) {
        return getItemPath(id) + ".tmp";
    }

    public synchronized boolean hasItem(final String id) {
        return items.containsKey(id);
    }

    /** Never null: a uri without an entry gets an empty item. */
    public synchronized CacheItem getItem(final String id) {
        final CacheItem item = items.get(id);
        // The empty item is not stored, so reading an unknown uri leaves the map and its order
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(final String id) {
        return getItem(id).status;
    }

    /** True when the entry's downloaded file is kept (pinned). */
    public synchronized boolean isCached(final String id) {
        return getItem(id).pinned;
    }

    public synchronized String getItemTempPath(final String id) {
        return getItem(id).tempPath;
    }

    // The setters create the entry when there is none.
    public synchronized void setTempPath(final String id, final String path) {
        obtain(id).tempPath = path;
    }

    public synchronized void setItemFlag(final String id, final boolean flag) {
        obtain(id).pinned = flag;
    }

    public synchronized void setProgress(final String id, final int progress) {
        obtain(id).progress = progress;
    }

    public synchronized void setItemStatus(final String id, final CacheStatus status) {
        final CacheItem item = obtain(id);
        // Only a real change is reported; setting the same status again is silent. The listener
        // runs while this map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(id, status);
            }
        }
    }

    /** flags: non-zero pins the entry. */
    public synchronized void updateItem(final String id, final int flags, final CacheStatus status) {
        // For example, flags 1 with DOWNLOADED pins the entry and then sets its status, which may
        // notify statusListener.
        setItemFlag(id, flags != 0);
        setItemStatus(id, status);
    }

    /** Takes in every entry of other; other's entry wins where both hold a uri. */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        // The other map is locked too, so its entries cannot change during the copy. putAll goes
        // through put, so merging past the capacity evicts the eldest entries and deletes their
        // files. Both maps then hold the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Caller holds the lock. A new entry goes in as most recently used and may push out the
     * eldest.
     */
    private CacheItem obtain(final String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    /** The saved form read by readFrom: the count, then each entry, least recently used first. */
    synchronized void writeTo(final DataOutput out) throws IOException {
        // Iterating the entry set does not change access order. The file therefore keeps
        // least-recent-first order, and readFrom rebuilds the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
    }

    synchronized void readFrom(final DataInput in) throws IOException {
        // Entries go through obtain: a uri already present is overwritten in place, and a new one
        // is appended, possibly evicting the eldest once the count passes the capacity.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = obtain(in.readUTF());
            item.status = CacheStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
        }
    }
}
