/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action. Load and save go through
 * a Playlist.PlaylistFile held in loader, while expansion builds a new playlist from four
 * string-array resources via a Playlist.PlaylistExpander. Each step is recorded by setStatus both
 * in a field and in shared preferences, so the static is* helpers can read progress from
 * elsewhere. The loaded or expanded playlist is kept in a static field; expand and save act on it,
 * so expanding with no current playlist fails with ERROR_EXPANDING. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

@SuppressWarnings({"UnusedDeclaration"})
public class Audio572618_PlaylistManager extends IntentService {

    // Broadcast actions are built from this same prefix plus "broadcast.", and getActionPrefix
    // returns it.
    private static final String ACTION_PREFIX = "audia.rap.noizy.musk.Audio572618.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_PREFIX = "audia.rap.noizy.musk.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // This names the preferences file holding the last status name under KEY_STATUS.
    private static final String STATUS_PREFS = "audia.rap.noizy.musk.Audio572618.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    // Being static, this outlives any one service instance, and both the expand and save actions
    // read it.
    private static Playlist currentPlaylist;

    // These are volatile because the worker thread writes them while onStartCommand and onDestroy
    // read or change them on the main thread.
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio572618_PlaylistManager() {
        super("Audio572618_PlaylistManager");
    }

    // Returns UNKNOWN when no status is stored. The stored string is always a constant's name,
    // since setStatus writes it with name(), so valueOf can parse it.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a loader that is still loading or
        // saving is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            //noinspection ConstantConditions
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day. createLoadIntent passes
                // 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three signals counts as cancelled: the flag set by onStartCommand, the
                // loader state, or the expander state. A cancelled load returns null without
                // setting a status, so this branch records CANCELLED_LOADING.
                if (!cancelled && ((loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(successIntent);
                        }
                    } else {
                        // The status holds the reason set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This captures the current playlist once, and playlistId stays null when there is
                // none, so error broadcasts then carry no id.
                final Playlist toExpand = currentPlaylist;
                final String playlistId = toExpand != null ? toExpand.id : null;
                Playlist expanded = null;
                // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an
                // id it cannot find, so the caller must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename still passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Storing the expander in the field lets onStartCommand or onDestroy
                        // cancel it while addTracks and build run.
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            // The new playlist inherits the source's metadata, while the four
                            // parallel arrays supply its tracks.
                            expander.description = toExpand.description;
                            expander.author = toExpand.author;
                            expander.genre = toExpand.genre;
                            expander.artwork = toExpand.artwork;
                            expander.ownerClass = toExpand.ownerClass;
                            expanded = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // This is checked after the build, so a cancel that arrived during it wins over a
                // built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service receives the expanded playlist, which becomes current just
                    // below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(successIntent);
                    }
                    // The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, with
                    // a matching broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename leads to ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    // Returns null on every failure, with the reason left in status: STALE, NOT_FOUND or
    // ERROR_LOADING. A cancelled load is the exception and leaves status unchanged. The loader is
    // stored in the field first so a cancel can reach it during load.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        Playlist result = null;

        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status; a failed one
                // records ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // Age is measured from when the load began. Example: with maxAgeMillisecs
                // 86,400,000 and a file stamped two days earlier, age is 172,800,000, so the
                // result is STALE. A negative age, meaning a timestamp in the future, is also
                // stale.
                long age = start - loader.timestamp;

                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The file is converted only after the cancel, failure and age checks pass, and
                // AudioService is told before onHandleIntent broadcasts.
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // notify service of the new playlist
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                // A missing file gets its own status without a stack trace, unlike other I/O
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // A new PlaylistFile wrapping the playlist replaces loader, so a cancel reaches it. onDestroy
    // leaves it alone while the status is SAVING.
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Other code can set the playlist that later expand and save actions work on.
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio572618_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // These read the persisted status, so they reflect the last setStatus even from other
    // components or after the service has stopped.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // commit() writes synchronously, so the stored status is in place before the broadcast that
    // follows and readStatus sees it.
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    // The current status name tells receivers which failure occurred. The filename and playlist id
    // are added only when non-null.
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    // IntentService runs queued intents one at a time, so cancel is handled here on the main
    // thread instead of waiting behind a running load. super still queues the intent, and its
    // branch in onHandleIntent does nothing. The cancelled flag stays set for this instance, so
    // later load or expand intents it handles report cancellation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // A max age of 0 skips the staleness check, so a saved file of any age is accepted.
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
