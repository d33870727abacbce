/*
 * A mutable record of four public fields. copy exists so a map can hand out a snapshot of its
 * entry without sharing the object it keeps changing.
 */
package audia.rap.noizy.musk;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file. AudioCacheMap.getItem hands
 * out copies, so a CacheItem read by a caller does not change under it.
 */
public class CacheItem {

    /**
     * Download and playback states of an entry. The names are sent in the STATUS extra of
     * AudioCache STATUS_CHANGE broadcasts and stored in the cache files.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // true while the downloaded file counts as usable offline.
    public boolean downloaded;
    /**
     * Read and written through the CacheStatus names, so renaming a constant changes what
     * receivers and stored cache files see.
     */
    public CacheStatus status = CacheStatus.NONE;
    // The full path of the cached file, "" until a path is set.
    public String fileName = "";
    // The saved playback position of the track.
    public int progress;

    /**
     * A fresh entry with status NONE, no file and no position; returned for keys a map does not
     * hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; fileName can be shared because Strings do not change.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
