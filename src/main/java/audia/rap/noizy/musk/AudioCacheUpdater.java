/*
 * Marks one key as downloaded in a given cache file's map, even when AudioCacheService is not
 * working on that file. The worker prefers the registered map over the file, registers the result
 * and saves it with AudioCacheSaver.save. It then echoes the whole request back in the reply
 * broadcast.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map for
 * AUDIO_CACHE_FILENAME is taken from the registry, else read from its file, else started empty;
 * KEY is marked downloaded at PATH, and the map is registered and written to its file. The reply,
 * SAVED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is
 * started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "audia.rap.noizy.musk.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "audia.rap.noizy.musk.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification under this service's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SET_DOWNLOADED is the only action.
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result;
        try {
            // A registered map is used first, so newer in-memory state is not replaced by the
            // older file.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A missing file gives a new empty map, so the first download of a file still gets
                // recorded.
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.load(this, fileName)
                        : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Status is set last, so a listener of a registered map that is told DOWNLOADED finds
            // the path and flag already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Registered before saving, so later getCache calls return this same updated map.
            AudioCacheService.putCache(fileName, map);
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        // Copies every extra of the request, so the receiver gets back KEY, PATH and the autoplay
        // extras it sent.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
