/*
 * Tests of the track-info flow on the three screens. A fetch starts from a context item, or from a
 * pending item set before showDialog(3); it shows progress dialog 3 and ends by showing info
 * dialog 2 or nothing. Tags come from the retriever's shadow, which is seeded per data source.
 * Streams point at the stub server on 8765, at a local HttpServer that answers every path with one
 * chosen code, or at a socket server that accepts and never replies. The helpers idle the main
 * looper until dialog 3 is gone, then read the visible TextViews of dialog 2. setUp starts all
 * servers for each test and tearDown stops the two local ones; the stub server stays up across
 * tests because start does nothing while it runs.
 */
package audia.rap.noizy.musk;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Track info on the three screens: tags of bundled and remote files, SHOUTcast status of the stream, failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected title and status texts are joined with this separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The remote tags are seeded under this exact string, so it must match the URI the screen
     * hands to the retriever.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/audio/remote.wav";

    /** A web server without a SHOUTcast status page: answers every request with `code` and "hello". */
    private HttpServer web;
    /**
     * The test thread sets this and the server's dispatcher thread reads it, hence volatile.
     */
    private volatile int code = 200;
    /**
     * Counted per request, so a test can check that a remembered stream is not asked again.
     */
    private volatile int requests;
    /** A server that accepts connections and never answers, until it hangs up. */
    private ServerSocket silent;
    /**
     * Sockets kept open, so a client's read blocks; guarded by this list's monitor together with
     * hold.
     */
    private final List<Socket> held = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so every test starts with hold true and an empty
     * held list.
     */
    private volatile boolean hold = true;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.bindable(AudioService.class);
        AppHost.bindable(SoundboardService.class);
        // start returns at once when the server already runs, so it is started once per JVM and
        // stays up between tests.
        StubServer.start(8765);
        // The retriever's shadow keys a file descriptor's tags by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Port 0 picks a free port; backlog 0 takes the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            requests++;
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // The body is always "hello" with a fixed length of 5, even under a 404.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // Port 0 picks a free port, and only the loopback address is bound.
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // accept blocks until the next connection; closing silent in tearDown makes it
                    // throw, which ends the loop.
                    Socket s = silent.accept();
                    synchronized (held) {
                        if (hold)
                            held.add(s);
                        else
                            s.close();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so a thread blocked in accept never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void tearDown() throws Exception {
        web.stop(0);
        silent.close();
        // Runs after silent is closed, so no socket is accepted once the held ones are released.
        hangUp();
    }

    /** The silent server closes its connections and every later one (a client may try again once). */
    private void hangUp() throws Exception {
        synchronized (held) {
            // hold is cleared under the same lock that the acceptor uses to decide, so a
            // connection accepted at the same moment is closed, not kept after the clear.
            hold = false;
            for (Socket s : held)
                s.close();
            held.clear();
        }
    }

    private static <T extends Activity> T open(ActivityController<T> controller) throws Exception {
        // setup() drives the activity through create, start, postCreate, resume and visible; the
        // services it started are run only afterwards.
        T activity = controller.setup().get();
        AppHost.runStartedServices();
        return activity;
    }

    /** The context menu's Track info item (group 6) for row `index`. */
    private static void selectTrackInfo(Activity screen, int index) {
        // The row index goes in as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Starts the fetch for an item, as the context item does or a restored state does. */
    private static void fetch(Activity screen, AudioItem item) {
        // Every screen that is not an Audio572618 is cast to Audio572632, so each screen passed in
        // must be one of the two.
        if (screen instanceof Audio572618)
            ((Audio572618) screen).pendingTrackItem = item;
        else
            ((Audio572632) screen).pendingItem = item;
        // The fetch starts from the field set just before, so the field must be set first; the
        // rotation test relies on the same start when dialog 3 is prepared.
        screen.showDialog(3);
    }

    private static String lastBadHtml(Activity screen) {
        return screen instanceof Audio572618 ? ((Audio572618) screen).lastBadHtml : ((Audio572632) screen).lastBadHtml;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus 5 ms sleep, so about 5 seconds or more; idling
        // delivers results that background work has posted to the main thread.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    // Robolectric's activity keeps its own managed dialogs: removeDialog forgets a dialog without closing it,
    // and showDialog prepares only a dialog it creates.
    private static boolean progressShowing(Activity screen) {
        // Presence, not isShowing: dialog 3 counts as showing until the screen removes it from the
        // managed dialogs.
        return shadowOf(screen).getDialogById(3) != null;
    }

    private static Dialog infoDialog(Activity screen) {
        Dialog d = shadowOf(screen).getDialogById(2);
        // isShowing is needed because a dismissed dialog 2 stays registered until removeDialog.
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for the fetch to end; returns the info dialog, or null when none opened. */
    private static Dialog awaitEnd(Activity screen) throws InterruptedException {
        waitUntil(() -> !progressShowing(screen));
        return infoDialog(screen);
    }

    /** The user closes the info dialog; removing it lets the next showDialog prepare it again, as the platform does. */
    private static void close(Activity screen) {
        // Throws a NullPointerException when no info dialog is showing, so call it only after one
        // opened.
        infoDialog(screen).dismiss();
        // Without this, the next showDialog(2) would show the old dialog again with the previous
        // track's fields.
        screen.removeDialog(2);
    }

    /** The visible text of a section of the info dialog, null when the section is hidden. */
    private static String text(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // GONE and INVISIBLE both read as null, and every id checked must exist in the dialog.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertInfo(Dialog info, String title, String artist, String album, String year,
                                   String shoutcast, String description) {
        assertNotNull("info dialog", info);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        assertEquals(shoutcast, text(info, R.id.shoutcast_text));
        assertEquals(description, text(info, R.id.description_text));
        // Any toast since the last ShadowToast.reset fails this, which is why the failure test
        // resets after its expected toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static void tag(String dataSource, String title, String artist, String album, String year) {
        DataSource source = DataSource.toDataSource(dataSource);
        // A null value seeds a missing tag; for REMOTE the title and album are null, so the row's
        // title is shown and the album section is hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private static String assetSource(Activity screen, String path) throws Exception {
        // openFd works only on an asset stored uncompressed; its start offset is where the asset
        // sits in the APK, the same number the fd transform sees.
        try (android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(path)) {
            return "fd@" + afd.getStartOffset();
        }
    }

    @Test
    public void theStatusPageIsParsedFromItsBodyAndAnythingElseIsRejected() {
        // The markup before <body> is ignored, the first six comma fields are numbers, and the
        // seventh keeps its own commas and is trimmed, so " Artist - Song, Part 2 " gives "Artist
        // - Song, Part 2".
        ShoutcastMetadata m = HttpMetadataTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body bgcolor=\"#000\">"
                        + " 3,1,8,32,2,128,Artist - Song, Part 2 </body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(8, m.peakListeners);
        assertEquals(32, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", HttpMetadataTask.parse("<body>0,0,0,0,0,0,</body>").getSongTitle());
        // Rejected for each of these: no body tags, only six fields, a non-numeric field, and no
        // closing body tag.
        assertNull(HttpMetadataTask.parse("3,1,8,32,2,128,Song"));
        assertNull(HttpMetadataTask.parse("<body>3,1,8,32,2,128</body>"));
        assertNull(HttpMetadataTask.parse("<body>3,on,8,32,2,128,Song</body>"));
        assertNull(HttpMetadataTask.parse("<body>3,1,8,32,2,128,Song"));
    }

    @Test
    public void eachScreenShowsTheTagsOfBundledAndRemoteFilesAndTheStatusOfTheStream() throws Exception {
        // a listener on the stream, so the server's counts are not all zero
        InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream();
        // The stub adds the listener before it sends headers, so once this read returns the
        // listener is counted; the stream stays open until the end of the test.
        listener.read(new byte[64]);
        Class<?>[] screens = {Audio572618.class, Audio572629.class, Audio572632.class};
        String[] assets = {"Audio572618/morning_beat.wav", "Audio572629/evening_chill.wav", "Audio572632/air_horn.wav"};
        // Per screen, the first row is a bundled asset, the second the remote file and the third
        // the stream; the soundboard's sit at 0, 2 and 3.
        int[][] rows = {{0, 1, 2}, {0, 1, 2}, {0, 2, 3}};
        int[] titleArrays = {R.array.Audio572618_track_titles, R.array.Audio572629_track_titles,
                R.array.Audio572632_track_titles};
        int[] descriptionArrays = {R.array.Audio572618_track_descriptions,
                R.array.Audio572629_track_descriptions, R.array.Audio572632_track_descriptions};
        for (int s = 0; s < screens.length; s++) {
            Activity screen = open(Robolectric.buildActivity(screens[s].asSubclass(Activity.class)));
            String[] titles = screen.getResources().getStringArray(titleArrays[s]);
            String[] descriptions = screen.getResources().getStringArray(descriptionArrays[s]);

            // Each screen's asset gets its own tags, and "Tagged 0" is only expected from the
            // music player.
            tag(assetSource(screen, assets[s]), "Tagged " + s, "Bundled Artist", "Bundled Album", "2019");
            selectTrackInfo(screen, rows[s][0]);
            assertTrue(progressShowing(screen));
            // The music player shows the file's own title; the others the track's title.
            assertInfo(awaitEnd(screen), s == 0 ? "Tagged 0" : titles[0], "Bundled Artist", "Bundled Album", "2019",
                    null, descriptions[0]);
            close(screen);

            tag(REMOTE, null, "Remote Artist", null, "2021");
            selectTrackInfo(screen, rows[s][1]);
            assertInfo(awaitEnd(screen), titles[rows[s][1]], "Remote Artist", null, "2021", null,
                    descriptions[rows[s][1]]);
            close(screen);

            selectTrackInfo(screen, rows[s][2]);
            Dialog info = awaitEnd(screen);
            // The page is read after the dialog opened, so both reflect the same server state; the
            // split limit of 7 keeps the song title's commas in f[6].
            String page = new String(readAll(new URL("http://127.0.0.1:8765/7.html").openStream()),
                    StandardCharsets.UTF_8);
            // For a body of 1,1,1,32,1,128,Song, f[0] and f[4] are "1" and f[6] is "Song", so the
            // expected title is the row title, a blank line, then Song.
            String[] f = page.replaceAll("</?(html|body)>", "").split(",", 7);
            // Exactly one listener shows that the app's status request did not count as one; only
            // /stream adds listeners.
            assertEquals("1", f[0]);
            assertInfo(info, titles[rows[s][2]] + NL + NL + f[6], null, null, null,
                    "Status: online" + NL + "Listeners: " + f[0] + " (" + f[4] + " unique)" + NL
                            + "Peak listeners: " + f[2] + NL + "Max listeners: " + f[3] + NL
                            + "Bitrate: " + f[5] + " kbps",
                    descriptions[rows[s][2]]);
            close(screen);
            // A page that parsed leaves nothing remembered as bad.
            assertNull(lastBadHtml(screen));
        }
        listener.close();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    @Test
    public void aStreamWhoseServerHasNoStatusPageIsRememberedAndThenShownWithoutARequest() throws Exception {
        Class<?>[] screens = {Audio572618.class, Audio572629.class, Audio572632.class};
        for (int s = 0; s < screens.length; s++) {
            Activity screen = open(Robolectric.buildActivity(screens[s].asSubclass(Activity.class)));
            // -2, no answer: the dialog opens with the title only, and the stream is asked again next time
            int closedPort;
            // A free port is bound and released at once, so a connection to it is refused.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            AudioItem gone = new AudioItem("http://127.0.0.1:" + closedPort + "/", "Gone FM", "Off air",
                    AudioItem.TrackType.STREAM);
            fetch(screen, gone);
            assertInfo(awaitEnd(screen), "Gone FM", null, null, null, null, "Off air");
            close(screen);
            // A refused connection is not remembered, so the next fetch of that stream asks again.
            assertNull(lastBadHtml(screen));

            // -1 (a page that is not a status page) and -3 (an HTTP error) are remembered
            for (int answer : new int[] {200, 404}) {
                code = answer;
                // Reset, so the count covers only this item's fetches.
                requests = 0;
                // A distinct path per answer keeps the stream remembered under 200 from covering
                // the one under 404.
                String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream" + answer;
                AudioItem radio = new AudioItem(uri, "Web FM", "Not SHOUTcast", AudioItem.TrackType.STREAM);
                fetch(screen, radio);
                assertInfo(awaitEnd(screen), "Web FM", null, null, null, null, "Not SHOUTcast");
                close(screen);
                assertEquals(1, requests);
                assertEquals(uri, lastBadHtml(screen));

                // The second fetch of the same uri is answered from memory, so the count stays at
                // 1.
                fetch(screen, radio);
                assertInfo(awaitEnd(screen), "Web FM", null, null, null, null, "Not SHOUTcast");
                close(screen);
                assertEquals(1, requests);
            }
        }
    }

    @Test
    public void failuresEndAsEachScreenSays() throws Exception {
        Class<?>[] screens = {Audio572618.class, Audio572629.class, Audio572632.class};
        for (int s = 0; s < screens.length; s++) {
            Activity screen = open(Robolectric.buildActivity(screens[s].asSubclass(Activity.class)));
            // an asset that cannot be opened: the music player closes the progress dialog; the others show
            // the track's title and description
            fetch(screen, new AudioItem("missing.wav", "Missing", "Not bundled", AudioItem.TrackType.ASSET));
            Dialog info = awaitEnd(screen);
            if (s == 0)
                assertNull(info);
            else
                assertInfo(info, "Missing", null, null, null, null, "Not bundled");
            // The music player shows no dialog for a missing asset, so close only when one opened.
            if (info != null)
                close(screen);

            // a remote file the platform cannot read: title and description only
            String bad = "http://127.0.0.1:8765/audio/broken.wav";
            // The retriever throws IllegalArgumentException for this source, so the fetch fails
            // after the connection.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
            fetch(screen, new AudioItem(bad, "Broken", "Unreadable", AudioItem.TrackType.FILE));
            assertInfo(awaitEnd(screen), "Broken", null, null, null, null, "Unreadable");
            close(screen);

            // no pending item: the music player closes the progress dialog; the others also toast
            fetch(screen, null);
            assertNull(awaitEnd(screen));
            assertEquals(s == 0 ? null : screen.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            // Cleared, so the next screen's assertInfo does not see this toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Class<?>[] screens = {Audio572618.class, Audio572629.class, Audio572632.class};
        for (Class<?> cls : screens) {
            Activity screen = open(Robolectric.buildActivity(cls.asSubclass(Activity.class)));
            // A previous round's hangUp cleared hold, so it is set again to keep this connection
            // open.
            hold = true;
            fetch(screen, new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/", "Slow FM", "",
                    AudioItem.TrackType.STREAM));
            // Waiting until the connection is held makes the task blocked on a read when the
            // dialog is cancelled.
            waitUntil(() -> {
                synchronized (held) {
                    return !held.isEmpty();
                }
            });
            TrackInfoTask task = screen instanceof Audio572618
                    ? ((Audio572618) screen).metadataTask : ((Audio572632) screen).pendingTask;
            assertNotNull(task);
            // Cancelling dialog 3 runs its cancel listener, and the idle that follows delivers its
            // work.
            shadowOf(screen).getDialogById(3).cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertFalse(progressShowing(screen));
            if (screen instanceof Audio572618)
                assertNull(((Audio572618) screen).pendingTrackItem);
            else
                assertNull(((Audio572632) screen).pendingItem);
            // the server is closed: the fetch ends and reports nothing
            hangUp();
            // A cancelled task's result never reaches the screen, so once it finishes no info
            // dialog opens.
            waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(infoDialog(screen));
        }
    }

    @Test
    public void rotationKeepsTheInfoDialogItsFieldsAndARunningFetch() throws Exception {
        ActivityController<Audio572629> controller = Robolectric.buildActivity(Audio572629.class);
        Audio572629 screen = open(controller);
        tag(assetSource(screen, "Audio572629/evening_chill.wav"), "T", "Night Owl", "Late", "2001");
        selectTrackInfo(screen, 0);
        // The returned dialog is not checked here; what matters is that it is open when the
        // activity is recreated.
        awaitEnd(screen);
        // recreate saves state, destroys the old instance and builds a new one, so screen must be
        // reassigned.
        screen = controller.recreate().get();
        // The platform shows and prepares the managed dialogs again after recreation; Robolectric's activity
        // leaves that to the test.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        // This screen shows the track's resource title, not the tag "T"; the artist, album and
        // year come through the saved state.
        assertInfo(infoDialog(screen), "Evening Chill", "Night Owl", "Late", "2001", null,
                "A calm tune bundled with the app.");
        close(screen);

        AudioItem slow = new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/", "Slow FM", "Late",
                AudioItem.TrackType.STREAM);
        // The new test instance starts with hold true, so this fetch stays blocked on the silent
        // server.
        fetch(screen, slow);
        screen = controller.recreate().get();
        // the old screen cancelled its fetch; the restored item starts a new one when dialog 3 is prepared
        assertNull(screen.metadataTask);
        assertEquals(slow.uri, screen.pendingTrackItem.uri);
        screen.showDialog(3);
        assertNotNull(screen.metadataTask);
        // the server goes away: no answer, so title and description
        hangUp();
        assertInfo(awaitEnd(screen), "Slow FM", null, null, null, null, "Late");

        // a bundled track's fetch restored while the music player's podcast list still loads: the
        // progress dialog closes
        ActivityController<Audio572618> music = Robolectric.buildActivity(Audio572618.class);
        // The item is set on the first instance so that it is saved and restored by the recreate.
        open(music).pendingTrackItem = new AudioItem("morning_beat.wav", "Morning Beat", "", AudioItem.TrackType.ASSET);
        music.recreate().get().showDialog(3);
        // music.get() now returns the recreated instance, the one that showed dialog 3.
        assertNull(awaitEnd(music.get()));
    }
}
