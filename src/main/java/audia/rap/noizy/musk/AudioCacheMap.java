/*
 * Tracks each track's cache entry (path, downloaded flag, status, progress) in memory. The getters
 * return copies, and the setters create entries on demand. write and read give a binary stream
 * format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater use for the private cache
 * files. Maps read from a stream start with no listeners.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by key (the track's URI). It is used from the main thread, from the sync
 * tasks' workers and from the saver, so every access to the entries holds the map's lock. The
 * status listener is called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file of an entry has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map that stands for "no map yet". AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The directory downloads are stored in, shared by every map.
    private static String directory = "";

    /**
     * Set after construction, and read once per setStatus call.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Guarded by this map's lock; it is touched only inside synchronized code.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The maps take no Context, so the download directory is set once from the application: the
     * "audio" folder in its cache directory.
     */
    static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The same key always gives the same path: the key's hash, then its last path segment with
     * anything but letters, digits, '.', '-' and '_' replaced by '_'.
     */
    public String generatePath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name = name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(directory, name).getAbsolutePath();
    }

    // Returns the entry for key, creating it when there is none. The caller holds the lock.
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Every setter goes through here, so setting any field of an unknown key makes it
            // tracked, with the other fields at CacheItem's defaults.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file counts as downloaded.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so callers cannot change an entry without taking the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Each call takes its own copy, so calling getStatus and then getFilePath can see two
     * different states of the entry.
     */
    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * "" for an unknown key or an entry without a path.
     */
    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Creates the entry if needed. Only a status that differs from the entry's counts as a change
     * and is passed to the status listener.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // The field is updated even when the status is unchanged; only the notification
            // depends on the change.
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local so the null check and the call use the same listener. The call is
        // made after the lock is released, so the listener's work never runs while the map is
        // locked.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies other's entries into this map. other holds the newer state, so its entries replace
     * the ones here with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Snapshot under other's lock, then insert under this lock. The two locks are never held
        // together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Inserts the entries directly, so a merge never notifies the status listener.
            items.putAll(copies);
        }
    }

    /**
     * Writes the entries: their count, then key, downloaded flag, status name, path and position
     * of each.
     */
    public synchronized void write(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        // The count comes first so read knows how many records follow. The field order per record
        // must match read exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        // Flushed but not closed, so the caller keeps ownership of the stream.
        out.flush();
    }

    /**
     * Reads a map written by write. It has no listeners; the service sets them when it adopts the
     * map. An unknown status name throws IllegalArgumentException.
     */
    public static AudioCacheMap read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A stream that ends early makes DataInputStream throw EOFException, an IOException.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // Fills the entries directly, without the lock, because the map is not yet visible to
            // any other thread.
            map.items.put(key, item);
        }
        return map;
    }
}
