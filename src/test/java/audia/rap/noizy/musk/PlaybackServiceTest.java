/*
 * Robolectric tests that drive AudioService directly through onStartCommand intents, with no
 * screens, checking its broadcasts, movement at the ends of the list per repeat mode, and recovery
 * from player errors. registerMedia gives the media player shadow each source's duration, and
 * record turns service broadcasts into short strings; both are static and shared with
 * PlaybackScreenTest. setUp builds the soundboard list from resources, hands it to a newly created
 * service, and keeps the shadow of every MediaPlayer created. Each command is followed by draining
 * the main looper, so preparation and completion callbacks run before anything is asserted.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's own rules: its broadcasts, the ends of the list per repeat mode, player errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Prefixes of the service's action and extra names; record strips BROADCAST from each action
     * to get the event name.
     */
    static final String BROADCAST = "audia.rap.noizy.musk.broadcast.";
    static final String EXTRA = "audia.rap.noizy.musk.extra.";
    /**
     * Both point at the stub server that PlaybackScreenTest starts on the same port.
     */
    static final String REMOTE = "http://127.0.0.1:8765/audio/remote.wav";
    static final String STREAM = "http://127.0.0.1:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private List<DataSource> sources;
    private BroadcastReceiver recorder;

    /**
     * The decoder's part: each bundled clip lasts 2 s, the remote file and the stream 3 s. Returns the data
     * sources of the clips, the remote file and the stream.
     */
    static List<DataSource> registerMedia(String... assets) throws IOException {
        // Asset descriptors are keyed by their offset, so the same asset opened later by the
        // service maps to the source registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<DataSource> sources = new ArrayList<>();
        for (String path : assets) {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
            sources.add(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
            // MediaInfo(2000, 0) is a 2000 ms clip with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(sources.get(sources.size() - 1), new ShadowMediaPlayer.MediaInfo(2000, 0));
            afd.close();
        }
        for (String url : new String[] {REMOTE, STREAM}) {
            sources.add(DataSource.toDataSource(url));
            // 3000 ms each, which finishTrack's 3100 ms idle is sized to outlast.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        return sources;
    }

    /** Records the service's broadcasts as "state:Playing", "text:...", "error:...", "position:...". */
    static BroadcastReceiver record(List<String> heard) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The part of the action after the prefix picks the label, and actions not listed
                // below are ignored.
                String event = intent.getAction().substring(BROADCAST.length());
                if (event.equals("STATE_CHANGED"))
                    heard.add("state:" + intent.getStringExtra(EXTRA + "STATE"));
                else if (event.equals("NOW_PLAYING_TEXT_CHANGED"))
                    heard.add("text:" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                else if (event.equals("ERROR"))
                    heard.add("error:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                else if (event.equals("POSITION_CHANGED"))
                    heard.add("position:" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String event : new String[] {"NOW_PLAYING_TEXT_CHANGED", "ERROR", "POSITION_CHANGED"})
            filter.addAction(BROADCAST + event);
        // An intent matches only if the filter holds every category it carries, so broadcasts
        // tagged CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws IOException {
        sources = registerMedia("Audio572632/air_horn.wav", "Audio572632/drum_roll.wav");
        // Shadows are kept in creation order, so players.size() counts how often a track was
        // opened in a new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        recorder = record(heard);
        // The soundboard's list as its screen builds it: two clips, a remote file and a stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio572632/playlist_1012497_794668_572632";
        // The four resource arrays give the entries' files, titles, descriptions and types in
        // parallel, so index n in each describes the same track.
        playlist = expander.fromResources(app, R.array.Audio572632_track_files, R.array.Audio572632_track_titles,
                R.array.Audio572632_track_descriptions, R.array.Audio572632_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        ShadowMediaPlayer.setCreateListener(null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", track);
        // Sent with no flags and startId 1; idle() then lets preparation and start callbacks run.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void finishTrack() {
        // 3100 ms outlasts the longest registered source (3000 ms), so whatever is playing reaches
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void playPauseResumeSeekAndStopAreBroadcast() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("text:Drum Roll", "state:Preparing", "state:Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        service.seekTo(500);
        idle();
        assertEquals(500, service.getPosition());
        send(service.getPlayAction(), 1);
        // The paused track resumes instead of starting again.
        assertEquals(1, players.size());
        // Indices 3 to 5 follow the first three broadcasts from starting play: pause, the seek to
        // 500, then resume.
        assertEquals(Arrays.asList("state:Paused", "position:500", "state:Playing"), heard.subList(3, 6));

        send(service.getStopAction(), -1);
        assertEquals("state:Stopped", heard.get(6));
        assertFalse(service.hasTrack());
        // -1 means no track is loaded.
        assertEquals(-1, service.getPosition());
        // The player was released, which leaves its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The service ended itself with stopSelf rather than waiting for an outside stop.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndsOfTheListFollowTheRepeatMode() {
        // OFF: Next and Previous stay at the ends, and the last track ends playback.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), -1);
        // Index 3 is the last of the four entries, so Next had nowhere to go.
        assertEquals(3, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Two players, for track 3 and track 0: Next at the end and Previous at the start opened
        // none.
        assertEquals(2, players.size());

        // ONE_TRACK plays a finished track again; Next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        // A third player means the finished track was opened again from the start.
        assertEquals(3, players.size());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        // Previous from 0 wraps to 3, and Next from 3 then wraps back to 0.
        assertEquals(3, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPlayAction(), 3);
        finishTrack();
        // Track 3 finishing moves on to 0 and keeps playing instead of stopping.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsReportedAndTheNextOneTried() {
        // The remote file cannot be opened, and the stream fails while playing.
        ShadowMediaPlayer.addException(sources.get(2), new IOException("no route"));
        send(service.getPlayAction(), 2);
        assertEquals(Arrays.asList("text:Remote Groove", "state:Preparing", "error:Unable to play Remote Groove",
                "text:Noizy Radio", "state:Preparing", "state:Playing"), heard);
        // A track that gets prepared ends the run of errors.
        assertEquals(0, service.errorCount);

        heard.clear();
        // players.get(1) is the stream's player, since the first one was made for the remote file
        // that failed to open.
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        // No track after the last: playback stops, and the error comes after the stop so it stays shown.
        assertEquals(Arrays.asList("state:Stopped", "error:Unable to play Noizy Radio"), heard);

        // ALL_TRACKS always has a next track; once every track has failed in a row, playback stops.
        for (DataSource source : sources)
            ShadowMediaPlayer.addException(source, new IOException("gone"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Cleared so the run below counts only its own failures.
        service.errorCount = 0; // as the screens do with every hand-over of their list
        send(service.getPlayAction(), 0);
        // Four failures in a row, one for each entry, end the ALL_TRACKS loop and stop playback.
        assertEquals(4, service.errorCount);
        assertTrue(service.isStopped());
    }
}
