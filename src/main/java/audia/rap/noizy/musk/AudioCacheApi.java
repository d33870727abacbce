/*
 * Declares the callback through which AudioCacheMap.setStatus reports status changes.
 */
package audia.rap.noizy.musk;

/**
 * What AudioCacheService offers to its listeners.
 */
public interface AudioCacheApi {

    /**
     * Told about every change of an entry's status in an AudioCacheMap.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
