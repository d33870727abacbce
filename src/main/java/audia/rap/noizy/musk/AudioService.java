/*
 * Drives one MediaPlayer per track through a small state machine, with every change made on the
 * main thread. Commands come in through onStartCommand, and the playlist managers' callbacks are
 * posted to the same thread through each running service's handler. play and startTrack set up the
 * player and call prepareAsync. onPrepared, onCompletion and onError carry the sequence on, each
 * moving the playlist's current index before the next startTrack. Every state change passes
 * through setState, which copies it into the playlist, refreshes or drops the foreground
 * notification and broadcasts it.
 */
package audia.rap.noizy.musk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer: assets through their file
 * descriptor under the playlist folder, remote files and streams by URL. Screens bind it to read
 * its state and hand over their playlist, and send commands as started-service intents with the
 * actions of getPlayAction() and the like. Every change goes out as a local broadcast, and while
 * a track is loaded a notification reopens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing also means "start when ready": a track paused during preparation becomes Paused
     * and onPrepared then leaves it stopped.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Extras and broadcast actions are these prefixes plus a name, such as BROADCAST_PREFIX +
     * "STATE_CHANGED".
     */
    private static final String EXTRA_PREFIX = "audia.rap.noizy.musk.extra.";
    private static final String BROADCAST_PREFIX = "audia.rap.noizy.musk.broadcast.";
    /**
     * The channel is created in onCreate on API 26 and above, and every notification of
     * updateNotification uses it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    // The running services, for the playlist managers' static calls from their worker threads.
    private static final List<AudioService> running = new CopyOnWriteArrayList<AudioService>();

    /**
     * Playback errors in a row. The screens reset it with every hand-over of a list; a track that
     * gets prepared resets it too.
     */
    int errorCount;

    /**
     * The player type of the screen that drives the service: 0 the audio player, 1 the soundboard.
     * The PLAYER_TYPE extra of a command sets it, and every state broadcast carries it.
     */
    int playbackMode;

    /**
     * The static callbacks post through this handler, so the playlist hand-over runs on the thread
     * that also runs the commands and the player callbacks of a player created there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it guards every player call that needs a
     * prepared player: position, duration, seek and resume.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The title shown in the notification and broadcast; startTrack falls back to the track's uri.
     */
    private String nowPlayingText;

    /**
     * Set while a PLAY intent of the download-then-play path waits for its playlist to be loaded
     * by the manager. A screen handing over its own list switches it off.
     */
    private boolean autoPlay;
    /**
     * Compared against the loaded list's id in onPlaylistLoaded. The awaited track may be -1,
     * which play turns into the first track of the play order.
     */
    private String awaitedPlaylistId;
    private int awaitedTrack;

    /**
     * Called on a playlist manager's worker thread after a fresh load. A service waiting for this
     * playlist takes it and plays the awaited track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Iterating the copy-on-write list reads a snapshot, so a service added or removed
        // meanwhile cannot break the loop; each service decides for itself on its own handler.
        for (final AudioService service : running) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load for another playlist, or one arriving after stop has cleared
                    // autoPlay, is ignored.
                    if (service.autoPlay && loaded != null
                            && TextUtils.equals(service.awaitedPlaylistId, loaded.id)) {
                        // Cleared before playing, so a second load of the same list does not
                        // restart the track.
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.awaitedTrack);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with an expanded list. A service waiting for
     * this playlist takes it and plays the awaited track, as after a load.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; IMPORTANCE_LOW keeps the playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Registered so that the static load callbacks reach this instance; onDestroy removes it
        // first.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind may carry the PLAYER_TYPE extra too, so binding alone can switch the mode.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no known action only updates the player type.
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (getPlayAction().equals(action))
                onPlayIntent(intent);
            else if (getPauseAction().equals(action))
                pause();
            else if (getStopAction().equals(action))
                stop();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getNextAction().equals(action))
                next();
        }
        // If the process is killed, the system does not recreate the service, so playback is not
        // resumed.
        return START_NOT_STICKY;
    }

    // SoundboardService answers to its own actions.
    protected String getActionPrefix() {
        // The command actions are this prefix plus PLAY, PAUSE, STOP, PREVIOUS or NEXT.
        return "audia.rap.noizy.musk.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // May be null. The list is shared with the screen, which reads its current index.
    public void setPlaylist(Playlist playlist) {
        // Does not touch the player: the current track plays on even if the new list lacks it, and
        // play later compares items with AudioItem.areSame.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    // The track last started, kept after a stop; null before the first.
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // True while a track is loaded in the player: preparing, playing or paused.
    public boolean hasTrack() {
        // After a stop, or an error that ends playback, the player is released and this is false.
        return player != null;
    }

    // A track being prepared counts as playing: it starts as soon as it is ready.
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // True when the current track comes over the network rather than from the assets.
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    // Milliseconds; -1 until the track is prepared.
    public int getPosition() {
        // The prepared guard keeps these calls away from a player that has no data yet.
        return prepared ? player.getCurrentPosition() : -1;
    }

    // Milliseconds; -1 until the track is prepared.
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    // Moves a prepared track to the position and broadcasts it; otherwise does nothing.
    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the requested position, not one confirmed by the player.
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    // The modes live on the playlist; without one the defaults are reported.
    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, setRepeatMode drops the value and the getters report OFF and
        // SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void readPlayerType(Intent intent) {
        // Intents without the extra keep the current mode rather than reset it to 0.
        if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE"))
            playbackMode = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
    }

    /**
     * A PLAY intent with a playlist-load intent comes after a download, perhaps to a service that
     * was not running. Unless the service holds that playlist already, the manager loads it first,
     * the intent's title shows meanwhile, and the track plays when the list arrives.
     */
    private void onPlayIntent(Intent intent) {
        // With no index, -1 makes play start at the first track of the play order.
        int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // The playlist is loaded only when a load intent came and the service holds a different
        // list or none. A service already holding the intent's playlist plays the track at once.
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
            autoPlay = true;
            awaitedPlaylistId = playlistId;
            awaitedTrack = track;
            // Only the text is broadcast; the state stays as it was until the list arrives and the
            // track starts.
            setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            requestPlaylist(loadIntent);
        }
        else {
            play(track);
        }
    }

    private void requestPlaylist(PendingIntent loadIntent) {
        try {
            // The manager then loads the list and reaches this service through onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent ends the wait: nothing plays, and the intent's title
            // stays as the text.
            autoPlay = false;
        }
    }

    /**
     * Plays the track at the index. The paused current track resumes instead. An index outside the
     * list, such as -1 from a list without a current track, starts at the first of the play order.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // For example, index -1 resets the current index to -1, and MANUAL advance moves to the
        // first track of the play order. If that advance fails, as on an empty list, nothing
        // plays.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL))
                return;
            index = playlist.getCurrentIndex();
        }
        // Only a paused track that is the same item resumes. Any other track, or any other state,
        // starts from scratch.
        if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            }
            else {
                // Paused during preparation: Preparing again lets onPrepared start it once it is
                // ready.
                setState(PlayerState.Preparing);
            }
        }
        else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The index is set before TRACK_CHANGED goes out, so receivers reading the shared playlist
        // see the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player goes first, which also clears prepared so the checks never reach the new,
        // unprepared one.
        releasePlayer();
        currentItem = item;
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        // A null or empty title shows the uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before prepareAsync so onPrepared finds Preparing and starts the track. The
        // notification also appears here.
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                // A folder prefixes the asset path: folder "songs" and uri "a.wav" open "songs/a.wav".
                AssetFileDescriptor afd = getAssets().openFd(
                        playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                // Assets lie inside the package file, so the player gets the shared descriptor
                // with the asset's offset and length. The player takes what it needs during
                // setDataSource, so the descriptor is closed right after.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                // Remote files and streams are opened by their uri.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError continues on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open takes the same path as a failure while preparing. onError may
            // start the next track within this call; because errorCount rises each time, this
            // recursion stops after at most as many tracks as the list holds.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // A track paused while it was being prepared stays paused once it is ready.
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A prepared track breaks the run of failures.
        errorCount = 0;
        if (state == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * A finished track moves on by the repeat mode: ONE_TRACK plays it again, ALL_TRACKS wraps to
     * the first track after the last, and OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance applies the repeat mode. When it finds no next track, stop releases the player
        // and ends the started service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    /**
     * A track that cannot be played is reported, and the next track is tried as after a Next, until
     * every track of the list has failed in a row or there is no next track. Then playback stops,
     * and the error is reported after the stop so it stays on the screen.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Example with three tracks that all fail: counts 1 and 2 are below 3, so the next track
        // is tried; count 3 stops playback, so each track is tried once.
        errorCount++;
        Intent error = broadcast("ERROR");
        // nowPlayingText is read before startTrack replaces it, so the message names the track
        // that failed.
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        if (playlist != null && errorCount < playlist.size()
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            // Sent before startTrack, so receivers get ERROR before the next TRACK_CHANGED.
            broadcaster.sendBroadcast(error);
            startTrack(playlist.getCurrentIndex());
        }
        else {
            // stop broadcasts STATE_CHANGED first; the error follows, so it is the last word on
            // the screen.
            stop();
            broadcaster.sendBroadcast(error);
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // In Paused or Stopped, a pause does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing) {
            // The player has not started yet, so only the state changes; onPrepared then leaves it
            // unstarted.
            setState(PlayerState.Paused);
        }
    }

    // Stops playback and any wait for a playlist. The last track stays the current item.
    private void stop() {
        // A late playlist load can no longer start a track.
        autoPlay = false;
        releasePlayer();
        // The check avoids a second STATE_CHANGED when the service is already stopped.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
        // Ends the started part of the service; a screen still bound keeps it alive.
        stopSelf();
    }

    // Without a next track (the last one, repeat not ALL_TRACKS) the current one plays on.
    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            startTrack(playlist.getCurrentIndex());
    }

    // Without a previous track (the first one, repeat not ALL_TRACKS) the current one plays on.
    private void previous() {
        if (playlist != null && playlist.previous())
            startTrack(playlist.getCurrentIndex());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so prepared never outlives one.
        prepared = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    // The playlist records the state too; the screen saves it with the list position.
    private void setState(PlayerState newState) {
        state = newState;
        // The shared playlist keeps the state so the screen can save it with the list position.
        if (playlist != null)
            playlist.playerState = newState;
        // The notification is updated before the broadcast, from the same new state.
        updateNotification();
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playbackMode);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the service in the foreground with the now-playing notification while a track is
     * loaded. Tapping it reopens the playlist's owner screen with "fromNotification".
     */
    private void updateNotification() {
        // Stopped is the only state without a notification; the foreground status goes with it.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClass != null) {
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // reuses an instance of the owner screen already on the stack.
            Intent intent = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // One pending intent, request code 0, is reused; FLAG_UPDATE_CURRENT replaces its
            // extras with this intent's.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every state change; repeating it with the same id updates the notification in
        // place.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private Intent broadcast(String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // be in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
