/*
 * Runs as a queued IntentService, one request at a time, and loads a cache map from its file. The
 * answer goes back as a local broadcast whose action is the prefix plus the result word. The map
 * is published through AudioCacheService.putCache before that broadcast, so the service's shared
 * registry is what ties the reply to the loaded data.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files directory on a worker and registers
 * the map with AudioCacheService.putCache before it replies LOADED. A missing file replies
 * FILE_NOT_FOUND and an unreadable one ERROR. Every reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The action is this prefix plus LOADED, FILE_NOT_FOUND or ERROR.
     */
    private static final String BROADCAST_PREFIX = "audia.rap.noizy.musk.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "audia.rap.noizy.musk.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "audia.rap.noizy.musk.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private file fileName as written by AudioCacheSaver.save.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The stream is closed in finally, so a failed read does not leave the file open.
        InputStream in = new BufferedInputStream(context.openFileInput(fileName));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Checked up front so a missing file is told apart from an unreadable one; opening a
        // missing file would throw an IOException and end up as ERROR.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered before the broadcast, so a receiver of LOADED can already fetch the
                // map with AudioCacheService.getCache.
                AudioCacheService.putCache(fileName, load(this, fileName));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a status name that is no CacheStatus.
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only echoed, defaulting to false; acting on it is left to the receiver.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
