/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, stop, seek, skip and mode requests to a bound AudioService, while the
 * seek bar, time texts, title and play/pause buttons follow the service's state. The list comes
 * either straight from resource arrays or through a playlist manager service that loads, expands
 * and saves it and answers with local broadcasts, which PlaylistManagerReceiver handles;
 * AudioServiceReceiver keeps the controls in step with playback broadcasts. Binding and receiver
 * registration happen in onStart and are undone in onStop, so code that needs the service checks
 * audioService for null. Per-track context menu actions show track info in managed dialogs, manage
 * offline copies through an AudioCacheService, share text, or hand a track to SetRingtoneService
 * once the write-settings and storage grants exist.
 */
package audia.rap.noizy.musk;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons, and the adapter's
 * item-click and context-menu listener. Row taps therefore reach onItemClick and playTrackAt, and
 * long presses reach onCreateContextMenu in this class.
 */
public class Audio572618 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is the material
     * one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Starts at -1, meaning unset, until onCreate replaces it with DefaultTitleHelper's title
     * resource. The share actions fall back to that title when they have no track text.
     */
    int defaultTitleResId = -1;

    /**
     * Registered in onStart for the five playback broadcasts and removed in onStop. Every
     * broadcast is dropped unless the bound service is playing a list that matches this screen's
     * playlist, so playback started from another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra must hold the name of a PlayerState constant, because valueOf throws
            // for any other string, including null.
            if ("audia.rap.noizy.musk.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("audia.rap.noizy.musk.extra.STATE");
                intent.getIntExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(newState)) {
                    case Preparing:
                        // A track is about to start: the title takes the service's now-playing
                        // text, the pause button shows, any paused blink stops, and the position
                        // resets to zero before real position updates arrive.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The play button shows, and the elapsed time blinks until a later state calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track text. A stopped player thus keeps the no-track text but loses a
                        // stale track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the list reflects the new playback state
                // for the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("audia.rap.noizy.musk.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same units as the seek bar's range, which
                // refreshPlayerControls sets with setMax(getDuration()). The elapsed text is
                // formatted from the same value.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("audia.rap.noizy.musk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("audia.rap.noizy.musk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("audia.rap.noizy.musk.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. A real text is
                // replaced by an empty one while the service is stopped and the title shows
                // something other than no-track, which matches the blanking in the Stopped case.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }

                setTitleText(newText);
            }
            else if ("audia.rap.noizy.musk.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("audia.rap.noizy.musk.broadcast.ERROR".equals(action)) {
                // The title shows an error only when a message is present; otherwise the title is
                // left as it is.
                String errorMessage = intent.getStringExtra("audia.rap.noizy.musk.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Listens for SetRingtoneService's success and error actions. Both branches are empty, so
     * neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("audia.rap.noizy.musk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts, whose actions all start with getActionPrefix().
     * LOADED and EXPANDED install the manager's current list in this screen and, where needed, in
     * the service. NOT_LOADED falls back to expanding from resources, and ERROR acts only on a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // True when the service's list matches the old screen list, or when the service
                // has no list at all. It stays false without a service, so the later
                // audioService.setPlaylist call never runs on a null service.
                boolean wasPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist != null)
                        wasPlayingPlaylist = playingPlaylist.matches(playlist);
                    else
                        wasPlayingPlaylist = true;
                }

                // in case the loaded playlist is missing shuffle mode or
                // repeat mode data, use the current values
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the manager's static current list. A null result leaves the screen's
                // playlist and the service untouched.
                Playlist newPlaylist = getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already refers to the new list here. The identity check
                    // inside assignPlaylistToService therefore compares the service's list with
                    // the new one.
                    assignPlaylistToService(playlist);

                    // The icons read the modes back from preferences. These are the same modes
                    // just copied onto the new list.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the newly loaded playlist, so it will be loaded in the future
                    savePlaylist();

                    // Setting the list again also resets the service's error count, even when
                    // assignPlaylistToService returned early without touching the service.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerControls();

                    // Restarts the elapsed-time blink for a service that is paused on this list,
                    // so a reload keeps the paused display.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                // The manager's PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Installs the list like PLAYLIST_LOADED, but does not save it or refresh the
                // controls; expandPlaylist already asked the manager to save after expanding.
                boolean wasPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist != null)
                        wasPlayingPlaylist = playingPlaylist.matches(playlist);
                    else
                        wasPlayingPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                // nothing to do for this broadcast
            }
            else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expansion failure
                // needs action: stopping the animation that expandPlaylist started.
                String statusType = intent.getStringExtra(
                        "audia.rap.noizy.musk.PlaylistManager.extra.STATUS");
                if (statusType != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusType);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void assignPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a list that is
        // neither this screen's list nor a match for the new one, the method returns without
        // touching the service, and its playback carries on.
        if (audioService != null && newPlaylist != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                // clearLoadState runs whenever the service has a list, before any comparison is
                // made.
                Playlist.clearLoadState();
                if (!asPlaylist.isIdentical(playlist)) {
                    if (!asPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Worked case: the service is on index 3, but a reload moved that track to
                    // index 5. The item at 3 is no longer the service's current item, so indexOf
                    // finds 5; indexOfUri is the second try when the item's fields changed but its
                    // uri did not.
                    int newPos = asPlaylist.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(
                            asPlaylist.getItem(newPos), audioService.getCurrentItem())) {
                        // try to find the track in the reloaded playlist
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            newPos = newPlaylist.indexOf(curTrack);
                            if (newPos == -1) {
                                // didn't find the track, try again with the track uri
                                newPos = newPlaylist.indexOfUri(curTrack.uri);
                            }
                        }
                        else {
                            newPos = -1;
                        }
                    }

                    // set the new current track, if it was found
                    if (newPlaylist.isValidIndex(newPos))
                        newPlaylist.setCurrentIndex(newPos);
                }
                // use the audioService's player state for the new playlist
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever both service and list exist, except for the early return above. The
            // error count is reset so the new list does not inherit earlier failures.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds share text for one item. A titled item gives its title plus an optional bracketed
     * part of artist, album and year joined by commas; for example title Song, artist Band, no
     * album, year 1999 gives Song (Band, 1999). A web link appends its uri after a space. An
     * untitled item uses its uri alone, and a null item gives an empty core. The result always
     * goes through the listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String albumTitle = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbumTitle || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbumTitle) {
                            title = title + ", " + albumTitle;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveAlbumTitle) {
                        title = title + albumTitle;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isWebLink()) {
                    // item is a web item; append the web url
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                nowPlayingText = title;
            }
            else {
                // there is no title; use the uri for now playing text
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Remember which action and track wait for a permission answer; -1 in either means nothing is
     * pending. They are cleared after every permission result and on every refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * requestCode is MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM (1, 2, 3). The same value
     * serves as the permission request code, which onRequestPermissionsResult maps back to a
     * ringtone type. When storage permission is already granted, the track is set at once without
     * asking.
     */
    private void requestWritePermission(int requestCode, final int track) {

        pendingRequestCode = requestCode;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ask the user for the write permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // showConfirmDialog wires one listener to both buttons, so which
                                // tells OK from Cancel. Any answer other than OK drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio572618.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // no explanation needed -- request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the menu group to its RingtoneManager type. Any other code sets nothing, but
            // the pending state is still cleared.
            switch (requestCode) {
                case MENU_RINGTONE:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Used by the binds in onStart and playTrackAt. On connect the service is cached and the
     * controls refreshed, then the lists are matched up: a matching non-empty service list
     * replaces the screen's list, so both hold one object; an empty or missing service list
     * receives the screen's list; a different non-empty list keeps playing. Auto-play runs only
     * after this, so the index refers to the list the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerControls();

            // if the audio service is paused, start blinking
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                if (asPlaylist != null && asPlaylist.size() != 0) {
                    if (playlist.matches(asPlaylist)) {
                        playlist = asPlaylist;
                        audioService.errorCount = 0;
                        // Whenever this screen adopts the service's list or hands over its own,
                        // the service's auto-play is switched off and its error count reset.
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(asPlaylist);
                    }
                }
                else {
                    // audio service's playlist is null or empty; give it the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // if a track was specified, play it
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service is told to use audio_cache.dat as its current file and
     * then to merge in and delete this screen's own Audio572618_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio572618_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops playlistLoader along with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick switches the elapsed-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the view. stopBlinking leaves it visible again. The view is
     * read from the field on each tick because setCurrentTimeText may look it up later.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            TextView timeView = currentTimeView;
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track-info state. These fields survive recreation through onSaveInstanceState and supply
     * what fillTrackInfoFields shows. showingTrackInfo is true while the info dialog is up; the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info is being fetched while the progress dialog shows.
     * metadataTask is that fetch, kept so the dialog's cancel and onDestroy can stop it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * hasNewHtml compares stream uris with this value. It is saved and restored under the
     * LastBad7Html key. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * The inflated body of the info dialog. onCreateDialog creates it; fillTrackInfoFields and
     * onSaveInstanceState search it for views.
     */
    private View trackInfoView;

    /**
     * Ends the wait for track info: the task and its pending item are dropped, so a restart does
     * not fetch again. The caller removes the progress dialog.
     */
    void dismissWaitDialog() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * A newly filled info dialog starts at the top of its text.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs when stream metadata arrives, or when a stream uri needs no request. The wait state is
     * cleared at once; the UI work is posted to handler, which removes the progress dialog, fills
     * the track-info fields and shows the info dialog. Stream details go into trackInfoShoutcast
     * as lines for status, listeners, peak, maximum and bitrate, and artist, album and year are
     * blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        dismissWaitDialog();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(MENU_GETTING_INFO_DIALOG);

                    String newline = System.getProperty("line.separator");
                    String infoTitle;
                    String shoutcastInfo = "";

                    // The empty instance is compared by reference, so only the shared empty value
                    // counts as having no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // With a song title, the heading is the item title, a blank line, then the
                        // song title; for example a station item Station playing Now Song shows
                        // Station, an empty line, Now Song.
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title
                                    + newline + newline
                                    + metadata.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        shoutcastInfo = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }

                    trackInfoTitle = infoTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // set flag before showing dialog
                    //  so it can be restored on orientation change
                    showingTrackInfo = true;
                    showDialog(MENU_TRACKINFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing, then redraws the rows if any record changed. The owning screen is
     * reached through the activity field. isCancelled is checked before each item, so the cancel
     * in onStop ends the loop early.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio572618 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updateRequired = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Wi-Fi state and the auto-download setting are read once per pass, not once per
                // item.
                boolean onWifi = ConnectivityChecker.isWifiConnected();
                boolean autoDownloadAllTracks = ConnectivityChecker.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service plays a list that
                    // matches this one. Otherwise AudioItem.empty() is used as the current item.
                    boolean activityIsPlaying = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (activityIsPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i=0; i<n; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.isTracked(uriString)) {

                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uriString);
                            // A record flagged as downloaded keeps the flag only on Wi-Fi with its
                            // file present; otherwise the flag is cleared. A record with
                            // DOWNLOADED status but no flag gains the flag under the same
                            // condition, or drops back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                    updateRequired = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                updateRequired = true;
                            }
                            // Queued entries start downloading only when auto-download is on and
                            // the item is a downloadable, non-live track. PLAYING or STREAMING
                            // entries that are not the current item of this list are set to
                            // STOPPED.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (autoDownloadAllTracks && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING) {
                                if (!activityIsPlaying || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                    updateRequired = true;
                                }
                            }
                        }
                        // The current item's record then follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. Any other service state skips
                        // to the next item and marks no change.
                        if (activityIsPlaying && isCurrentItem) {
                            // check audio service and set corresponding status
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheItem.CacheStatus.PLAYING);
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uriString,
                                        CacheItem.CacheStatus.PAUSED);
                            }
                            else {
                                continue;
                            }
                            updateRequired = true;
                        }
                    }
                }
                else {
                    // no audio service, only update the download status
                    int n = activity.playlist.size();
                    for (int i=0; i<n; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.uri;
                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uriString);
                            // The same file checks as above, without the playback updates.
                            // continue skips the change flag when a record already agrees with the
                            // disk.
                            if (cacheItem.downloaded) {
                                if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uriString, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updateRequired = true;
                        }
                    }
                }
            }

            // The task is declared with raw types, so the flag goes back to onPostExecute boxed as
            // an Object.
            return new Boolean(updateRequired);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, or a screen without its list view, leaves the rows as they are.
            Boolean updateRequired = (Boolean) result;
            if (!isCancelled() && updateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a cache service or with a null or empty file name. Otherwise the file is
     * looked up at that path, the cache entry's fileName.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml; with lastBadHtml null,
     * every non-null uri counts as new. onPrepareDialog uses it to choose between requesting
     * stream metadata and showing the info dialog at once.
     */
    boolean hasNewHtml(String uriString) {

        // a new html file is present if the given url is non-null and doesn't
        // match the last bad html file found

        if (uriString == null)
            return false;

        if (!uriString.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // callback when an item in the list is clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; all others start playback through playTrackAt.
        if (position < 0)
            return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    // callback when an item in the list displays the context menu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Each entry's group id names the action, and its item id carries the row position, which
        // onContextItemSelected reads back as the track index. A missing playlist or an invalid
        // position adds nothing. Each action needs its enabled flag, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

        }
    }

    /**
     * Always yields audio_event: the lower-cased word audio plus _event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Treats the device as a phone when the telephony manager is missing or reports any phone type
     * other than PHONE_TYPE_NONE. Only a device that reports no phone type gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Context menu group ids. MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also serve as
     * permission request codes, so their values 1, 2 and 3 must stay equal to
     * REQUEST_WRITE_PERMISSION plus 0, 1 and 2.
     */
    private static final int MENU_TRACKINFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;

    /**
     * Further group ids that onContextItemSelected handles; onCreateContextMenu in this class adds
     * none of them.
     */
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_QUEUEDOWNLOAD = 12;
    private static final int MENU_STOPDOWNLOAD = 13;
    private static final int MENU_SETAUTOOFFLINE = 18;
    private static final int MENU_REMOVEOFFLINE = 19;

    /**
     * From Android M on, the system write-settings grant has to be checked. Earlier versions need
     * no such grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        else {
            hasWriteSettings = true;
        }
        return hasWriteSettings;
    }

    /**
     * Stores the pending action and asks for confirmation. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult goes on to
     * requestWritePermission if the grant was given. Cancel or back clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:audia.rap.noizy.musk"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The group id chooses the action, and the item id is the track index set in
     * onCreateContextMenu. An item id of -1, or a group not listed, goes to the superclass. Every
     * listed group returns true, even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The fetch does not start here. The item is stored and the progress dialog shown, and
            // onPrepareDialog for that dialog starts the fetch.
            case MENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem itemData = playlist.getItem(trackIndex);
                    if (itemData != null) {
                        itemData.type.isLiveStream();
                        pendingTrackItem = itemData;
                        showDialog(MENU_GETTING_INFO_DIALOG);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                // Setting a sound needs two grants, in order: first the system write-settings
                // grant, then the storage write permission; after both, setTrackAs runs.
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(MENU_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(MENU_NOTIFICATION, trackIndex);
                }
                break;
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(MENU_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(MENU_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(MENU_ALARM, trackIndex);
                }
                break;
            case MENU_SHARE:
                // The text comes from nowPlayingText. An empty result falls back to the app title
                // inside the listening_to format. No playlist or no item shows an error toast
                // instead of sharing.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(trackIndex);
                        if (itemData != null) {
                            String text = nowPlayingText(itemData);
                            if (text.length() == 0) {
                                String appName = DefaultTitleHelper.getTitle(this, defaultTitleResId);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_DOWNLOAD:
                // Downloads are offered only for downloadable, non-live items. On completion, a
                // pending PLAY intent to AudioService carries the track index, playlist id,
                // manager prefix and title, and holds a nested pending intent that reloads this
                // playlist file. Each pending intent gets its own IdGenerator request code,
                // because pending intents that differ only in their extras would otherwise count
                // as one.
                if (playlist != null) {
                    AudioItem itemData = playlist.getItem(trackIndex);
                    if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
                        // generate id for custom pending intent
                        int itemId = IdGenerator.next();

                        Playlist activityPlaylist = playlist;
                        String trackTitle = itemData.title;

                        // create pending intent to be used when download is complete
                        Intent resultIntent = new Intent(
                                "audia.rap.noizy.musk.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", trackIndex);
                        resultIntent.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null) {
                            resultIntent.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_ID", activityPlaylist.id);
                        }

                        resultIntent.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_MANAGER_PREFIX", getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            resultIntent.putExtra("audia.rap.noizy.musk.extra.TITLE", trackTitle);
                        // intent to load the activity playlist when the download completes
                        Intent loadPlaylistIntent =
                                createLoadIntent(
                                        playlistFilename);
                        resultIntent.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));

                        // create a pending intent from the result intent
                        PendingIntent pendingResult = PendingIntent.getService(this, itemId,
                                resultIntent, 0);

                        // With the cache service bound, startDownload is called directly.
                        // Otherwise a DOWNLOAD intent starts the cache service with the uri,
                        // auto-play on and the completion intent.
                        if (pendingResult != null) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemData.uri,
                                        false, true, pendingResult);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "audia.rap.noizy.musk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("audia.rap.noizy.musk.extra.FROM_URI",
                                        itemData.uri);
                                downloadIntent.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT",
                                        pendingResult);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_PLAY:
            // Both play entries start the track at once through playTrackAt.
            case MENU_PLAY_NOW:
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track. They go to the service as intents, not direct calls.
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Queues a download without auto-play: a direct download call when the cache service
            // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case MENU_QUEUEDOWNLOAD:
                if (playlist != null) {
                    AudioItem itemData = playlist.getItem(trackIndex);
                    if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemData.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "audia.rap.noizy.musk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("audia.rap.noizy.musk.extra.FROM_URI",
                                    itemData.uri);
                            downloadIntent.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_STOPDOWNLOAD:
                // Cancelling needs the bound cache service; unlike downloads and deletes, it has
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem itemData = playlist.getItem(trackIndex);
                    if (itemData != null) {
                        // cancel the download, if it is running
                        audioCacheService.cancelDownload(itemData.uri);
                    }
                }
                break;
            case MENU_SETAUTOOFFLINE:
                // Resets the track's stored playback progress to 0. When the track is this list's
                // current one, the player also seeks to the start. The rows redraw only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_REMOVEOFFLINE:
                // Deletes the offline copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem itemData = playlist.getItem(trackIndex);
                    if (itemData != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemData.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "audia.rap.noizy.musk.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("audia.rap.noizy.musk.extra.FROM_URI",
                                    itemData.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * settingsType must be 1, 2 or 4 (ringtone, notification, alarm). The checks run in order:
     * storage state equal to Environment.MEDIA_MOUNTED (so read-only media fails), a
     * valid track, not a live stream, and a phone for ringtones.
     */
    private void setTrackAs(final int trackIndex, final int settingsType) {
        // confirm that the SD card is accessible and if so, attempt to set the ringtone
        // otherwise indicate the failure
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(settingsType)), Toast.LENGTH_LONG).show();
            return;
        }

        // The track must be a valid index in a loaded playlist. hasTelephony is checked again
        // here, which also covers the calls from onRequestPermissionsResult and
        // requestWritePermission.
        if (playlist != null) {
            AudioItem itemData = null;
            if (playlist.isValidIndex(trackIndex))
                itemData = playlist.getItem(trackIndex);
            if (itemData != null) {
                if (itemData.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(settingsType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && settingsType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The work happens in SetRingtoneService, which receives the item, the playlist
                // folder and the RingtoneManager type.
                Intent toneIntent = new Intent(this, SetRingtoneService.class);
                toneIntent.putExtra("audia.rap.noizy.musk.SetRingtoneService.AUDIO_ITEM", itemData);
                toneIntent.putExtra("audia.rap.noizy.musk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                toneIntent.putExtra("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_TYPE", settingsType);
                startService(toneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int settingsType) {
        int resId;
        switch (settingsType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }
        return getString(resId);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background. The item colour is still
     * applied to the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int itemColor) {

        // Looked up on each call rather than cached; missing controls only skip the background
        // colour, and the tints are still applied.
        LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(itemColor);
    }

    private int toolbarColor;

    /**
     * Preference file that holds the repeat and shuffle modes, read through getPrefs. The list
     * scroll position uses the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "audia.rap.noizy.musk.AudioActivity";
    /**
     * Base request code; onRequestPermissionsResult treats it and the next two values as ringtone,
     * notification and alarm requests.
     */
    private static final int REQUEST_WRITE_PERMISSION = 1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 0x32;

    /**
     * File name the playlist manager loads from and saves to for this screen, sent with every
     * LOAD, SAVE and EXPAND intent and with the download's reload intent.
     */
    String playlistFilename = "Audio572618_playlist.json";

    // The rest of what makes the playlist this screen's own: its title, resource arrays and name,
    // and its playlist manager. Audio572629, the same screen under another name, sets these fields
    // in its constructor and overrides these methods with its own manager's.
    int titleResId = R.string.Audio572618_activity_title;
    /**
     * One entry per track in each array. They go to Playlist.isExpandable, to the expander in
     * onCreate and to the manager's EXPAND intent.
     */
    int filesResId = R.array.Audio572618_track_files;
    int titlesResId = R.array.Audio572618_track_titles;
    int descriptionsResId = R.array.Audio572618_track_descriptions;
    int typesResId = R.array.Audio572618_track_types;
    String playlistName = "Audio572618/playlist_1012497_794668_572618";

    /**
     * Each of these methods passes straight through to the static Audio572618_PlaylistManager, so
     * the rest of the class reaches the manager only through them.
     */
    Class<?> getPlaylistManagerClass() {
        return Audio572618_PlaylistManager.class;
    }

    String getActionPrefix() {
        return Audio572618_PlaylistManager.getActionPrefix();
    }

    Playlist getCurrentPlaylist() {
        return Audio572618_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audio572618_PlaylistManager.setCurrentPlaylist(playlist);
    }

    PlaylistStatus readStatus() {
        return Audio572618_PlaylistManager.readStatus(this);
    }

    boolean isLoadingOrExpanding() {
        return Audio572618_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean isExpanding() {
        return Audio572618_PlaylistManager.isExpanding(this);
    }

    boolean isSavingOrExpanding() {
        return Audio572618_PlaylistManager.isSavingOrExpanding(this);
    }

    Intent createLoadIntent(String filename) {
        return Audio572618_PlaylistManager.createLoadIntent(this, filename);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingConfig;

    /**
     * Tints for active and inactive controls. These starting values stay only until
     * applyToolbarColors finds an item colour or a toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * playlistExpandable means the list comes through the manager (load, expand, save) rather than
     * straight from resources. needRefresh means the refresh menu item is shown. Both survive
     * recreation through saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;

    /**
     * The last text passed to setTitleText. It is restored on recreation and compared with the
     * no-track string to decide whether the title may be replaced.
     */
    private String statusText;
    private int rotation = -1;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, normally the UI thread. Task callbacks
     * post their dialog work to it.
     */
    final Handler handler = new Handler();

    /**
     * One toast reused by showToast, so successive mode messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    private MenuItem refreshMenuItem;

    /**
     * True only while a refresh animation was asked for but the menu item did not exist yet.
     * onCreateOptionsMenu starts the animation once the item exists, and saved state carries the
     * flag across recreation.
     */
    private boolean refreshAnimating;

    /**
     * autoPlayTrack is an index from the launching intent, -1 for none. autoPlayPending asks to
     * start at track 0 once both the list and the service are ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * bindRequested marks a bindService call that has not yet been undone. onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * The screen's list. onServiceConnected may replace it with the service's matching list
     * object, and PlaylistManagerReceiver with the manager's list.
     */
    Playlist playlist;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private AudioCacheApi playlistLoader;

    /**
     * Switches for the context menu actions, checked both when the menu is built and when an entry
     * is chosen. showShare controls the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    /**
     * View references looked up lazily. onStop nulls titleView and seekBar, and they are found
     * again when next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ids for the managed dialogs that showDialog shows and removeDialog drops.
     */
    static final int MENU_TRACKINFO_DIALOG = 2;
    static final int MENU_GETTING_INFO_DIALOG = 3;

    /**
     * Each managed dialog is created once per id until removeDialog drops it; its contents are
     * filled later in onPrepareDialog. The info dialog's view is kept in trackInfoView, and both
     * its OK button and cancelling clear showingTrackInfo so a restart does not reopen it.
     * Cancelling the progress dialog stops the running fetch and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case MENU_TRACKINFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case MENU_GETTING_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running. Once dismissWaitDialog has cleared
                        // metadataTask, cancelling does nothing here, and the dialog is removed by
                        // the code that finished the fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(MENU_GETTING_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields while the dialog is being shown.
     */
    void fillTrackInfoFields() {
                // Artist, album, year, stream info and description each show their heading,
                // divider and text only when the field is non-empty; otherwise all three are
                // hidden with GONE. The title always shows and falls back to track_has_no_title.
                if (showingTrackInfo) {

                    if (trackInfoView != null) {

                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        TextView artistText;
                        View artistHeading;
                        View artistLine;
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        TextView albumText;
                        View albumHeading;
                        View albumLine;
                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        TextView yearText;
                        View yearHeading;
                        View yearLine;
                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        TextView shoutcastText;
                        View shoutcastHeading;
                        View shoutcastLine;
                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        TextView descriptionText;
                        View descriptionHeading;
                        View descriptionLine;
                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // restore the saved scroll position once laid out
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted, so it runs after the new text has been
                                    // laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MENU_TRACKINFO_DIALOG:
                fillTrackInfoFields();
                break;
            case MENU_GETTING_INFO_DIALOG:
                // start the task that gathers the track info
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // A live stream whose uri equals lastBadHtml skips the request and shows the
                    // info dialog with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // StreamInfoListener receives this screen and the item. metadataTask
                            // keeps the task so the progress dialog's cancel can stop it.
                            HttpMetadataTask httpMetadataTask = new HttpMetadataTask(new StreamInfoListener(this, item));
                            metadataTask = httpMetadataTask;
                            httpMetadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                        break;
                    }

                    pendingTrackItem = item;
                    // Listener shared by the asset and remote tasks. It copies the fields from
                    // TrackInfo, clears the wait state, and posts the UI work to handler. A
                    // missing or empty title falls back to the list item's title; for example
                    // untagged audio for track Intro shows Intro.
                    AssetRetrievalListener infoListener = new AssetRetrievalListener() {
                        @Override
                        public void onTrackInfoReceived(final TrackInfo info) {
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            dismissWaitDialog();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(MENU_GETTING_INFO_DIALOG);
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(MENU_TRACKINFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(infoListener);
                        metadataTask = assetMetadataTask;
                        try {
                            String fileName = item.uri;
                            // A folder prefixes the asset path: folder "songs" and uri "a.mp3"
                            // open "songs/a.mp3". A list still loading after recreation has none.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd opens only uncompressed assets. A missing or compressed file
                            // throws, and the catch clears the wait and removes the dialog.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            dismissWaitDialog();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the pending item only if no newer request
                                        // replaced it in the meantime.
                                        if (pendingTrackItem == item)
                                            pendingTrackItem = null;
                                        removeDialog(MENU_GETTING_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                else {
                    // With no pending item there is nothing to fetch. The progress dialog is
                    // removed by a posted task, which runs after this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(MENU_GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Hands the list to the manager through setCurrentPlaylist, then starts the manager with a
     * SAVE action and this screen's file name. The PLAYLIST_SAVED broadcast that may follow needs
     * no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getActionPrefix() + "action.SAVE", null, this,
                getPlaylistManagerClass());
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", playlistFilename);
        setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An itemColor of -1 means no explicit colour: the active tint then comes from the toolbar
     * theme's control colour, and without a theme activeColor stays as it was. The inactive tint
     * is the theme's disabled form of the active one, or equals it without a theme. Transport
     * buttons, title and times take the active tint; the shuffle and repeat indicators start
     * inactive until their update methods recolour them by mode.
     */
    private void applyToolbarColors(int itemColor) {
        if (itemColor != -1) {
            activeColor = itemColor;
        }
        else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createTheme(this, toolbarTheme));
            }
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.createTheme(this, toolbarTheme), activeColor);
        }

        ImageView playButton;
        playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton;
        pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView;
        titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView;
        timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls stub is inflated before the buttons are looked up, the
        // list view and layout manager exist before refreshPlaylistView runs, and saved state is
        // read before the playlist branch, whose max-age choice depends on the restored track-info
        // flags.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleResId);

        // setInflatedId(View.NO_ID) leaves the inflated controls with their own
        // layout id. If inflation yields nothing, the stub is hidden.
        ViewStub stubview = (ViewStub)this.findViewById(R.id.music_controls);
        if (stubview != null) {
            stubview.setLayoutResource(R.layout.music_controls);
            stubview.setInflatedId(View.NO_ID);
            if (stubview.inflate() == null) {
                stubview.setVisibility(View.GONE);
            }
        }

        // All six control buttons send their clicks to onClick; any missing from the layout are
        // skipped.
        ImageButton button;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null){
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null){
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A defaultTitleResId of -1 means unset; it is then replaced by the title resource id.
        defaultTitleResId = defaultTitleResId != -1 ? defaultTitleResId : DefaultTitleHelper.getTitleResId(this);

        // true when track info was showing or being fetched before a restart
        boolean restoringTrackInfo;
        // The keys here mirror onSaveInstanceState. A saved pending item means a fetch was under
        // way, which also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null)
                setTitleText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the resources decide whether the list needs the manager. When
        // it is busy, the flags are only recomputed on a fresh start, and the animation shows
        // while it expands; PlaylistManagerReceiver installs the result.
        if (!isLoadingOrExpanding()) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            typesResId, filesResId);
            if (playlistExpandable) {
                // load the full playlist, which will refresh the playlist view
                needRefresh = true;
                // A day is the max age for an ordinary start. 0 is passed while track info is
                // being restored.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // create playlist for embedded items and load into ui
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds a list that needs no manager directly: its name, tracks from the four
                // resource arrays, the AUTOMATIC kind, the stored modes, and this class as owner.
                expander.name = playlistName;
                expander = expander.fromResources(this,
                    filesResId,
                    titlesResId,
                    descriptionsResId,
                    typesResId);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        typesResId, filesResId);
                needRefresh = playlistExpandable;
            }
            if (isExpanding()) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The first tint comes from the theme alone; -1 means no item colour yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container when the base class reports a delayed load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the toolbar with its icon when showShare is set, and
        // removed otherwise. The refresh item stays only for manager-backed lists; a refresh that
        // started before the menu existed begins its animation now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Repeat items count as handled only when there is a playlist. Shuffle items set the mode
        // but leave handled false, so they also reach the superclass. goto_current_track only
        // shows a no-current-track toast.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text in order of preference: the service's current track (now-playing text
                // plus the uri of a web link), then this list's current item through
                // nowPlayingText, then the app title.
                String shareThis = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track text is never shared as a track title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareThis = getString(R.string.listening_to, title);
                    AudioItem itemData = audioService.getCurrentItem();
                    if (itemData != null && itemData.isWebLink()) {
                        if (shareThis.length() > 0)
                            shareThis = shareThis + " ";
                        shareThis += itemData.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemData = playlist.getCurrentItem();
                    shareThis = nowPlayingText(itemData);
                }
                if (shareThis.length() == 0)
                    shareThis = getString(R.string.listening_to,
                            DefaultTitleHelper.getTitle(this, defaultTitleResId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareThis);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Each time the menu opens, checks the submenu entries that match the stored shuffle and
        // repeat modes.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeResId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatModeResId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by which; cancelListener
        // handles a dialog cancelled without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1, 2 and 3 come from the context menu groups; for example code 2 with a
        // granted result sets pendingTrack as the notification sound. An empty result array means
        // the request was interrupted, and nothing is set. The pending values are cleared
        // afterwards in every case.
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
        }
        else if (requestCode == REQUEST_WRITE_PERMISSION + 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if (requestCode == REQUEST_WRITE_PERMISSION + 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the return from the write-settings screen. The grant is read from
        // canWriteSettings, not from resultCode; without it the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // returned from settings activity
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrack);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track state each time the screen leaves the
        // foreground.
        super.onPause();

        // save the current list position
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service once per start with a START intent. It then registers the three
        // local receivers and refreshes the controls from whatever service state is known.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while one is still outstanding, for example when
        // playTrackAt has already bound the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "audia.rap.noizy.musk.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when onStop has cleared them, so a receiver is never
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("audia.rap.noizy.musk.broadcast.STATE_CHANGED");
            intentFilter.addAction("audia.rap.noizy.musk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("audia.rap.noizy.musk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("audia.rap.noizy.musk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("audia.rap.noizy.musk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("audia.rap.noizy.musk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(getActionPrefix() + "broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        // Manager-backed lists are saved unless the manager is already saving or expanding. Then
        // the cache task is cancelled, the service unbound, all three receivers unregistered, and
        // the cached title and seek bar views dropped, undoing what onStart set up.
        super.onStop();

        // persist current playlist if playlist is savable
        if (playlistExpandable &&
                !isSavingOrExpanding()) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // cancel any running metadata task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-backed lists, the manager's stored status decides what happens on return:
        // EXPANDED expands again from resources, and SAVED reloads the file with a one-day maximum
        // age. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus playlistStatus = readStatus();

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate. The info dialog's scroll offset is taken from its
        // ScrollView only while the dialog shows; otherwise TrackInfoScrollY is not written, and
        // onCreate restores it as 0.
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null pending item is saved, so a fetch that has ended is not restarted after
        // recreation.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                // save the info scroll position of the dialog
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                // Play hands the screen's list to the service and starts it at the list's current
                // index, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    final int posn = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", posn);
                    serviceIntent.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, the skip goes to the service. Otherwise only
                // the screen list's cursor moves and the rows redraw; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. Each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service plays this list.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private SharedPreferences getPrefs() {

        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF. A stored name that is
     * not a RepeatMode constant makes valueOf throw. The fallbacks to the list, the service, then
     * OFF apply only when no preference object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw, and the fallbacks apply only without a preference object.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the list's player state
     * and its current index to the activity's own preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaylistState() {

        // save the current list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags act. The service seeks only when it plays this list, but the elapsed
            // text follows the thumb either way.
            if (fromTouch && audioService != null) {
                if (isPlayingThisPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Copies the service position into the seek bar and the elapsed text, and posts itself again
     * after 1000 ms while the service plays, so it stops on its own after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update the display again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {

        // False without a service or a list; otherwise true when the screen's list matches the
        // service's current list.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use, with this activity as context and as both listeners;
        // later calls only swap in the current list. It then restores the saved scroll position
        // and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist,
                        R.layout.audio_list_row_audio572618);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null &&
                (autoPlayPending || autoPlayTrack >= 0) && audioService != null) {
            boolean alreadyAssigned = playlist.matches(
                    audioService.getPlaylist());
            if (autoPlayTrack >= 0) {
                // && binds tighter than ||: a stopped service always auto-plays, and a paused one
                // only when it is not already on this list.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyAssigned)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                if (audioService.isStopped() || audioService.isPaused() && !alreadyAssigned)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * maxAgeMillis reaches the manager as MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS or
     * 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, this,
                getPlaylistManagerClass());
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {

        // Hands the manager a list built without resource tracks, carrying the current modes, as
        // its current playlist. It then asks the manager to expand the four resource arrays and
        // save the result to playlistFilename. The refresh animation runs until PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(),
                getPlaylistManagerClass());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistName;
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;

        // use the modes used by the activity and audio service
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClass = getClass().getName();

        setCurrentPlaylist(expander.build());

        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILES_RES_ID",
                filesResId);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.TITLES_RES_ID",
                titlesResId);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsResId);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesResId);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void setCurrentTimeText(String timeString) {

        // The elapsed-time view is looked up once and cached; progressBlinker and stopBlinking
        // read the same field.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {

        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTitleText(String titleString) {

        // save state - the service might not be ready yet
        statusText = titleString;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    private void playTrackAt(int trackIndex) {

        // Moves the list to the index. Playback then needs both an adapter item at that index and
        // a service; without either, nothing plays. titleView is nulled so that the following
        // refreshPlayerControls rewrites the title from the service. A service that is not bound
        // yet is bound with the play intent and updates the screen when it connects.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;

            // if the audio service has not yet been bound to the activity,
            // it will update the ui when the service is bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlayerControls();
        }
    }

    private void refreshPlayerControls() {

        // Brings the controls in line with the service. When it plays this list, the seek bar is
        // enabled, sized to the duration, positioned and given its listener, and the title is
        // replaced only when it is missing or shows no-track; a playing service also schedules
        // progressUpdater. Otherwise everything resets to 0:00, the no-track title and the play
        // button, the blink stops and the rows redraw.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // update the display again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {

        // Acts only once the elapsed view is known. It stops the blinker and makes the view
        // visible, whatever the last tick left.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists. Otherwise the request is
        // recorded in refreshAnimating, so onCreateOptionsMenu can start the animation later.
        boolean restart = true;
        if (refreshMenuItem != null) {
            restart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = restart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {

        // Applies the mode to the service and the list, updates the icon, stores REPEAT_MODE, and
        // shows the message when one is given. The options menu passes null, so its changes show
        // no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        // save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
            showToast(feedbackMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {

        // Turning shuffle on shuffles the screen's list. The service's list is shuffled too only
        // when its order differs from the screen list's, or when there is no screen list. The mode
        // is then shown on the icon and stored as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // update the audio service's playlist as well
        Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (asPlaylist != null) {
            asPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !asPlaylist.hasSameOrder(playlist) : true))
                asPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
            showToast(feedbackMessage);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the active tint. The final SRC_IN filter sets the
        // tint that shows.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL resets
        // the drawable and uses the inactive tint.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Ignores null or empty messages. The toast is made once and reused, so quick repeated
        // taps change its text instead of stacking toasts.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
