/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix. Progress is kept as a PlaylistStatus
 * in the volatile status field and also committed to private shared preferences under key STATUS,
 * so the static getStatus helpers can read it from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * replaces the static loadedPlaylist, which later SAVE and EXPAND requests read. A CANCEL intent
 * is caught in onStartCommand before it is queued, so it can flag the loader or expander that is
 * running.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio572629_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance: set by a successful load or expand and by
	 * setLoadedPlaylist, and read as the input of EXPAND and SAVE; it stays null until one of
	 * those runs.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The trailing dot lets callers append action and broadcast names; with the dot cut off, the
	 * same string names the preferences file used by setStatus and getStatus.
	 */
	public static String getActionPrefix() {
		return "audia.rap.noizy.musk.Audio572629.PlaylistManager.";
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any file that loads
	 * without failure or cancel is returned; the caller still has to start the service with this
	 * intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio572629_PlaylistManager.class);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN if none was ever stored;
	 * PlaylistStatus.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio572629_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio572629_PlaylistManager() {
		super("Audio572629_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this local manager, so receivers must register with
		// LocalBroadcastManager in the same process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD ends in one of three broadcasts: ERROR after a cancel, PLAYLIST_LOADED with the
            // playlist id, or PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as
            // STALE or NOT_FOUND.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME");
            	// The one-day default applies only when the extra is absent; createLoadIntent
            	// always puts 0.
            	long maxAgeMillisecs = intent.getLongExtra("audia.rap.noizy.musk.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            	
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// A CANCEL can arrive during the blocking load, so all three flags are
            		// checked, and a cancel wins even if a playlist came back; the expander field
            		// keeps the instance from any earlier EXPAND in this service, so its cancel
            		// flag counts too.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						// Published before the broadcast is sent, so a receiver can call
    						// getLoadedPlaylist at once.
    						loadedPlaylist = playlist;
    						broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", filename);
    						broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						broadcastManager.sendBroadcast(broadcast);
            			}
            		} else {
            			Intent broadcast = new Intent();
            			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
            		}
            	} else {
            		// A null or empty filename never reaches the loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	// EXPAND adds tracks from four string-array resources to the current
            	// loadedPlaylist and on success replaces it; with no loaded playlist it reports
            	// ERROR_EXPANDING and an ERROR broadcast with neither filename nor id.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist preExpansionPlaylist = loadedPlaylist;
            	if (preExpansionPlaylist != null) {
            		Playlist playlist = null;
            		// Kept in its own variable so the error broadcasts below still carry the id of
            		// the playlist being expanded.
            		String preExpansionPlaylistId = preExpansionPlaylist.id;
            		
            		// Each id names a string-array resource; a missing extra gives 0, and
            		// getStringArray(0) throws Resources.NotFoundException.
            		int filesId = intent.getIntExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesId = intent.getIntExtra("audia.rap.noizy.musk.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsId = intent.getIntExtra("audia.rap.noizy.musk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int typesId = intent.getIntExtra("audia.rap.noizy.musk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		
            		String filename = intent.getStringExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME");
            		// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("audia.rap.noizy.musk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
            		// Only the flag is checked before work starts; the expander's own cancel state
            		// is checked after build returns.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, preExpansionPlaylist.id);
            			return;
            		} else if (preExpansionPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				expander = new Playlist.PlaylistExpander(preExpansionPlaylist.id, preExpansionPlaylist.name);
            				if (expander != null) {
            					String[] files = resources.getStringArray(filesId);
            					String[] titles = resources.getStringArray(titlesId);
            					String[] descriptions = resources.getStringArray(descriptionsId);
            					String[] types = resources.getStringArray(typesId);
            					// The new expander is seeded with the old playlist's title, files,
            					// descriptions, types and owner class before addTracks is given
            					// the resource arrays.
            					expander.title = preExpansionPlaylist.title;
    							expander.files = preExpansionPlaylist.files;
    							expander.descriptions = preExpansionPlaylist.descriptions;
    							expander.types = preExpansionPlaylist.types;
    							expander.ownerClass = preExpansionPlaylist.ownerClass;
            					playlist = expander.addTracks(files, titles, descriptions, types).build();
            				}
            			}
            		}
            		
            		// A cancel during build wins over a non-null result, so a cancelled expansion
            		// never replaces loadedPlaylist.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, preExpansionPlaylistId);
            		} else if (playlist != null) {
            			// A later save moves the status on from EXPANDED to SAVING and then SAVED
            			// or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
            			// Receives the expanded playlist; loadedPlaylist is replaced just below.
            			AudioService.onPlaylistExpanded(playlist);
            			if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						loadedPlaylist = playlist;
    						broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						broadcastManager.sendBroadcast(broadcast);
            			}
            			
            			// The save runs on this same worker thread, after the PLAYLIST_EXPANDED
            			// broadcast has gone out.
            			if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, preExpansionPlaylistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// SAVE writes whatever loadedPlaylist holds at this moment; savePlaylist reports
            	// ERROR_SAVING if it is null or the filename is null or empty.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, intent.getStringExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a loader still loading or saving is
    	// marked CANCELLED, and a started or running expander is cancelled before the service goes
    	// away.
    	if (status != PlaylistStatus.SAVING) {
    		boolean loaderIsActive = loader != null && (loader.isLoading() || loader.isSaving());
    		if (loaderIsActive) {
    			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    		}
    	}
    	
    	boolean expanderIsActive = expander != null && (expander.isStarted() || expander.isRunning());
    	if (expanderIsActive) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService runs queued intents one after another, so a CANCEL reaching onHandleIntent
    	// would only be seen after the running request ended; here, on the main thread, it sets
    	// the flags the worker thread checks.
    	if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// The CANCEL intent is still handed to super below, so it is queued as well, and
    		// onHandleIntent does nothing with it.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Uses commit, which writes synchronously, so a caller of isLoadingOrExpanding sees the new
     * status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The new loader is stored in the field so a CANCEL or onDestroy can reach it mid-load; a
     * playlist is returned only when the load finished and passed the age check, otherwise null
     * with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			// The clock is read before the load, so the load's own duration does not add to
    			// the measured age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			
    			// A cancelled load leaves status at LOADING and returns null; onHandleIntent then
    			// sees the cancel and sets CANCELLED_LOADING.
    			boolean finished = !loader.isCancelled() && !loader.isFailed();
    			if (loader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			} else if (finished) {
    				long loadTimeDiffMillisecs = now - loader.timestamp;
    				// True means stale: the file's write time is in the future or older than
    				// maxAgeMillisecs. With a max age of 86,400,000 ms, a file 90,000,000 ms old
    				// gives STALE and null.
    				boolean stale = maxAgeMillisecs > 0L &&
    						(loadTimeDiffMillisecs < 0L || loadTimeDiffMillisecs > maxAgeMillisecs);
    				if (stale) {
    					setStatus(PlaylistStatus.STALE);
    					playlist = null;
    				} else {
    					playlist = loader.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    			
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException extends IOException and is caught first, so a missing file
    			// reports NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    /**
     * Ends in one broadcast: PLAYLIST_SAVED after status SAVED, or ERROR with ERROR_SAVING when
     * the playlist or filename is missing or save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !("").equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replacing the loader field lets onStartCommand and onDestroy act on this save's
    		// loader.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
	    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * The status name is read from the field, so setStatus must run before this call; filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String preExpansionPlaylistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", filename);
		}
		if (preExpansionPlaylistId != null) {
			broadcast.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.PLAYLIST_ID", preExpansionPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

}
