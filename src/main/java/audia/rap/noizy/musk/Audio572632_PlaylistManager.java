/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request intent at a
 * time, and reports each outcome as an in-process local broadcast. Progress is kept in the status
 * field and also written to private SharedPreferences, so the static helpers readStatus,
 * isLoading, isExpanding and isSaving can read it from any ContextWrapper. The last loaded or
 * expanded playlist is held in a static field; expand and save act on that playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, before the intent is queued, by flagging and cancelling the running loader or expander.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572632_PlaylistManager extends IntentService {
	
    /**
     * Assigned in onCreate; every broadcast in this class is sent through it, so results reach
     * only receivers registered in this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared across service instances and outlives a destroyed service while the
     * process lives. Written by a successful load or expand and by setCurrentPlaylist; read by
     * expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * setStatus stores the enum constant's name under this key, and readStatus turns it back into
     * a constant with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFERENCES_NAME = "audia.rap.noizy.musk.Audio572632.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while the worker thread is using them. Each load, save or expand replaces the field, so a
     * cancel reaches the most recent one.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Action and broadcast names are built from getPrefix().
	 */
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Cancel is handled in onStartCommand; its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * The same filename and status extras are read from request intents and put on result
	 * broadcasts.
	 */
	static final String EXTRA_FILENAME = "audia.rap.noizy.musk.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "audia.rap.noizy.musk.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "audia.rap.noizy.musk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "audia.rap.noizy.musk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "audia.rap.noizy.musk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "audia.rap.noizy.musk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "audia.rap.noizy.musk.PlaylistManager.extra.FILES_RES_ID";
    /**
     * createLoadIntent puts 0 here, which turns the age check off; a load intent without this
     * extra gets one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLIS = "audia.rap.noizy.musk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Carried on the loaded, expanded and error broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "audia.rap.noizy.musk.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio572632_PlaylistManager() {
		super("Audio572632_PlaylistManager");
	}

	/**
	 * Sets max age to 0, so the file is accepted however long ago it was written.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio572632_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

    // A positive max_age_millisecs rejects files written longer ago than that (or in the future).
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        // Stored in the field rather than a local so onStartCommand or onDestroy can mark this
        // load cancelled.
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                Playlist playlist = null;
                // Read before load() so the time spent loading does not count toward the file's
                // age.
                final long currentTime = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled load returns null and leaves the status the caller set; a failed
                // one records ERROR_LOADING.
                if ((fileLoader.isCancelled()) || (fileLoader.isFailed())) {
                    if (fileLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return (playlist);
                }

                // With a one-day limit of 86,400,000 ms, a file written two days ago gives
                // 172,800,000 and a timestamp 1,000 ms in the future gives -1,000; both are STALE.
                // A stale file returns null without an exception, so the caller sends
                // PLAYLIST_NOT_LOADED carrying STALE.
                final long timeSinceWrite = currentTime - fileLoader.timestamp;
                if ((max_age_millisecs > 0) && ((timeSinceWrite < 0) || (timeSinceWrite > max_age_millisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService is told before returning; currentPlaylist is set later by
                    // onHandleIntent, and only if the load was not cancelled meanwhile.
                    playlist = fileLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return (playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (result);
    }

    /**
     * The static action and broadcast names call this while the class initialises, so it must not
     * depend on instance state.
     */
    public static String getPrefix() {
        return ("audia.rap.noizy.musk.Audio572632.PlaylistManager.");
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
        return;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast, as does an IOException from save.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Set here as well as by the save branch so a save after expanding also shows SAVING,
            // which onDestroy checks before cancelling the file loader.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intentSaved = new Intent();
                intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intentSaved);
                // Returns early so the error status and broadcast below run only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first; commit writes the preferences synchronously, so readStatus
     * called right after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor spe = sharedPrefs.edit();
            if (spe != null) {
                spe.putString(KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intentResult = new Intent();
        intentResult.setAction(BROADCAST_ERROR);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra(Audio572632_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intentResult.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intentResult);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

	static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // Only reads the persisted status, so it reflects the last setStatus call even from
        // another component.
        return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading, so during an expand isLoading, isSaving and
        // isExpanding are all true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts here because an expand may end in a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needs a Context, so it cannot be made before the service is created.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While SAVING, the file loader is left running so a file write is not cut off; otherwise
        // a loader that is loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && ((fileLoader.isLoading()) || (fileLoader.isSaving()))) {
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // An expander that has started or is running is cancelled before the worker thread is shut
        // down by super.onDestroy.
        if ((expander != null) && ((expander.isStarted()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the extras are read so isLoading reports true for the whole
                // load.
                setStatus((PlaylistStatus.LOADING));
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename records ERROR_LOADING and sends an error broadcast
                // without touching the file loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist retrievedPlaylist = loadPlaylist(filename, max_age_millisecs);
                    // Any of three cancel signals turns the result into CANCELLED_LOADING, even
                    // when loadPlaylist returned a playlist.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (retrievedPlaylist != null) {
                            final Intent intentResult = new Intent();
                            intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = retrievedPlaylist;
                            intentResult.putExtra(EXTRA_FILENAME, filename);
                            intentResult.putExtra(EXTRA_PLAYLIST_ID, retrievedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentResult);
                        } else {
                            final Intent intentResult = new Intent();
                            intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            intentResult.putExtra(Audio572632_PlaylistManager.EXTRA_STATUS, status.name());
                            intentResult.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intentResult);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String filename = null;

				// Expand currently loaded playlist.
                Playlist expandedPlaylist = null;
                // Taken once so a concurrent setCurrentPlaylist cannot change the playlist partway
                // through the expand.
                final Playlist playlistToExpand = currentPlaylist;
                String currentPlaylistId = null;
                if (playlistToExpand != null) {
                    // If there is a playlist to expand.
                    currentPlaylistId = playlistToExpand.id;
                    int playlistTitlesResId = 0;
                    int playlistDescriptionsResId = 0;
                    int playlistTrackTypesResId = 0;
                    int playlistFilesResId = 0;
                    // Any extra left out stays 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test too; savePlaylist then rejects the null
                    // filename and records ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

                    // A cancel that arrived before the expand starts ends it here with
                    // CANCELLED_EXPANDING and no expanded broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so a cancel request can reach it. The copied
                                // header, settings, metadata, options and ownerClass keep the
                                // expanded playlist consistent with the source, and the tracks
                                // come from the four string arrays passed together to addTracks.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    final String[] resFilenames = resources.getStringArray(playlistFilesResId);
                                    final String[] resTitles = resources.getStringArray(playlistTitlesResId);
                                    final String[] resDescriptions = resources.getStringArray(playlistDescriptionsResId);
                                    final String[] resTrackTypes = resources.getStringArray(playlistTrackTypesResId);

                                    expander.header = playlistToExpand.header;
                                    expander.settings = playlistToExpand.settings;
                                    expander.metadata = playlistToExpand.metadata;
                                    expander.options = playlistToExpand.options;
                                    expander.ownerClass = playlistToExpand.ownerClass;

                                    expandedPlaylist = expander.addTracks(resFilenames, resTitles, resDescriptions, resTrackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                }

                // A cancelled expander takes priority over a playlist that was still built.
                if ((playlistToExpand != null) && (expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first, then currentPlaylist is replaced and the
                    // broadcast sent; a requested save follows, and its SAVED or ERROR_SAVING
                    // status then replaces EXPANDED.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent intentResult = new Intent();
                        intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intentResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intentResult);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when there is no current playlist or no expanded playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none was loaded or set, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. stopSelf then ends the service, and its onDestroy
	 * also cancels the loader and expander.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int id) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED; // Cancel running loader
                }
                if (expander != null) {
                    expander.cancel(); // Cancel running expander
                }
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, id));
    }

}
