/*
 * Keeps a map of cached audio items for one named cache file at a time, starts downloads into it,
 * and coordinates separate loader, saver, updater and downloader services that reply through local
 * broadcasts. A static registry maps cache file names to maps, so a map can be registered under a
 * name before a service that is given only that name is started. A download goes from
 * startDownload to the FileDownloader service. Its replies reach FileDownloaderReceiver, which
 * updates item statuses, counts finished downloads and, when none remain, saves the map and leaves
 * the foreground. Every status change passes through statusRelay, which stamps lastChangeTime. The
 * saver reply sets lastSaveTime, and isModified compares the two stamps. onCreate must run first,
 * because it sets the broadcast manager that every other path uses.
 */
package audia.rap.noizy.musk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder built around this instance and call the AudioCacheApi methods
 * directly. Started clients send action intents that onStartCommand dispatches. Both paths and the
 * inner receivers read and write the same fields. LocalBroadcastManager delivers its broadcasts to
 * the receivers on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Holds the keys of downloads that were started here or reported as running. It is created
     * lazily by addPending and set back to null each time a removal empties it, so every reader
     * must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Rises by one for each download that startDownload starts. It falls by one on a counted
     * DOWNLOADED, CANCELLED or ERROR reply from the downloader, or on a pending key's reply from
     * the updater. It is clamped at zero, and reaching zero triggers saveIfModified and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so each progress update changes the same foreground notification
     * instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to every map this service adopts. It turns the result of a map-side deletion into
     * either a DELETED broadcast or an ERROR broadcast that carries a formatted message.
     */
    private AudioCacheMap.DeleteListener
            deleteListener =
          new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    
    /**
     * The map for currentFile. switchCache and mergeAfterLoading replace it, and onDestroy sets it
     * to null, which is why the public API methods fall back to empty answers when it is null. The
     * field initializer runs before onCreate, which then attaches statusRelay.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Static, so it outlives any single service instance. It is keyed by cache file name and
     * created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Names that are null or empty are ignored, and a null map removes the entry. For example,
     * putCache("a", m) registers m, and a later putCache("a", null) drops it.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }
    
    public AudioCacheService() {}

    private String currentFile = "";
    private String pendingFile = "";

    /**
     * An empty name is ignored, and the same name as currentFile is a no-op. While currentFile is
     * still empty, as it is at start, switchCache merges the entries gathered so far into the new
     * file's map. Otherwise the old map is registered and saved under the old name first, and the
     * switch is made without merging. If cache is null, the method goes straight to a switch
     * without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Adopts the registered map for fileName. If there is none, it registers a fresh empty one (with
     * merging on, the current one, so its entries are kept) and starts loading the file. The
     * loader's LOADED reply calls back here with merging on.
     */
    private void switchCache(String fileName, boolean mergeFromOldCache) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // When not merging, the method builds a fresh map, so the old file's map, still
            // registered under its own name, is not changed by the new file's entries.
            if (!mergeFromOldCache || cache == null) cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusRelay;
            putCache(fileName, cache);
            // The map is registered before the load starts, so getCache finds it by name while the
            // load is still running.
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusRelay;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (mergeFromOldCache && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * The name of the save now in flight. While it is set, startSave ignores further requests for
     * the same name until a SAVED, CANCELLED or ERROR reply for it clears the field.
     */
    private String savingFile;
    /**
     * Stamped by statusRelay on each status change and after each load or merge. It is compared
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;


    /**
     * Both stamps start at zero, so a fresh service counts as unmodified until the first status
     * change or load.
     */
    private boolean isModified() { return lastChangeTime > lastSaveTime; }


    /**
     * Saves the current map under currentFile. It runs when the last active download ends and when
     * the service is destroyed.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later. setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, even when fileName names another file. setCurrentFile relies
     * on this, since it calls this method with the old name before the map is switched.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Records a true flag under "notfound_" plus the file name in the private preferences
     * "AudioCacheService". mergeAndDelete reads the same key to skip that name later. It is static
     * and takes the Context as an argument.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, because the saver's intent
     * carries only the name. saveStartTime is recorded at start so the SAVED reply can mark
     * exactly what was written. ContextCompat.startForegroundService uses startForegroundService
     * on Android O and later, and startService on older versions.
     */
    private void startSave(String fileName, AudioCacheMap fromCache) {
        if (fileName != null && fileName.length() > 0 && fromCache != null) {
            if (!fileName.equals(savingFile)) {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, fromCache);
                save.putExtra("audia.rap.noizy.musk.extra.FILENAME", fileName);
                savingFile = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * The name of the load now in flight. A repeat request for the same name is dropped until a
     * loader reply clears this field.
     */
    private String loadingFile;

    /**
     * Besides starting the loader, clears pendingFile when it names the same file, so that file is
     * not loaded twice.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("audia.rap.noizy.musk.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(load);
                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this same service instance.
        return new ServiceBinder<>(this);
    }


    /**
     * Because the collection is a set, adding a key that is already pending changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A plain request, with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }


    /**
     * Returns true when the key is already pending, when its cached file still exists, or when a
     * download was started. It returns false when there is no map, the key is empty, or the device
     * is offline. The notification is built before these checks, but only the download path uses
     * it.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && key != null && key.length() > 0) {

            // A cached entry counts only if its file is still on disk. If the map says cached but
            // the file was removed, the code falls through and downloads again to a new path.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
                    intent.putExtra("audia.rap.noizy.musk.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When offline, the method returns false without sending any broadcast, and the status
            // stays unchanged.
            if (ConnectivityChecker.isOnline()) {
                // The count goes up before the service enters the foreground. Each increment is
                // matched by a decrement in one of the receivers.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // Each download gets a path from generatePath, and the directory is created first
                // so the downloader can write there.
                cache.setPath(key, cache.generatePath(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
                intent.putExtra("audia.rap.noizy.musk.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("audia.rap.noizy.musk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each
                // downloader broadcast with currentFile. This tells it whether a reply belongs to
                // the map that is current.
                intent.putExtra("audia.rap.noizy.musk.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("audia.rap.noizy.musk.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("audia.rap.noizy.musk.extra.OVERWRITE", overwrite);

                // The string ArrayList extra needs a list, even for a single entry.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("audia.rap.noizy.musk.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // The key is marked pending only after the start succeeds, so a repeated request
                // returns true early instead of starting a second download.
                addPending(key);
                return true;
            }
        }
        return false;
    }


    /**
     * Like every broadcast here, this one adds CATEGORY_DEFAULT and goes through the process-local
     * manager, so only receivers inside this app see it.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
        intent.putExtra("audia.rap.noizy.musk.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.ERROR_MESSAGE", msg);
        intent.putExtra("audia.rap.noizy.musk.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries an empty FILE and no message. It is used when a failure has no specific key or text
     * to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
        intent.putExtra("audia.rap.noizy.musk.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("audia.rap.noizy.musk.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call before any download, because the set may be null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Every status change from an attached map comes here. It stamps lastChangeTime, which makes
     * isModified true, and rebroadcasts the status by its enum name. It then forwards the change
     * to externalListener if one is set.
     */
    private AudioCacheApi.StatusListener statusRelay = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("audia.rap.noizy.musk.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("audia.rap.noizy.musk.extra.STATUS", status.name());
            intent.putExtra("audia.rap.noizy.musk.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener externalListener;

    /**
     * Set in onCreate. Every broadcast and every receiver registration in this service goes
     * through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The steps run in a fixed order. The helpers are initialised first, then the broadcast
     * manager is obtained, then the notification channel is created before any startForeground can
     * use it. The map and its relay come next, and each receiver is registered last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The maps and the connectivity checks take no Context; they get the application's here.
        AudioCacheMap.init(this);
        ConnectivityChecker.init(this);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one before statusRelay is
        // attached, so the relay never goes onto the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusRelay;


        // Each receiver is registered only once. The null check keeps repeat setup from
        // registering a second copy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("audia.rap.noizy.musk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("audia.rap.noizy.musk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("audia.rap.noizy.musk.FileDownloader.broadcast.PROGRESS");
            filter.addAction("audia.rap.noizy.musk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("audia.rap.noizy.musk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("audia.rap.noizy.musk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight save name is reset when its receiver is registered, and again when
                // it is unregistered in onDestroy.
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("audia.rap.noizy.musk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("audia.rap.noizy.musk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The in-flight load name is reset in the same way when the loader receiver is
                // registered.
                this.loadingFile = "";
            }
        }

        // Receives the updater's replies for downloads that were recorded into a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("audia.rap.noizy.musk.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("audia.rap.noizy.musk.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("audia.rap.noizy.musk.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and both time stamps still zero, nothing is saved. Without
            // that flag, the save always starts, unless the same name is already saving.
            if (!saveOnlyIfChanged || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("audia.rap.noizy.musk.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals("audia.rap.noizy.musk.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("audia.rap.noizy.musk.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("audia.rap.noizy.musk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("audia.rap.noizy.musk.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("audia.rap.noizy.musk.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
            deleteCachedFile(key);

        }
        return START_NOT_STICKY;
    }


    /**
     * Returns true whenever the device is online and the key is cached, even if the path is empty
     * and nothing is deleted. A file that exists is removed asynchronously, and the outcome is
     * broadcast later. A file that is already missing is just marked not downloaded and READY,
     * with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isOnline() && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {

                    if (new File(path).exists()) {

                        // This listener is local to the call, so the deleteListener field is not
                        // used for these deletions.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                })
                                .execute(path);

                    } else {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }

                }
                return true;
            }
        }
        return false;
    }


    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {


        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {


        super.onTaskRemoved(rootIntent);
    }

    /*** AudioCache ***/


    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Skips a source file already flagged as not found in preferences, and skips the current file.
     * Otherwise it starts the loader with MERGE_AND_DELETE. A LOADED reply then goes to
     * mergeAfterLoading, and a FILE_NOT_FOUND reply sets the flag, so later calls for that name
     * return at once.
     */
    public final void mergeAndDelete(String src) {
        if (src.length() > 0) {
            boolean notFound = false;
            if (src.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + src, false);
                }
            }
            if (!notFound) {
                if (!src.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("audia.rap.noizy.musk.extra.FILENAME", src);
                    intent.putExtra("audia.rap.noizy.musk.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public final void setDownloaded(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    
    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The downloader reports the result with a
     * CANCELLED broadcast, and FileDownloaderReceiver lowers the active count when it handles it.
     */
    public final void cancelDownload(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheStatus itemStatus = cache.getStatus(key);
                if (itemStatus == CacheItem.CacheStatus.QUEUED || itemStatus == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("audia.rap.noizy.musk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
                    intent.putExtra("audia.rap.noizy.musk.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("audia.rap.noizy.musk.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();


    }

    /**
     * The receivers are unregistered before saveIfModified runs. The saver's reply to that last
     * save is therefore not handled by this instance. The listeners are then detached, so a map
     * still held in the static registry no longer calls back into this destroyed service. Setting
     * cache to null sends the public methods down their no-map branches.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    
    /**
     * Each action block is a separate if, and only the block matching the broadcast action runs. A
     * reply is handled when it is tagged with currentFile, or when the current map tracks its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fullAction = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("audia.rap.noizy.musk.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if ("audia.rap.noizy.musk.FileDownloader.broadcast.DOWNLOADING".equals(fullAction)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        String filePath = intent.getStringExtra("audia.rap.noizy.musk.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // A key reported as downloading is also marked pending, so startDownload
                        // returns early for it.
                        addPending(key);

                        Intent i = new Intent();
                        i.setAction("audia.rap.noizy.musk.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("audia.rap.noizy.musk.extra.FROM_URI", key);
                        i.putExtra("audia.rap.noizy.musk.extra.TO_PATH", filePath);

                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("audia.rap.noizy.musk.FileDownloader.broadcast.DOWNLOADED".equals(fullAction)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        String filePath = intent.getStringExtra("audia.rap.noizy.musk.extra.TO_PATH");
                        // The map is marked downloaded before the status is set, so the status
                        // change that statusRelay sees happens after the downloaded flag is set.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("audia.rap.noizy.musk.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // If the pending intent was cancelled, the exception is
                                    // swallowed, and only the autoplay is skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // The decision to count down is made before the key leaves the pending
                        // set, because removing it first would make isPending false.
                        boolean countDown = false;
                        if (isCurrent || isPending(key)) {
                            countDown = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        // When the last active download ends, the map is saved if changed, and
                        // stopForeground(true) also removes the notification.
                        if (countDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        // This runs whenever the reply is not tagged with currentFile, even if the
                        // current map also tracked the key above. All the downloader extras are
                        // copied, including AUTOPLAY and AUTOPLAY_INTENT. The file name, KEY and
                        // PATH are then set explicitly for the updater.
                        String toPath = intent.getStringExtra("audia.rap.noizy.musk.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && key != null && key.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("audia.rap.noizy.musk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("audia.rap.noizy.musk.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("audia.rap.noizy.musk.extra.KEY", key);
                            updateIntent.putExtra("audia.rap.noizy.musk.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; no status change or broadcast is sent for
            // it.
            if ("audia.rap.noizy.musk.FileDownloader.broadcast.PROGRESS".equals(fullAction)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("audia.rap.noizy.musk.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("audia.rap.noizy.musk.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("audia.rap.noizy.musk.extra.TO_PATH");
                        String shortPath = "";
                        if (filePath != null) {
                            // The short path is the text after the last slash, or after a
                            // backslash if there is no slash. For example, "/data/files/abc.mp3"
                            // gives "abc.mp3", and "clip.mp3" stays as it is.
                            int slashIndex = filePath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filePath.lastIndexOf('\\');
                            }
                            shortPath = slashIndex >= 0 ? filePath.substring(slashIndex + 1) : filePath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        
                        // The notification uses the same id as the foreground notification, so it
                        // replaces that one instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, this case removes the key from the pending set only when the
            // reply is counted down.
            if ("audia.rap.noizy.musk.FileDownloader.broadcast.CANCELLED".equals(fullAction)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        boolean countDown = false;
                        if (isCurrent || isPending(key)) {
                            countDown = true;
                        }
                        if (countDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            
            
            // The downloader's message is forwarded when present. Otherwise the generic error is
            // sent, which carries an empty FILE rather than the key.
            if ("audia.rap.noizy.musk.FileDownloader.broadcast.ERROR".equals(fullAction)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String errorMsg = intent.getStringExtra("audia.rap.noizy.musk.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("audia.rap.noizy.musk.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("audia.rap.noizy.musk.extra.ERROR_MESSAGE", errorMsg);
                            i.putExtra("audia.rap.noizy.musk.extra.FILE", key);

                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }

                        boolean countDown = false;
                        if (isCurrent || isPending(key)) {
                            countDown = true;
                        }
                        if (countDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * LOADED from a merge-and-delete load goes to mergeAfterLoading. A load of currentFile adopts
     * the registered map, merging entries gathered meanwhile. A load of any other name only clears
     * loadingFile if it matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("audia.rap.noizy.musk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("audia.rap.noizy.musk.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        mergeAfterLoading(fileName);    
                    } else if (fileName.equals(currentFile)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The load is stamped as a change, so the merged result counts as modified
                        // and the next saveIfModified writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }

            // Only a cancellation of the load now in flight is reported.
            if ("audia.rap.noizy.musk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // For a merge load, a missing file is recorded in preferences so mergeAndDelete will
            // not try it again. Merge loads never set loadingFile, so the field is left alone in
            // that case.
            if ("audia.rap.noizy.musk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("audia.rap.noizy.musk.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors from merge loads are ignored and not recorded, so a later mergeAndDelete call
            // can try that file again.
            if ("audia.rap.noizy.musk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("audia.rap.noizy.musk.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    // merges the current cache into the loaded one, then deletes the loaded file and marks it as gone
    private void mergeAfterLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            // If no map is registered under fileName, nothing is merged, deleted or marked, and no
            // broadcast is sent.
            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
            if (loadedCache != null) {

                if (loadedCache != null) {
                    loadedCache.deleteListener = deleteListener;
                    loadedCache.statusListener = statusRelay;
                    if (loadedCache != cache && cache != null){
                        loadedCache.mergeFrom(cache);
                    }
                    cache = loadedCache;
                    // The merged map becomes current and is registered under currentFile. If
                    // currentFile is empty, putCache ignores the call, and the map is held only in
                    // the field.
                    AudioCacheService.putCache(currentFile, cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                    // the result is not used
                                }
                            })
                            .execute(path);
                }
                // The flag makes later mergeAndDelete calls for this name return without loading
                // it.
                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }                

                // The merge is stamped as a change, so the next saveIfModified writes the merged
                // map under the current file.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);

            }
        }
    }

    

    /**
     * Only replies for the save in flight are handled. Each of the three outcomes clears
     * savingFile and then starts any load that was waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("audia.rap.noizy.musk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is the time the save was started, so a change made while it
                    // ran still reads as modified.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("audia.rap.noizy.musk.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("audia.rap.noizy.musk.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // lastSaveTime is left unchanged here and on ERROR, so the map still counts as
            // modified and a later saveIfModified retries.
            if ("audia.rap.noizy.musk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("audia.rap.noizy.musk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("audia.rap.noizy.musk.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that were written into another cache file. SAVED
     * can autoplay, using the extras copied from the downloader broadcast, and always sends
     * DOWNLOADED. All three outcomes count down only for keys that are pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("audia.rap.noizy.musk.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("audia.rap.noizy.musk.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // A key that is not pending was never counted here, so the active count is
                    // left alone for it.
                    boolean countDown = false;
                    if (isPending(key)) {
                        countDown = true;
                    }
                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // A DOWNLOADED broadcast is still sent for keys that were not pending, so
                        // listeners hear about every update the updater saved.
                        broadcastDownloaded(key, path);                        
                    }
                }
            }

            // A cancelled update sends no broadcast. It only releases the pending key and its
            // count.
            if ("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An update error is handled like a cancellation. No error broadcast is sent, and only
            // the pending key and its count are released.
            if ("audia.rap.noizy.musk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("audia.rap.noizy.musk.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
