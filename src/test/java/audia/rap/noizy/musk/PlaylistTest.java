/*
 * Checks the three playlist manager services, the Playlist model with its expander, and one
 * screen's playlist life cycle, all under Robolectric. A manager is driven by building a load or
 * expand intent, running it through the service's onHandleIntent with handle, and reading back the
 * local broadcasts that the listen receiver records in heard as "NAME STATUS" strings. Each
 * manager keeps its playlist in a static slot, so tests put a shell or null there before expanding
 * or loading. Tests that expand first start the stub HTTP server on port 8765, because expansion
 * fetches a podcast feed from it. The other tests build lists from M32's resource arrays to check
 * matching, index bounds, repeat and shuffle.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by every extra the managers read, and by the STATUS extra that listen reads
     * from their broadcasts.
     */
    private static final String EXTRA = "audia.rap.noizy.musk.PlaylistManager.extra.";
    /**
     * Base of the remote and episode URIs served by the stub server; expanded URIs are compared
     * against it.
     */
    private static final String FEED = "http://127.0.0.1:8765/audio/";
    /**
     * One day in milliseconds, used as the max age of loads; a max age of 0 turns the age check
     * off.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers registered in listen, in order of arrival; handle clears it before
     * each intent and returns a copy.
     */
    private final List<String> heard = new ArrayList<>();

    /** What differs between the three managers: their name, their static playlist slot and their arrays. */
    private static final class Manager<T extends IntentService> {
        final Class<T> cls;
        final String screen;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * Resource ids in the fixed order files, titles, descriptions, types; expand and
         * fromArrays index them by position 0 to 3.
         */
        final int[] arrays;

        Manager(Class<T> cls, String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist, int... arrays) {
            this.cls = cls;
            this.screen = screen;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.arrays = arrays;
        }

        /**
         * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, e.g.
         * "audia.rap.noizy.musk.Audio572618.PlaylistManager.action.LOAD".
         */
        String prefix() {
            return "audia.rap.noizy.musk." + screen + ".PlaylistManager.";
        }

        /**
         * Name of the file the manager saves to and loads from in app storage.
         */
        String file() {
            return screen + "_playlist.json";
        }
    }

    private static final Manager<?> M18 = new Manager<>(Audio572618_PlaylistManager.class, "Audio572618",
            Audio572618_PlaylistManager::setCurrentPlaylist, Audio572618_PlaylistManager::getCurrentPlaylist,
            R.array.Audio572618_track_files, R.array.Audio572618_track_titles,
            R.array.Audio572618_track_descriptions, R.array.Audio572618_track_types);
    /**
     * The same shape as M18 but through the setLoadedPlaylist and getLoadedPlaylist accessors.
     */
    private static final Manager<?> M29 = new Manager<>(Audio572629_PlaylistManager.class, "Audio572629",
            Audio572629_PlaylistManager::setLoadedPlaylist, Audio572629_PlaylistManager::getLoadedPlaylist,
            R.array.Audio572629_track_files, R.array.Audio572629_track_titles,
            R.array.Audio572629_track_descriptions, R.array.Audio572629_track_types);
    private static final Manager<?> M32 = new Manager<>(Audio572632_PlaylistManager.class, "Audio572632",
            Audio572632_PlaylistManager::setCurrentPlaylist, Audio572632_PlaylistManager::getCurrentPlaylist,
            R.array.Audio572632_track_files, R.array.Audio572632_track_titles,
            R.array.Audio572632_track_descriptions, R.array.Audio572632_track_types);

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        // Expanding fetches from this server, so it must be running before any expand intent is
        // handled.
        StubServer.start(8765);
        // Every media source reports a duration of 2000 ms, so the player below can prepare
        // whatever list it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (Manager<?> m : new Manager<?>[] {M18, M29, M32}) {
            IntentService service = Robolectric.buildIntentService(m.cls).create().get();
            listen(m);
            // Deleting the saved file first makes the first load find nothing, whatever an earlier
            // iteration or test left behind.
            app.deleteFile(m.file());

            // NOT_FOUND comes from the file deleted just above; nothing is loaded into the slot.
            assertEquals(m.screen, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(m, service, load(m, DAY)));

            // A player waiting for this list after a download takes the expanded one.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player gets only the shell's id and a pending load intent with max age 0, so it
            // holds no list yet; the assertSame below shows it takes the object the manager
            // publishes.
            player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra("audia.rap.noizy.musk.extra.PLAYLIST_ID", shell(m.screen).id)
                    .putExtra("audia.rap.noizy.musk.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, load(m, 0), 0)), 0, 1);
            // Expansion works on the list in the static slot, so the shell goes there first.
            m.setPlaylist.accept(shell(m.screen));
            // With SAVE_AFTER_EXPANDING set, one expand intent broadcasts EXPANDED and then SAVED.
            assertEquals(m.screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, service, expand(m)));
            Playlist expanded = m.playlist.get();
            assertSame(m.screen, expanded, player.getPlaylist());
            player.onDestroy();
            // The key built by shell survives expansion: for "Audio572618", substring(8) is "618",
            // giving "Audio572618/playlist_1012497_794668_572618".
            assertEquals(m.screen + "/playlist_1012497_794668_572" + m.screen.substring(8), expanded.id);
            assertEquals(m.screen, expanded.folder);

            // With the slot cleared, the following load can only come from the file that was just
            // saved.
            m.setPlaylist.accept(null);
            assertEquals(m.screen, List.of("PLAYLIST_LOADED"), handle(m, service, load(m, DAY)));
            Playlist loaded = m.playlist.get();
            // matches compares keys only, so the URIs are compared as well to show the rows
            // survived the JSON round trip.
            assertTrue(loaded.matches(expanded));
            assertEquals(uris(expanded), uris(loaded));

            // The CANCEL action goes through onStartCommand rather than onHandleIntent, so this
            // fresh instance is flagged as cancelled before either handle call below.
            IntentService cancelled = Robolectric.buildIntentService(m.cls).create().get();
            cancelled.onStartCommand(new Intent(m.prefix() + "action.CANCEL", null, app, m.cls), 0, 1);
            assertEquals(m.screen, List.of("ERROR CANCELLED_LOADING"), handle(m, cancelled, load(m, DAY)));
            // The shell is put back so the expand gets the same input as the one that succeeded;
            // this time it answers CANCELLED_EXPANDING.
            m.setPlaylist.accept(shell(m.screen));
            assertEquals(m.screen, List.of("ERROR CANCELLED_EXPANDING"), handle(m, cancelled, expand(m)));
        }
    }

    @Test
    public void theScreenExpandsSavesReloadsAndRefreshesItsPodcastList() throws Exception {
        StubServer.start(8765);
        AppHost.reset();
        AppHost.bindable(AudioService.class);
        listen(M18);
        ActivityController<Audio572618> screen = Robolectric.buildActivity(Audio572618.class).setup();
        // Each lifecycle step is followed by runStartedServices so that the services the screen
        // started handle their intents before the assertions.
        AppHost.runStartedServices();
        // nothing saved yet: the list is expanded from the arrays and the feed, then saved
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Five rows: the three fixed entries plus two feed episodes in place of the one podcast
        // entry.
        assertEquals(5, list.getAdapter().getItemCount());

        // restarted within a day, the screen loads the saved file: the episodes come without the server
        heard.clear();
        screen.pause().stop();
        AppHost.runStartedServices();
        // With the server down, the five rows after the restart can only come from the saved file.
        StubServer.stop();
        screen.restart().resume();
        AppHost.runStartedServices();
        // Stopping saves once, and resuming within the day loads the file and then saves again.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(5, list.getAdapter().getItemCount());

        // refresh expands again
        StubServer.start(8765);
        heard.clear();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        AppHost.runStartedServices();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // Index 4 is the second feed episode, so the refresh fetched the feed again.
        assertEquals(FEED + "ep2.wav", Audio572618_PlaylistManager.getCurrentPlaylist().getUri(4));
    }

    @Test
    public void expandingFetchesThePodcastFeedInThePodcastEntrysPlace() throws Exception {
        StubServer.start(8765);
        listen(M18);
        M18.setPlaylist.accept(shell("Audio572618"));
        handle(M18, Robolectric.buildIntentService(M18.cls).create().get(), expand(M18));
        Playlist p = M18.playlist.get();

        // The podcast entry at index 3 becomes the feed's two episodes, and the rows before it
        // keep their order; the first row is an asset name with no scheme.
        assertEquals(List.of("morning_beat.wav", FEED + "remote.wav", "http://127.0.0.1:8765/stream",
                FEED + "ep1.wav", FEED + "ep2.wav"), uris(p));
        AudioItem episode = p.getItem(3);
        assertEquals("Episode 1: First Beats", episode.title);
        assertEquals("The first beats out of the studio.", episode.description);
        assertEquals("DJ Noizy", episode.artist);
        assertEquals("Electronic", episode.genre);
        assertEquals("http://127.0.0.1:8765/audio/ep1.png", episode.artwork);
        // Feed episodes are downloadable web links, not streams, while row 2 is a live stream and
        // row 0 an asset.
        assertTrue(episode.isDownloadable() && episode.isWebLink() && !episode.type.isLiveStream());
        assertTrue(p.getItem(0).isAsset() && p.getItem(2).type.isLiveStream());
        // the channel fills the playlist's header
        assertEquals("Short episodes from the Noizy studio.", p.description);
        assertEquals("Noizy Studio", p.author);
        assertEquals("Music", p.genre);

        // the saved JSON gives the same tracks back
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, M18.file());
        Playlist loaded = file.toPlaylist(app);
        assertTrue(loaded.getItem(3).matches(episode));
        assertEquals("Music", loaded.genre);

        // A cancelled expander stops before the feed and is reported cancelled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio572618/x");
        // Cancelled before addTracks, the expander skips the feed entry, so the built list is
        // empty even though the feed is reachable.
        expander.cancel();
        Playlist none = expander.addTracks(new String[] {"http://127.0.0.1:8765/feed.xml"},
                new String[] {""}, new String[] {""}, new String[] {"podcast"}).build();
        assertTrue(expander.isCancelled());
        assertEquals(0, none.size());
    }

    @Test
    public void staleFilesAreNotLoaded() throws Exception {
        IntentService service = Robolectric.buildIntentService(M18.cls).create().get();
        listen(M18);
        // The file holds an empty shell, so only the file's write time decides between LOADED and
        // STALE.
        new Playlist.PlaylistFile(shell("Audio572618")).save(app, M18.file());
        File file = app.getFileStreamPath(M18.file());
        long now = System.currentTimeMillis();

        // Written 2 days ago with a 1-day max age, the file is STALE and is not loaded.
        assertTrue(file.setLastModified(now - 2 * DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(M18, service, load(M18, DAY)));
        // a max age of 0 turns the check off
        assertEquals(List.of("PLAYLIST_LOADED"), handle(M18, service, load(M18, 0)));
        // a write time in the future is stale
        assertTrue(file.setLastModified(now + 3600000L));
        // One hour in the future is treated as stale even though it lies within a day of now.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(M18, service, load(M18, DAY)));
        assertTrue(file.setLastModified(now - 3600000L));
        // One hour in the past is within the 1-day max age, so the file loads.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(M18, service, load(M18, DAY)));
    }

    @Test
    public void isExpandableWhenAnEntryIsAPodcast() {
        // Audio572618's types include a podcast entry; Audio572632's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio572618_track_types, R.array.Audio572618_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio572632_track_types, R.array.Audio572632_track_files));
    }

    @Test
    public void playlistsMatchByKeyAndItemsByContent() {
        // Two builds from the same arrays give distinct objects with the same key.
        Playlist a = fromArrays("Audio572632/a");
        Playlist reloaded = fromArrays("Audio572632/a");
        assertTrue(a.matches(reloaded));
        assertFalse(a.matches(fromArrays("Audio572632/b")));
        assertFalse(a.matches(null));
        // isIdentical holds only for the same object, while matches holds for any list with the
        // same key.
        assertTrue(a.isIdentical(a) && !a.isIdentical(reloaded));

        // areSame compares items by content across lists, is false when either side is null, and
        // an empty item matches nothing, not even another empty item.
        assertTrue(AudioItem.areSame(a.getItem(1), reloaded.getItem(1)));
        assertFalse(AudioItem.areSame(a.getItem(1), reloaded.getItem(2)));
        assertFalse(AudioItem.areSame(null, a.getItem(1)) || AudioItem.areSame(a.getItem(1), null));
        assertFalse(a.getItem(1).matches(AudioItem.empty()) || AudioItem.empty().matches(AudioItem.empty()));
        assertEquals(2, a.indexOf(reloaded.getItem(2)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        // The stream row sits at index 3 in M32's list, and a URI that is not in the list gives
        // -1.
        assertEquals(3, a.indexOfUri("http://127.0.0.1:8765/stream"));
        assertEquals(-1, a.indexOfUri("nothing.wav"));
    }

    @Test
    public void indexesOutsideTheListNameNoTrack() {
        Playlist p = fromArrays("Audio572632/a");
        // A new list has no current track: the index is -1 and the current item is null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(-1));
        assertNull(p.getItem(p.size()));
        assertNull(p.getUri(p.size()));
        assertFalse(p.isValidIndex(-1) || p.isCurrentIndex(-1));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertSame(p.getItem(2), p.getCurrentItem());
        // An index one past the end resets the current index to -1 instead of clamping it to the
        // last row.
        p.setCurrentIndex(p.size());
        assertEquals(-1, p.getCurrentIndex());
        // An expander given no tracks builds an empty list.
        assertEquals(0, new Playlist.PlaylistExpander(app).build().size());
    }

    @Test
    public void repeatModesDecideWhatHappensAtTheEnds() {
        Playlist p = fromArrays("Audio572632/a");
        int last = p.size() - 1;
        // From index -1, a manual advance lands on the first row.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // OFF stops at both ends
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(last);
        // With OFF, a completed last track returns false and the index stays on the last row.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, p.getCurrentIndex());
        // ALL_TRACKS wraps at both ends
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(last, p.getCurrentIndex());
        // ONE_TRACK plays a finished track again; Next still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // With ONE_TRACK, a completed track keeps index 1, but a manual advance still moves on to
        // 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleIsAPlayOrderThatKeepsTheRows() {
        Playlist p = fromArrays("Audio572632/a");
        List<String> rows = uris(p);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // shuffle changes only the play order: getUri still returns the rows in list order, and
        // the current index stays 2.
        p.shuffle();
        assertEquals(rows, uris(p));
        assertEquals(2, p.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // advance returns false once every row has played; each new index must be unseen, so the
        // set ends with exactly size() entries.
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(p.size(), played.size());

        assertTrue(p.hasSameOrder(p));
        // back to SEQUENTIAL the rows play in list order again
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(0);
        // After going back to SEQUENTIAL, a manual advance from 0 reaches row 1.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    /**
     * Builds from M32's arrays, which contain no podcast entry, so these tests need no server.
     */
    private Playlist fromArrays(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        return expander.fromResources(app, M32.arrays[0], M32.arrays[1], M32.arrays[2], M32.arrays[3]).build();
    }

    /**
     * An empty list that carries only a name; for "Audio572632" the name ends in "572632".
     */
    private Playlist shell(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = screen + "/playlist_1012497_794668_572" + screen.substring(8);
        return expander.build();
    }

    /**
     * Row URIs in list order, as getUri returns them whatever the shuffle mode.
     */
    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }

    /**
     * A load of the manager's file; maxAge 0 disables the staleness check.
     */
    private Intent load(Manager<?> m, long maxAge) {
        Intent intent = new Intent(m.prefix() + "action.LOAD", null, app, m.cls);
        intent.putExtra(EXTRA + "FILENAME", m.file());
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The key order matches the order of m.arrays, so each array goes to its own extra.
     */
    private Intent expand(Manager<?> m) {
        Intent intent = new Intent(m.prefix() + "action.EXPAND", null, app, m.cls);
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < keys.length; i++) {
            intent.putExtra(EXTRA + keys[i], m.arrays[i]);
        }
        intent.putExtra(EXTRA + "FILENAME", m.file());
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent through the manager's onHandleIntent and returns the broadcasts it sent. */
    private List<String> handle(Manager<?> m, IntentService service, Intent intent) throws Exception {
        heard.clear();
        // onHandleIntent is protected, so it is called through reflection; invoked directly, it
        // runs on the test thread and has finished when invoke returns.
        java.lang.reflect.Method onHandleIntent = m.cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Idling the main looper delivers the queued local broadcasts before heard is copied.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    private void listen(Manager<?> m) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 to the prefix length skips "broadcast." (10 characters), leaving for
                // example "ERROR"; a STATUS extra is appended after a space, as in
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(m.prefix().length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }
}
