/*
 * Robolectric tests that drive the real screens against bound playback services, checking that
 * rows, buttons, menus and the notification reach the service and that each screen reflects its
 * state. A local stub server runs for the whole class so remote entries can be reached. Each test
 * resets AppHost, registers the bundled clips with the media player shadow, and records service
 * broadcasts into heard. Every controller and service made goes into a list that tearDown closes,
 * and each UI action is followed by AppHost.runStartedServices, so intents the screen sent are
 * handled before anything is asserted.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Playback as the screens drive it: rows, controls, modes, the notification, download-then-play, the soundboard. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder with one string per service broadcast, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private BroadcastReceiver recorder;
    // Closed after each test, so no screen or service of this test hears the next test's broadcasts.
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<AudioService> services = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the port of the remote file and stream URLs in PlaybackServiceTest, so those
        // entries resolve to this server.
        StubServer.start(8765);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Gives these bundled clips their 2 s duration; registerMedia also registers the remote
        // file and the stream at 3 s.
        PlaybackServiceTest.registerMedia("Audio572618/morning_beat.wav",
                "Audio572632/air_horn.wav", "Audio572632/drum_roll.wav");
        recorder = PlaybackServiceTest.record(heard);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Screens a test already destroyed, as in the preference and download tests, are
            // skipped so none is destroyed twice.
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        for (AudioService service : services)
            service.onDestroy();
        // The receiver appends to this test's list, so it is removed when the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private <T extends AudioService> T bindable(Class<T> cls) {
        // Kept in services so tearDown calls onDestroy on it once the test ends.
        T service = AppHost.bindable(cls);
        services.add(service);
        return service;
    }

    /** Starts a screen; the music screen's first start expands its list (the podcast feed) and saves it. */
    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        return start(Robolectric.buildActivity(screen));
    }

    private <T extends Activity> ActivityController<T> start(ActivityController<T> controller) throws Exception {
        // Recorded before anything else runs, so tearDown closes the screen even if a later step
        // fails.
        screens.add(controller.setup());
        // Handles any service start the screen sent while starting, so playback it began is
        // already under way.
        AppHost.runStartedServices();
        return controller;
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private static void tapRow(Activity activity, int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        AppHost.runStartedServices();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertOpens(AudioService service, Class<?> screen) {
        // The notification's tap target is read from the PendingIntent's saved Intent, which must
        // name the screen class and carry fromNotification set to true.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(content).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
        AudioService service = bindable(AudioService.class);
        Audio572618 screen = start(Audio572618.class).get();

        tapRow(screen, 0);
        assertTrue(service.isPlaying());
        assertEquals("Morning Beat", text(screen, R.id.track_title));
        // The clip was registered as 2000 ms, which the screen shows as 0:02.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The expanded list kept its owner, so the notification reopens this screen.
        assertOpens(service, Audio572618.class);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the current time blinks.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 1500 ms, then lets the resulting
        // seek reach the service; 1.5 s shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AppHost.runStartedServices();
        assertEquals("0:01", TimeFormatter.format(service.getPosition()));
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.next);
        // Next and then Previous move one entry each way, returning to the first track.
        assertEquals("Remote Groove", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Beat", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runStartedServices();
        assertTrue(service.isStopped());
        // After stop the title is cleared to an empty string rather than keeping the last track.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreKeptAndHandedToTheService() throws Exception {
        AudioService service = bindable(AudioService.class);
        ActivityController<Audio572618> controller = start(Audio572618.class);
        Audio572618 screen = controller.get();

        click(screen, R.id.indicator_shuffle);
        // The indicator buttons confirm each change with a toast naming the new mode.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat indicator's drawable follows the mode: the repeat-one icon for ONE_TRACK.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));

        // The submenus set the same modes without a toast.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(screen));
        // The latest toast is still the repeat button's, which shows that the menu items raised
        // none.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        // Kept in preferences: a new screen starts with them and hands them to the service's list.
        controller.pause().stop().destroy();
        AppHost.runStartedServices();
        Audio572618 again = start(Audio572618.class).get();
        // The mode is stored under REPEAT_MODE by its enum name in the screen's preference file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("audia.rap.noizy.musk.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(again));
    }

    private static int repeatIcon(Activity screen) {
        // Identifies the icon by the resource it was created from, which the drawable's shadow
        // records.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFinishedDownloadPlaysItsTrackFromTheReloadedPlaylist() throws Exception {
        bindable(AudioService.class);
        ActivityController<Audio572618> controller = start(Audio572618.class);
        // Download-then-play (context group 11) for the remote file: the screen asks the cache.
        controller.get().onContextItemSelected(new RoboMenu(app).add(11, 1, 0, "Download"));
        // The started service intent is the request to the cache, and it carries the PendingIntent
        // to fire once the file is saved.
        Intent download = shadowOf(app).getNextStartedService();
        PendingIntent whenDownloaded = download.getParcelableExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT");

        // The app is gone when the download finishes: the cache fires the intent at a new service.
        controller.pause().stop().destroy();
        // With AppHost reset and heard cleared, whatever plays next can only have been started by
        // the PendingIntent.
        AppHost.reset();
        heard.clear();
        recorder = PlaybackServiceTest.record(heard);
        // The service that receives this has been handed no list by any screen, so it must reload
        // the saved playlist by its id.
        whenDownloaded.send();
        AppHost.runStartedServices();

        AudioService service = AppHost.service(AudioService.class);
        services.add(service);
        assertTrue(service.isPlaying());
        assertEquals("Remote Groove", service.getCurrentItem().title);
        // The reloaded list keeps the id the screen saved, and the current index 1 is the remote
        // track.
        assertEquals("Audio572618/playlist_1012497_794668_572618", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The first broadcast after the reset must be the now-playing text of the downloaded
        // track.
        assertEquals("text:Remote Groove", heard.get(0));
    }

    @Test
    public void aTrackNamedByTheLaunchIntentPlaysOnStart() throws Exception {
        SoundboardService board = bindable(SoundboardService.class);
        // AutoPlayTrack 0 in the launch intent names the first soundboard entry, so it plays
        // during start without any tap.
        start(Robolectric.buildActivity(Audio572632.class,
                new Intent(app, Audio572632.class).putExtra("AutoPlayTrack", 0)));
        assertTrue(board.isPlaying());
        assertEquals("Air Horn", board.getCurrentItem().title);
    }

    @Test
    public void theSoundboardPlaysThroughItsServiceAndStopsWhenLeftButNotWhenRotated() throws Exception {
        SoundboardService board = bindable(SoundboardService.class);
        ActivityController<Audio572632> controller = start(Audio572632.class);

        tapRow(controller.get(), 1);
        assertTrue(board.isPlaying());
        assertEquals("Drum Roll", board.getCurrentItem().title);
        // Only the latest broadcast is checked, and it must report the Playing state.
        assertEquals("state:Playing", heard.get(heard.size() - 1));
        assertOpens(board, Audio572632.class);

        // A rotation followed by recreate is a configuration change, and the board must keep
        // playing through it.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        AppHost.runStartedServices();
        assertTrue(board.isPlaying());

        // userLeaving is the user leaving the screen, which, unlike the rotation above, stops the
        // board.
        controller.userLeaving();
        AppHost.runStartedServices();
        assertTrue(board.isStopped());
    }
}
