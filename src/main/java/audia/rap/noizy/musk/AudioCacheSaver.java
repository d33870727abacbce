/*
 * Saves a registered cache map to its private file as a foreground IntentService and reports SAVED
 * or ERROR by local broadcast. The static save is also called by AudioCacheUpdater, and
 * buildNotification supplies the foreground notification for both services.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * private files directory on a worker, then replies SAVED, or ERROR when there is no such map or
 * the write fails. It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The action is this prefix plus SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "audia.rap.noizy.musk.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "audia.rap.noizy.musk.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification for a cache service in the foreground, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the private file fileName. Writes of the same map are serialized, so two
     * writers never interleave in one file.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // write also locks the map, so holding the lock from open to close means no setter changes
        // entries mid-file and two saves of one map do not overlap. openFileOutput truncates the
        // file, so each save replaces it whole.
        synchronized (map) {
            OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                map.write(out);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super.onStartCommand queues the intent for the worker, so the service is
        // in the foreground right after startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no registered map the file is not opened at all, so its previous content stays.
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // result stays ERROR
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
