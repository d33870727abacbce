/*
 * Tests the cache service against a local HTTP server on port 8765, started once for the class.
 * Each test builds a new AudioCacheService, clears the static cache registry and records every
 * AudioCache broadcast in received. await keeps running whatever services the code started, idles
 * the main looper and polls a condition until it holds or 15 seconds pass. PLAY intents for
 * auto-play are only recorded, so tests can count them.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * AudioCacheService driven through its intents and calls. The services it starts (downloader, loader,
 * saver) are run as real services; their workers are real threads, so the test waits for their replies
 * while it runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix shared by actions, extras and service class names.
     */
    private static final String P = "audia.rap.noizy.musk.";
    /**
     * Prefix of every extra key the cache service reads or writes.
     */
    private static final String X = P + "extra.";
    /**
     * Its downloaded bytes are compared with stubs/www/audio/remote.wav.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/audio/remote.wav";
    /**
     * File names in app storage: SHARED is the cache file the service is switched to, and LEGACY
     * is a screen's own file that mergeAndDelete folds into it.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String LEGACY = "Audio572618_cache.dat";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Helper services the cache service started, one controller per class name, all destroyed in
     * tearDown.
     */
    private final Map<String, ServiceController<?>> started = new HashMap<>();
    /**
     * Every broadcast in arrival order; last searches it from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * PLAY intents fired for auto-play, recorded instead of run.
     */
    private final List<Intent> autoplayed = new ArrayList<>();
    /**
     * Rising id for every startCommand, whichever service gets it.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixed port matches REMOTE and the other URLs the tests build.
        StubServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The registry is static and outlives a test.
        AudioCacheService.putCache(SHARED, null);
        AudioCacheService.putCache(LEGACY, null);
        // One filter for all nine actions; CATEGORY_DEFAULT is listed so broadcasts that carry
        // that category still match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; each send delivers one command to it.
        startCacheService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys the cache service and every helper it started, so none carries over into the
        // next test.
        controller.destroy();
        for (ServiceController<?> helper : started.values()) {
            helper.destroy();
        }
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Calls onStartCommand directly, without the started-service queue, so it has run before send
     * returns; any work it hands off still needs await.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", uri);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Newest broadcast with that action, or null. An earlier answer of the same kind would satisfy
     * a wait, which is why tests clear received before waiting for a kind already seen.
     */
    private Intent last(String broadcast) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + broadcast).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Starts the services the cache service has started (one instance per class, as on a device, so a
     * CANCEL reaches the running downloader) and runs the main looper until done holds.
     */
    private void await(BooleanSupplier done) throws Exception {
        // The 15-second limit; assertTrue fails the test once it passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more pass after done holds, so services started by the last broadcast still receive
        // their intents.
        startServices();
    }

    /**
     * Drains the started-service queue. PLAY intents are only recorded, intents for the cache
     * service go to its existing controller, and every other class gets one controller, made on
     * first use, that receives all of its intents.
     */
    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Checked before the class name, since the PLAY intent names AudioService, which this
            // test never runs.
            if ((P + "audio.action.PLAY").equals(intent.getAction())) {
                autoplayed.add(intent);
            } else if (name.equals(AudioCacheService.class.getName())) {
                controller.withIntent(intent).startCommand(0, ++startId);
            } else {
                ServiceController<?> helper = started.get(name);
                if (helper == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type =
                            (Class<? extends android.app.Service>) Class.forName(name);
                    helper = Robolectric.buildService(type, intent).create();
                    started.put(name, helper);
                }
                helper.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** A DOWNLOAD of the remote track, as the screens send it, with the PLAY intent for auto-play. */
    private void sendDownload(boolean autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", REMOTE);
        intent.putExtra(X + "AUTOPLAY", autoplay);
        // The PLAY intent is attached even when autoplay is false, so only the flag decides
        // whether it fires; FLAG_IMMUTABLE is set because recent platforms require a mutability
        // flag.
        intent.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Waits for DOWNLOADED and returns the file named by its TO_PATH extra.
     */
    private File downloadRemote(boolean autoplay) throws Exception {
        sendDownload(autoplay);
        await(() -> last("DOWNLOADED") != null);
        return new File(last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void downloadStoresTrackThenAnswersAlreadyInCache() throws Exception {
        File file = downloadRemote(true);

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/audio/remote.wav")), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(REMOTE));
        assertEquals(file.getPath(), service.getFilePath(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(REMOTE).status);
        assertEquals(1, autoplayed.size());
        // By the time the download finishes, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Checked without await: the ALREADY_IN_CACHE answer is already in received once send
        // returns.
        send("DOWNLOAD", REMOTE);
        Intent answer = last("ALREADY_IN_CACHE");
        assertNotNull(answer);
        assertEquals(file.getPath(), answer.getStringExtra(X + "TO_PATH"));
        // An empty started-service queue shows that the downloader was not started again.
        assertNull("no second download", shadowOf(app).getNextStartedService());
        // After answering from the cache, the item reads READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(REMOTE).status);
        // Nothing was downloaded, so the service did not go back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        File file = downloadRemote(false);
        assertTrue(autoplayed.isEmpty());

        send("DELETE", REMOTE);
        await(() -> last("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(service.isCached(REMOTE));
        // Deleting keeps the entry and puts it back at READY, with nothing cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(REMOTE).status);
    }

    /**
     * Covers the whole persistence cycle: a failed first load, the save the download triggers, an
     * explicit SAVE_CACHE, and a reload into a new service that merges with entries tracked before
     * it.
     */
    @Test
    public void saveThenLoadBringsTheSameMapBack() throws Exception {
        service.setCurrentFile(SHARED);
        // No file yet: the load answers with an error.
        await(() -> last("ERROR") != null);
        File file = downloadRemote(false);
        // The finished download saves the map; a SAVE while that save runs would be dropped.
        await(() -> last("SAVED") != null);
        // Cleared so the next await sees the SAVED of the explicit save and not the earlier one.
        received.clear();
        // A progress value that must come back unchanged after the reload.
        service.setProgress(REMOTE, 1234);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        controller.withIntent(save).startCommand(0, ++startId);
        await(() -> last("SAVED") != null);
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // A new service with an empty registry reads the map from the file.
        controller.destroy();
        // Emptying the registry entry makes the new service read the file instead of reusing the
        // map held in memory.
        AudioCacheService.putCache(SHARED, null);
        // Drops intents the old service queued, so they are not delivered to the new one.
        shadowOf(app).clearStartedServices();
        startCacheService();
        // An entry tracked before the first file is set is kept and merged with the loaded map.
        String early = "http://127.0.0.1:8765/audio/ep2.wav";
        service.setStatus(early, CacheItem.CacheStatus.STOPPED);
        service.setCurrentFile(SHARED);
        await(() -> last("LOADED") != null);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem(early).status);

        CacheItem item = service.getItem(REMOTE);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(file.getPath(), item.fileName);
        assertEquals(1234, item.progress);
    }

    /**
     * Loads the screen file, folds its entries into the shared map and deletes the file, keeping
     * the entries the shared map already had.
     */
    @Test
    public void mergeAndDeleteFoldsScreenFileIntoSharedOne() throws Exception {
        // A key present only in the screen file, so finding it later proves the merge.
        String legacyKey = "http://127.0.0.1:8765/audio/ep1.wav";
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setStatus(legacyKey, CacheItem.CacheStatus.QUEUED);
        // Writes the screen file with AudioCacheSaver before the merge reads it.
        AudioCacheSaver.save(app, LEGACY, legacy);
        service.setCurrentFile(SHARED);
        // Waits until the load of the missing shared file has failed, so that answer cannot arrive
        // during the merge.
        await(() -> last("ERROR") != null);
        // An entry already in the shared map, which the merge must keep.
        service.setStatus(REMOTE, CacheItem.CacheStatus.STOPPED);

        service.mergeAndDelete(LEGACY);
        // Waits for both the LOADED answer and the deletion of the screen file.
        await(() -> last("LOADED") != null && !app.getFileStreamPath(LEGACY).exists());

        // FILENAME names the file that was loaded, here the screen file.
        assertEquals(LEGACY, last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(legacyKey).status);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem(REMOTE).status);
        // The screen file leaves no registry entry behind.
        assertNull(AudioCacheService.getCache(LEGACY));
        // A merged file is marked not found and never requested again.
        service.mergeAndDelete(LEGACY);
        assertNull(shadowOf(app).getNextStartedService());

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        controller.withIntent(save).startCommand(0, ++startId);
        await(() -> last("SAVED") != null);
        // Reading SHARED back from disk shows the merged entry was saved and is not only held in
        // memory.
        assertTrue(AudioCacheLoader.load(app, SHARED).isTracked(legacyKey));
    }

    /**
     * A download started under SHARED is still recorded in SHARED after the service has switched
     * to other.dat.
     */
    @Test
    public void downloadOfAnotherFileIsRecordedThroughUpdater() throws Exception {
        service.setCurrentFile(SHARED);
        await(() -> last("ERROR") != null);
        sendDownload(true);
        // The service switches files before the download has run.
        service.setCurrentFile("other.dat");
        await(() -> last("DOWNLOADED") != null);

        // The download finished for a map that was no longer current, and that went through
        // AudioCacheUpdater, which the test runs like any helper.
        assertTrue(started.containsKey(AudioCacheUpdater.class.getName()));
        assertFalse(service.isTracked(REMOTE));
        // The current map, now other.dat, does not track REMOTE, while the SHARED file on disk
        // records it as cached.
        assertTrue(AudioCacheLoader.load(app, SHARED).isCached(REMOTE));
        assertEquals(1, autoplayed.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Two failures, an HTTP 404 and a refused connection, each end in an ERROR broadcast that
     * names the uri.
     */
    @Test
    public void failedDownloadsSendErrorWithMessage() throws Exception {
        // The server does not have this file, so it answers 404, which the error message must
        // mention.
        String missing = "http://127.0.0.1:8765/audio/missing.wav";
        send("DOWNLOAD", missing);
        await(() -> last("ERROR") != null);
        assertEquals(missing, last("ERROR").getStringExtra(X + "FILE"));
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
        // No partial file is left at the path the item would have used.
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        int port;
        // Binding port 0 and then closing the socket gives a free local port with nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + port + "/remote.wav";
        // Cleared so that last("ERROR") cannot return the 404 error from the first case.
        received.clear();
        send("DOWNLOAD", refused);
        await(() -> last("ERROR") != null);
        assertEquals(refused, last("ERROR").getStringExtra(X + "FILE"));
        // Only a non-empty message is checked, since this code does not fix the refusal's wording.
        assertFalse(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").isEmpty());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The stand-in's live stream never ends, so only a cancel finishes its download.
        String stream = "http://127.0.0.1:8765/stream";
        send("DOWNLOAD", stream);
        // Waiting for DOWNLOADING makes the cancel hit a download that is already running.
        await(() -> last("DOWNLOADING") != null);
        // Path of the partial file, which must be gone after the cancel.
        File file = new File(service.getFilePath(stream));

        // Called directly on the service, not sent as an intent; any CANCEL it starts reaches the
        // running downloader through startServices.
        service.cancelDownload(stream);
        await(() -> service.getItem(stream).status == CacheItem.CacheStatus.CANCELLED);

        // A cancel leaves no partial file, nothing pending, the foreground left and no DOWNLOADED
        // broadcast.
        assertFalse(file.exists());
        assertFalse(service.isPending(stream));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(last("DOWNLOADED"));
    }
}
