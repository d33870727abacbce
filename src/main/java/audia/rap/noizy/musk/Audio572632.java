/*
 * Shows a list of audio tracks and drives playback through a bound audio service, with help from a
 * cache service and a playlist-manager service. onCreate either builds the playlist at once from
 * resource arrays or, when the playlist is expandable, asks the manager to load or expand it.
 * PlaylistManagerReceiver then takes the result from the manager's static current playlist,
 * installs it in the shared playlist field and passes it to the audio service through
 * syncWithService. onStart binds the service through audioConnection and registers three local
 * broadcast receivers, and onStop undoes both, keeping the binding state in serviceBound and
 * bindRequested. Context-menu actions set ringtones after a write-settings and storage-permission
 * round trip that stores its request in pendingPermissionRequest and pendingTrackIndex. They also
 * open a track-info dialog that background metadata tasks fill through the track* fields, which
 * onPrepareDialog reads.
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio572632 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean shouldRefresh = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme is "material".
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. While it is
	 * true, onDestroy and onUserLeaveHint do not send a stop, so playback survives a configuration
	 * change.
	 */
	private boolean retainingConfig; // true if retaining nonconfig instance
	/**
	 * Set by startRefreshAnimation when refreshItem does not exist yet; onCreateOptionsMenu
	 * replays the start, and instance state carries the flag across recreation.
	 */
	private boolean startProgressWhenReady; // start progress animation when action bar item initialized?
	/**
	 * Read by onCreateOptionsMenu to keep or remove the refresh item; it is set to true whenever
	 * the playlist turns out to be expandable, and it is saved in instance state.
	 */
	private boolean needRefreshAction; // is the refresh action shown?
	/**
	 * When true, onRestart rescans the manager status and onStop saves the playlist; for a
	 * non-expandable list neither happens.
	 */
	private boolean playlistExpandable; // is the playlist expandable?
	/**
	 * Asks for track 0 to start once both a playlist and a bound service exist; onServiceConnected
	 * or refreshList uses it, whichever first sees both. onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	
	/**
	 * Created in onCreate; layoutManager is also used to save and restore the first fully visible
	 * row in the activity preferences.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null before the menu is built or after the
	 * action was removed; start/stopRefreshAnimation check it before touching the menu.
	 */
	private MenuItem refreshItem;
	
	/**
	 * The list that is shown and handed to the service. It can be replaced by the service's own
	 * instance when the two match, or by the manager's current playlist after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected from the binder's serviceReference and cleared in onDestroy. It is
	 * null before binding, so nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; several context actions fall back to sending
	 * AudioCacheService an intent when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The item whose track info is being fetched. It is saved in instance state so onCreate can
	 * pick the fetch up again, and the completion callbacks clear it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by TrackInfoCallback.ShoutcastCallback on HttpMetadataTask's ERROR_NOT_STATUS_PAGE and
	 * ERROR_HTTP_STATUS. A stream whose URI equals this value is
	 * shown without an HTTP metadata request. It is volatile so a write from the callback is seen
	 * by reads on any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills its views, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	private AudioCacheApi cacheInfo;
	private boolean cacheBound;
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop, which makes each step run once per start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate before any receiver is registered. All three receivers use it, so only
	 * broadcasts sent inside this app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	int trackInfoScrollY; // scroll position of scrollview in track info dialog
	boolean showingTrackInfo; // true if showing track info dialog
	/**
	 * Text for the track-info dialog. The metadata callbacks write it, onPrepareDialog reads it,
	 * and instance state keeps it across recreation; a null or empty field hides its section of
	 * the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	int defaultTitleResId = -1; // string resource id of the fallback title used for share text
	/**
	 * Written by showStatusText, saved in instance state and shown again by onCreate after
	 * recreation.
	 */
	private String statusText; // status text shown in place of the track title
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a sound request
	 * that is waiting for a permission answer; -1 means none. The pair is reset once the request
	 * completes or is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode, so quick repeated taps replace the shown message instead of
	 * queueing more toasts.
	 */
	private Toast toast = null;
	/**
	 * Checked for null by the progress updater and the POSITION_CHANGED handler; onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView; // reference to current time display TextView
	private int prevSeekPosition = 0xdfffffff;
	private int lastSeekPosition = 0xdfffffff;
	/**
	 * serviceBound becomes true only when onServiceConnected runs, while bindRequested becomes
	 * true as soon as bindService is called. This keeps onStart from binding a second time while a
	 * connection is pending, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The last swatch reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
	 */
	private int toolbarSwatch;
	/**
	 * Looked up lazily by showStatusText; playTrack and onStop clear it so the next use finds the
	 * view again.
	 */
	private TextView titleView;
	/**
	 * Switches for the context-menu entries and the share action. They are checked both when the
	 * menu is built and again when an entry is selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped by the blinker runnable after each use, so successive runs alternate between visible
	 * and invisible.
	 */
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * The rotation recorded in onCreate; onPause stops playback only while the rotation still
	 * matches it.
	 */
	private int displayRotation = -1;
	/**
	 * The track index from the AutoPlayTrack intent extra, or -1 for none; onServiceConnected or
	 * refreshList uses it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the bound audio service. On connect it reconciles the two playlists and then
	 * performs any pending auto-play; on disconnect it only clears serviceBound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder carries a reference to the service object; the cast assumes it is an
        	// AudioService.
        	audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        	serviceBound = true;
        	
        	// tell the service about the playlist and refresh the display if there is a
        	// match; if the service has no playlist, give it ours
        	if (playlist != null && audioService != null) {
	        	// A service with no playlist, or an empty one, adopts ours with playbackMode 1 and
	        	// auto-play off, so the service does not start anything by itself.
	        	Playlist currentList = audioService.getPlaylist();
	        	if (currentList == null || currentList.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playbackMode = 1;
	        		audioService.setAutoPlay(false);
	        	}
	        	else {
	        		// When playlist.matches accepts the service's list, ours is replaced by the
	        		// service instance so both share its current index and state, and the adapter
	        		// is switched to that instance. A non-matching service list is left alone.
	        		if (playlist.matches(currentList)) {
		        		playlist = currentList;
		        		
		        		audioService.playbackMode = 1;
		        		audioService.setAutoPlay(false);
		        		
		                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.setPlaylist(currentList);
		                }
	    			}
	        	}
	        	
	        	// autoPlayTrack takes priority over autoPlayFirst. Both are cleared after use so a
	        	// later reconnect does not start the track again. This runs only when a playlist
	        	// exists; otherwise refreshList handles auto-play once the list arrives.
	        	if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		autoPlayFirst = false;
	        	}
	        	else if (autoPlayFirst) {
	        		playTrack(0);
	        		autoPlayFirst = false;
	        	}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder carries a reference to the cache service object.
        	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        	cacheBound = true;
        	
        	// Points the cache service at the shared cache file, then calls mergeAndDelete with
        	// the file named after this activity.
        	cacheService.setCurrentFile("audio_cache.dat");
        	cacheService.mergeAndDelete("Audio572632_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	cacheInfo = null;
        }
    };
    
    /**
     * Blink Runnable; toggles visibility of the current time view
     */
   private Blinker blinker = new Blinker(new Runnable() {
		@Override public void run() {
			// The visibility is applied before the flag flips, so the first run after the flag is
			// false hides the time view.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
   
   /**
    * Progress updater Runnable
    */
   private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms through the seek bar only while the service reports
		// playing, so it stops on its own after a pause or stop without being removed.
		@Override public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the label shows "0:00" instead
				// of a formatted -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
		
		/**
		 * Set the time text
		 * @param text the current time
		 */
		private void setTimeText(String text) {
			// The time view is looked up only once and then cached in currentTimeView.
			if (currentTimeView == null) {
				currentTimeView = (TextView)findViewById(R.id.time_current);
			}
			if (currentTimeView != null) {
				currentTimeView.setText(text);
			}
		}
	};
	
	/**
	 * Builds share text for an item through the listening_to format. A titled item becomes its
	 * title followed by a parenthesised list of the non-empty artist, album and year, joined by ",
	 * "; for example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
	 * web link then gets its URI appended after a space. An untitled item falls back to its URI,
	 * and a null item to an empty label.
	 */
	private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label = name + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            label += year;
                        }
                    }
                    label += ")";
                }
                else {
                    label = name;
                }
                if (item.isWebLink()) {
                		if (label.length() > 0) label += " ";
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }
	
	/**
	 * Set an item as the sound.  Requests permissions if necessary.
	 * @param soundType the request code of the sound type (1 ringtone, 2 notification, 3 alarm)
	 * @param position the playlist item to set as the ringtone
	 */
	private void setAsSoundWithPermission(int soundType, int position) {
		// Save the information needed to complete the request
		pendingPermissionRequest = soundType;
		pendingTrackIndex = position;
		
		// Without WRITE_EXTERNAL_STORAGE the method only starts the request and returns.
		// onRequestPermissionsResult resumes the request with the saved pair, because the sound
		// type doubles as the request code.
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(Audio572632.this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(Audio572632.this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int button) {
		                // The negative button shares this listener (see showConfirmDialog), so any
		                // button other than the positive one lands in default.
		                switch (button) {
		                    case DialogInterface.BUTTON_POSITIVE: {
		                    	ActivityCompat.requestPermissions(Audio572632.this,
		                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                pendingPermissionRequest);
		                    	break;
		                    }
		                    default: {
		                		// Reset the pending request
		                		pendingPermissionRequest = -1;
		                		pendingTrackIndex = -1;
		                    	break;
		                    }
		                }
		            }
		        };
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	// Reset the pending request
		            	pendingPermissionRequest = -1;
		            	pendingTrackIndex = -1;
		            }
		        };
		    	showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
		    }
		    else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(Audio572632.this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                soundType);
		    }
			
			return;
		}
		
		// With the permission held, the request code is mapped to a RingtoneManager type. A code
		// outside 1 to 3 starts nothing but still clears the pending pair.
		switch (soundType) {
			case 1: {
				startSetSoundService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				startSetSoundService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				startSetSoundService(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		// Reset the pending request
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Ask the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is sent as MAX_AGE_MILLISECS; onCreate passes 0 while restoring track info and
		// one day otherwise. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both.
		Intent intent = new Intent("audia.rap.noizy.musk.Audio572632.PlaylistManager.action.LOAD", null, this,
				Audio572632_PlaylistManager.class);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", "Audio572632_playlist.json");
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Takes stream metadata for a live-stream item and fills the dialog fields. The pending task
	 * and item are cleared at once, and the dialog work is posted to handler so it runs on the
	 * main thread whichever thread calls this method.
	 */
	void onTrackInfoReady(AudioItem item, ShoutcastMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// empty() is compared by reference, so only that exact instance means no
					// metadata.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						
						// A non-empty song title from the stream goes under the item title after a
						// blank line; for example "Radio X", two line separators, then "Some
						// Song".
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = item.title + newLine +
									newLine + metadata.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						
						// A status of 0 reads as offline and any other value as online. The
						// current/unique listeners, peak, maximum and bitrate lines follow, one
						// per line.
						shoutcast = getString((metadata.status != 0) ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								newLine + getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) +
								newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackTitle = item.title;
					}
					
					trackShoutcast = shoutcast;
					// Stream results carry no artist, album or year, so those sections of the
					// dialog are hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Set the repeat mode, remember it and optionally show a message
	 * @param mode the new repeat mode
	 * @param message the message to show, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and the SoundBoardActivity preferences, so
		// getRepeatMode returns it on a later start even before a service is bound. The message,
		// if non-empty, is then shown in the shared toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("audia.rap.noizy.musk.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			// The single toast is created lazily with empty text and then reused for every
			// message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share confirmListener, which tells them apart by the button argument.
		// cancelListener covers the back key and taps outside the dialog, since the dialog stays
		// cancelable by default.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Check whether a cached file exists
	 * @param fileName the cached file name
	 * @return true if the file exists
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// Needs the cache service to be connected, then checks the name as a File path exactly as
		// given; a null or empty name gives false.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses this to skip the
	 * HTTP metadata request for the one stream recorded there.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * From API 23 (M) writing system settings needs a separate grant that the user gives in system
	 * settings; on older versions it is always allowed.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
	}

	/**
     * Start the Settings.ACTION_MANAGE_WRITE_SETTINGS activity
     *
     * @param soundType the request code of the sound type (1 ringtone, 2 notification, 3 alarm)
     * @param position the playlist item to set as the ringtone
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        // Save the information needed to complete the request
        pendingPermissionRequest = soundType;
        pendingTrackIndex = position;

        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult then retries setAsSoundWithPermission with the saved pair. Cancel or
        // dismissing the dialog clears the pair.
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:audia.rap.noizy.musk"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    }
                    default: {
                        // Reset the pending request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset the pending request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }
	
	/**
	 * Show status text in place of the track title
	 * @param text the text to show
	 */
	private void showStatusText(String text) {
		// The text is kept in statusText so onSaveInstanceState can restore it. The view is looked
		// up only when no cached reference exists.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Play the track at the specified index in the playlist (RecyclerView)
	 * @param index the index of the item to play
	 */
	private void playTrack(int index) {
		// The index is marked current before anything else so the adapter and the service see it.
		// The item comes from the adapter, and nothing is sent to the service when the adapter has
		// no item at that index or no service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				(AudioItem)adapter.getItem(index) :
					null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playbackMode = 1;
			audioService.setAutoPlay(false);
			
			// Ensure the audio service is started so we can bind to it
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", index);
			startService(intent);
			
			// look up the title view again when it is next needed
			titleView = null;
			
			// bindRequested is set before bindService so onStart does not issue a second bind
			// while this connection is pending.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Start SetRingtoneService with the playlist item at the specified index in the playlist
	 * (RecyclerView) as the parameter.
	 * @param index the item index
	 * @param which see RingtoneManager constants (TYPE_RINGTONE, TYPE_ALARM, etc.)
	 */
	private void startSetSoundService(int index, int which) {
		// Checked before the playlist is consulted, so an unmounted storage always produces this
		// toast first.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem chosen = null;
		String folder = null;
		if (playlist != null) {
			// An invalid index leaves chosen null, which ends in the could-not-get-item toast
			// below.
			if (playlist.isValidIndex(index)) chosen = playlist.getItem(index);
			
			if (chosen != null) {
				// A live stream has no file to store, so it is refused for every sound type.
				if (chosen.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only the ringtone type needs telephony; notification and alarm sounds are still
				// allowed on devices without a phone.
				if (!isPhoneCapable() && which == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			folder = playlist.folder;
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The item, its playlist folder and the RingtoneManager type go to SetRingtoneService,
		// which reports back with the broadcasts SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("audia.rap.noizy.musk.SetRingtoneService.AUDIO_ITEM", chosen);
		intent.putExtra("audia.rap.noizy.musk.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_TYPE", which);
		startService(intent);
	}
	
	/**
	 * Get the readable name of the type of sound
	 * @param type sound type (e.g. RingtoneManager.TYPE_ALARM)
	 * @return the readable name
	 */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type); 
			}
		}
		return getString(resId);
	}

	private static String getAnalyticsEvent() {
		// Always yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}
	
	private void expandPlaylist() {
		// Ensure the service is started so it can expand the playlist
		Intent intent = new Intent("audia.rap.noizy.musk.Audio572632.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio572632_PlaylistManager.class);
		
		// register auto-generated playlist
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		// The builder fixes the playlist id, kind, modes and owning class. It is published as the
		// manager's current playlist before the expand request is sent, and the resource arrays
		// listed below travel in the extras.
		builder.id = "Audio572632/playlist_1012497_794668_572632";
		builder.kind = Playlist.PlaylistKind.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio572632_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio572632_track_files);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio572632_track_titles);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio572632_track_descriptions);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio572632_track_types);
		
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", "Audio572632_playlist.json");
		// Asks the manager to save the expanded list to the same JSON file that loadPlaylist
		// reads, which is why the PLAYLIST_EXPANDED handler sends no save of its own.
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// stopRefreshAnimation.
		startRefreshAnimation();
	}

	private void refreshList() {
		// Returns early while recyclerView is still unset.
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls only hand it the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio572632));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		// restore the saved scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row stored by saveScrollPosition, or row 0 when nothing was stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// if serviceBound is true and audioService is not null, onServiceConnected has already happened
		// and will not fire again.
		if (playlist != null) {
			// Without a bound service, auto-play waits for onServiceConnected, which checks the
			// same fields.
			if (audioService == null) return;
			
        	// Auto-play starts only when the service is stopped, or paused on a list that does not
        	// match ours, so a paused track of this same list is not restarted. For example, a
        	// service paused on a matching list leaves playback alone, yet autoPlayTrack is still
        	// cleared.
        	boolean playingToo = false;
			if (autoPlayTrack >= 0) {
	        	Playlist currentList = audioService.getPlaylist();
	        	if (playlist.matches(currentList)) playingToo = true;
	        	if (audioService.isStopped() || (audioService.isPaused() && !playingToo)) {
	        		playTrack(autoPlayTrack);
	        	}
	        	autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
	        	Playlist currentList = audioService.getPlaylist();
	        	if (playlist.matches(currentList)) playingToo = true;
	        	if (audioService.isStopped() || (audioService.isPaused() && !playingToo)) {
	        		playTrack(0);
	        	}	
			}
			// autoPlayFirst is cleared whether or not playback started; autoPlayTrack is cleared
			// inside its own branch.
			autoPlayFirst = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retValue = null;
	
		SharedPreferences prefs =
				getSharedPreferences("audia.rap.noizy.musk.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Reads the name stored by setRepeatMode, defaulting to OFF. valueOf throws
			// IllegalArgumentException for a stored name that is not a RepeatMode constant; the
			// fallbacks below apply only when no preferences object comes back.
			retValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (retValue == null) {
			if (playlist != null) {
				retValue = playlist.repeatMode;
			}
			else if (audioService != null) {
				retValue = audioService.getRepeatMode();
			}
			else {
				retValue = Playlist.RepeatMode.OFF;
			}
		}
		
		return retValue;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The result here is SEQUENTIAL; onCreate, expandPlaylist and the playlist receiver copy
		// it into each new playlist.
		Playlist.ShuffleMode retValue = Playlist.ShuffleMode.SEQUENTIAL;
		if (retValue == null) {
			if (playlist != null) {
				retValue = playlist.shuffleMode;
			}
			else if (audioService != null) {
				retValue = audioService.getShuffleMode();
			}
			else {
				retValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Save the current scroll position
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, which occurs when no row is fully visible, for example in an empty
			// list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when a service is bound and its playlist matches ours. The broadcast receiver
		// and the prev/next buttons use this to choose between steering the service and updating
		// the list locally.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * determine whether the device has telephony
	 * @return true if the phone type is not PHONE_TYPE_NONE or the telephony service is unavailable
	 */
	private boolean isPhoneCapable() {
		// Determine the phone capabilities
		TelephonyManager telephony = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// Used to hide the ringtone menu entry and to refuse ringtone requests on devices without
		// a phone.
		return ((telephony == null) || (telephony.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
	 * request is kept in startProgressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The deferred request is cleared in every case, so a stop that comes before the menu is built
	 * also cancels the later start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("audia.rap.noizy.musk.Audio572632.PlaylistManager.action.SAVE", null, this,
				Audio572632_PlaylistManager.class);
		intent.putExtra("audia.rap.noizy.musk.PlaylistManager.extra.FILENAME", "Audio572632_playlist.json");
		// The playlist travels through the manager's static current playlist rather than the
		// intent, so it is set before startService; the result arrives as PLAYLIST_SAVED.
		Audio572632_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track
	 * if the service is playing the same playlist
	 * @param newList the new playlist
	 */
	private void syncWithService(Playlist newList) {
		// Does nothing without a bound service or a new list.
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			// When the service has no playlist, the new list is installed directly.
			if (currentList != null) {
				Playlist.clearLoadState();
				// If the service holds our very instance, only the player state is copied before
				// the list is installed. If it holds a list that does not match the new one, the
				// method returns and the service keeps its list.
				if (!currentList.isIdentical(playlist)) {
					if (!currentList.matches(newList)) {
						return;
					}
					// Finds the playing item in the new list. It uses the service list's current
					// index when that index still points at the service's current item; otherwise
					// it searches the new list by item, then by URI, and falls back to -1. For
					// example, an item that moved from row 2 to row 5 on reload is found at 5 by
					// indexOf.
					int index = currentList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that does not fit the new list leaves the list's current index
					// unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the new list reflects what the service
				// is doing.
				newList.playerState = audioService.getPlayerState();
			}
			// playbackMode is set to 1 on each hand-over, as at every other place where a playlist
			// is given to the service.
			audioService.setPlaylist(newList);
			audioService.playbackMode = 1;
		}
	}
	
	/**
	 * Permission request result callback
	 * @param requestCode the numeric permission request code
	 * @param permissions the permissions requested
	 * @param grantResults the granted permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes are the sound types sent by setAsSoundWithPermission. A grant starts the
		// saved track as the matching RingtoneManager type. The pending pair is cleared on every
		// path, including codes passed on to the base class.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
				break;
			}
			default: {
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
			}
		}
		
		// Reset the pending request
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Mirrors service broadcasts into the list, the seek bar and the status line. Broadcasts that
	 * arrive while the service plays another playlist are dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// ignore updates for other playlists
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("audia.rap.noizy.musk.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("audia.rap.noizy.musk.extra.STATE");
				intent.getIntExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 0);
				
				// redraw the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("audia.rap.noizy.musk.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored while no seek bar is set.
				if (seekBar == null) {
					return;
				}
				
				// A missing SEEK_POSITION extra reads as 0, which resets both the bar and the time
				// label.
				final int seekPosition = intent.getIntExtra("audia.rap.noizy.musk.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("audia.rap.noizy.musk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("audia.rap.noizy.musk.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("audia.rap.noizy.musk.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title through showStatusText, which also
				// keeps the text so it survives recreation.
				String message = intent.getStringExtra("audia.rap.noizy.musk.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("audia.rap.noizy.musk.SetRingtoneService.ERROR".equals(action)) {
			} 
		}
	}
	
	/**
	 * Applies results from the playlist manager. Loaded and expanded lists arrive through the
	 * manager's static current playlist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds one matching the old list, so it should receive the new list too.
				boolean playingToo = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// copy current settings to newly loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentList = Audio572632_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first, then the list is redrawn, which may start
					// auto-play, and the loaded list is saved back. When playingToo was true the
					// service receives the new list again afterwards, even if syncWithService
					// returned early.
					syncWithService(playlist);
					
					refreshList(); // synchronize UI
					savePlaylist();
					if (playingToo) {
						audioService.setPlaylist(playlist);
		        		audioService.playbackMode = 1;
					}
				}
			}
			else if ("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist instead
				expandPlaylist();
			}
			else if ("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as the loaded case without a save, since the expand request
				// already asked the manager to save. The spinner stops even when no current
				// playlist came back.
				boolean playingToo = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// copy current settings to newly expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentList = Audio572632_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					
					refreshList(); // synchronize UI
					if (playingToo) {
						audioService.setPlaylist(playlist);
		        		audioService.playbackMode = 1;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("audia.rap.noizy.musk.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// STATUS carries a PlaylistStatus name, and valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING needs
					// action: it stops the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}
		}
	}
	
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// No entries are added without a playlist or for an index outside it. Each entry's item id
		// is the track index and its group id is the action (1 ringtone, 2 notification, 3 alarm,
		// 4 share), which onContextItemSelected reads back.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			}
			else {
				return;
			}
		}
		else {
			return;
		}
		
		// The ringtone entry needs telephony as well as its switch.
		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio572632_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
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
		// Parent navigation is offered only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
			// access was granted and a request is waiting, it resumes, possibly through the
			// storage-permission step; if access was refused, the request is dropped. The base
			// class still receives every result.
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int viewId = v.getId();
		// Play puts our playlist back on the service and asks it to play the list's current index,
		// or 0 without a playlist, with player type 1.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playbackMode = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ?
						playlist.getCurrentIndex() :
							0;
				intent.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 1);
				startService(intent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			// Pause and stop do nothing while no service is bound.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service plays this playlist, the service moves to the previous track.
			// Otherwise only the list's current index moves back and the rows redraw, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			// Same split as for prev; the local step uses AdvanceReason.MANUAL.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				int resId = R.string.audio_shuffle_is_on;
				getString(resId);
			}
			else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				int resId = R.string.audio_shuffle_is_off;
				getString(resId);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new mode
			// and toasting it; for example, a tap while in ONE_TRACK selects ALL_TRACKS.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, set in onCreateContextMenu. -1 means the item is
		// not a track entry.
		int index = item.getItemId();
		if (index == -1) {
		    return super.onContextItemSelected(item);
		}

		// Group 6 opens the track-info flow. pendingItem is set before showDialog(3) because
		// onPrepareDialog reads it to choose and start the fetch.
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// show the track info dialog
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		boolean startedPlayback = false;
		// Groups 1 to 3 set sounds, 4 shares, and 11 to 19 act on downloads, playback and cached
		// progress for the track at index.
		switch (groupId) {
			// Without the write-settings grant, the request first detours through the system
			// settings screen and resumes in onActivityResult.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// formatTrackLabel decides the text; the default title is used only if
							// the label comes back empty.
							String shareText = formatTrackLabel(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										DefaultTitleHelper.getTitle(Audio572632.this, defaultTitleResId));
							}
					    
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(index);
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		    			// Download then play: a PendingIntent wrapping an AudioService PLAY intent
		    			// for this track, type and playlist is handed to the cache service. Fresh
		    			// IdGenerator values keep the request codes distinct, so the
		    			// PendingIntents do not replace one another.
		    			int actionRequestId =
		    					IdGenerator.next();
		    			
		    			// Add play extras to start playback of the downloaded file
		    			final Playlist currentList = playlist;
		    			final String title = audioItem.title;
		    			Intent handoff = new Intent("audia.rap.noizy.musk.audio.action.PLAY", null, this, AudioService.class);
		    			handoff.putExtra("audia.rap.noizy.musk.extra.TRACK_INDEX", index);
		    			handoff.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 1);
		    			if (currentList != null) {
		    				handoff.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_ID", currentList.id);
		    			}
		    			handoff.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_MANAGER_PREFIX",
		    					Audio572632_PlaylistManager.getPrefix());
		    			if (title != null && !title.isEmpty()) {
		    				handoff.putExtra("audia.rap.noizy.musk.extra.TITLE", title);
		    			}
		    			Intent loadIntent =
		    					Audio572632_PlaylistManager.createLoadIntent(Audio572632.this,
		    					"Audio572632_playlist.json");
		    			PendingIntent reloadIntent = PendingIntent.getService(Audio572632.this,
		    					IdGenerator.next(),
		    					loadIntent, 0);
		    			handoff.putExtra("audia.rap.noizy.musk.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
		    			PendingIntent actionRequestIntent = PendingIntent.getService(this,
		    					actionRequestId,
		    					handoff, 0);
		    			if (actionRequestIntent != null) {
			    			// cache track and play said track after downloading
			    			if (cacheService != null) {
			    				cacheService.startDownload(audioItem.uri, false, true, actionRequestIntent);
			    			}
			    			else {
			    				Intent download = new Intent("audia.rap.noizy.musk.AudioCache.action.DOWNLOAD", null,
			    						getApplicationContext(), AudioCacheService.class);
				    			download.putExtra("audia.rap.noizy.musk.extra.FROM_URI", audioItem.uri);
				    			download.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY", true);
				    			download.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY_INTENT", actionRequestIntent);
			    				startService(download);
			    			}
			    			startedPlayback = true;
		    			}
		    			else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
    				}
    			}
				break;
			}
			case 12: {
				if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(index);
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				    	// Plain download: the same two routes as above, with AUTOPLAY false and no
				    	// PendingIntent.
				    	if (cacheService != null) {
				    		cacheService.download(audioItem.uri);
				    	}
				    	else {
				    		Intent download = new Intent("audia.rap.noizy.musk.AudioCache.action.DOWNLOAD", null, 
				    				getApplicationContext(), AudioCacheService.class);
				    		download.putExtra("audia.rap.noizy.musk.extra.FROM_URI", audioItem.uri);
				    		download.putExtra("audia.rap.noizy.musk.extra.AUTOPLAY", false);
				    		startService(download);
				    	}
    				}
    			}
				break;
			}
			case 13: {
				// Cancelling needs the connected cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
    				AudioItem audioItem = playlist.getItem(index);
    				if (audioItem != null) {
				    	cacheService.cancelDownload(audioItem.uri);
    				}
    			}
				break;
			}
			// Groups 14 and 15 both just play the chosen track.
			case 14:
			case 15: {
    			playTrack(index);
    			startedPlayback = true;
    			break;
			}
			case 16: {
    			if (audioService != null && playlist != null) {
    				// Pause (16) and stop (17) act only when the service plays this playlist and
    				// the chosen row is its current track; any other row is ignored.
    				boolean shouldPause = playlist.matches(audioService.getPlaylist());
    				if (shouldPause) {
    					shouldPause = playlist.isCurrentIndex(index);
    				}
    				if (shouldPause) {
    	        		audioService.playbackMode = 1;
    	        		audioService.setAutoPlay(false);
    					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    	        		startService(intent);
    				}
    			}
				break;
			}
			case 17: {
    			if (audioService != null && playlist != null) {
    				boolean shouldStop = playlist.matches(audioService.getPlaylist());
    				if (shouldStop) {
    					shouldStop = playlist.isCurrentIndex(index);
    				}
    				if (shouldStop) {
        				audioService.playbackMode = 1;
        				audioService.setAutoPlay(false);
    					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	        		startService(intent);
    				}
    			}
				break;
			}
			case 18: {
				boolean isChanged = false;
				
    			if (audioService != null && playlist != null) {
    				// Reset to start: on the current track of the playing list it seeks to 0 and
    				// clears the saved progress. On any other track only the cached progress is
    				// cleared, and only with the cache service connected. Rows redraw only when
    				// something changed.
    				boolean shouldReset = playlist.matches(audioService.getPlaylist());
    				if (shouldReset) {
    					shouldReset = playlist.isCurrentIndex(index);
    				}
    				if (shouldReset) {
        				audioService.playbackMode = 1;
        				audioService.setAutoPlay(false);
        				audioService.seekTo(0);
    					if (cacheService != null) {
	    					cacheService.setProgress(playlist.getUri(index), 0);
    					}
		    			isChanged = true;
    				}
    				else {
    					if (cacheService != null) {
	    					cacheService.setProgress(playlist.getUri(index), 0);
		    				isChanged = true;
    					}
    				}

					if (isChanged) {
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
					}
    			}
				break;
			}
			case 19: {
				if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(index);
    				if (audioItem != null) {
				    	if (cacheService != null) {
				    		// Delete uses the same split: a direct call when the cache service is
				    		// connected, otherwise a DELETE intent.
				    		cacheService.deleteCachedFile(audioItem.uri);
				    	}
				    	else {
				    		Intent delete = new Intent("audia.rap.noizy.musk.AudioCache.action.DELETE", null,
				    				getApplicationContext(), AudioCacheService.class);
				    		delete.putExtra("audia.rap.noizy.musk.extra.FROM_URI", audioItem.uri);
				    		startService(delete);
				    	}
    				}
    			}
				break;
			}
			default: {
				// Unknown groups go to the base class; handled groups fall through to return true.
				return super.onContextItemSelected(item);
			}
		}
		
		if (startedPlayback) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		
	    return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio572632_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes never resize the view itself,
		// which saves layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
			
		// fallback title resource id for share text
		if (defaultTitleResId == -1) {
			defaultTitleResId = DefaultTitleHelper.getTitleResId(this);
		}

		boolean restoringTrackInfo = false;
		// Restores the track-info state and status text saved by onSaveInstanceState. An open
		// dialog or a fetch in progress counts as restoring track info, which later makes
		// loadPlaylist use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo |= showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo |= (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack, -1 when absent, asks for a track to start once both the service and
			// the list are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// When the manager is idle, an expandable playlist is loaded from the saved JSON, and the
		// list fills in when PLAYLIST_LOADED arrives. A non-expandable playlist is built here from
		// the resource arrays and shown at once.
		if (!Audio572632_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio572632_track_types,
					R.array.Audio572632_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// register auto-generated playlist
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// Uses the same id as expandPlaylist, so both routes describe the same playlist.
				builder.id = "Audio572632/playlist_1012497_794668_572632";
				Playlist.PlaylistExpander tracks = builder.fromResources(this,
						R.array.Audio572632_track_files,
						R.array.Audio572632_track_titles,
						R.array.Audio572632_track_descriptions,
						R.array.Audio572632_track_types);
				tracks.kind = Playlist.PlaylistKind.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				
				refreshList();
			}
		}
		else {
			// While the manager is still busy, for example after a rotation during a load, no new
			// request is sent and its broadcast delivers the list. On a fresh start the expandable
			// flags are recomputed; otherwise they came from saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio572632_track_types,
						R.array.Audio572632_track_files);
			}
			
			// Resumes the spinner for an expand that is still running.
			if (Audio572632_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Set ourselves to adjust the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		// Save the device rotation so we can tell if it changes while playing
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retValue = null;
		// Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
		// is fetched. Both are managed dialogs, so onPrepareDialog runs on every showDialog.
		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				retValue = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Closing by either route clears showingTrackInfo, so recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			    break;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch task and removes the managed dialog, so the
						// next showDialog(3) builds a fresh one and onPrepareDialog starts a new
						// fetch.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				retValue = dialog;
			    break;
			}
			default: {
				retValue = super.onCreateDialog(id);
				break;
			}
		}
		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With shareActionVisible the share item is pinned to the bar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionVisible) {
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
        
        // refresh is shown if the playlist is expandable
        if (needRefreshAction) {
			// refreshItem is captured here, and a spinner requested before the menu existed starts
			// now.
			refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	        	startRefreshAnimation();
	        }
        }
        else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Playback stops when the activity really goes away; during a configuration change
		// retainingConfig is true and playback continues.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		// A running metadata fetch is cancelled so it does not finish into this destroyed
		// instance.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// clear member variables
		audioService = null;
		
		// call superclass
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		String shareText;
		switch (item.getItemId()) {
			// The repeat entries need a playlist; without one the item falls through to the base
			// class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retValue = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retValue = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retValue = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			// The scroll row is saved first so refreshList can return to it once the expanded list
			// arrives.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				retValue = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retValue = true;
				break;
			}
			// Share prefers the service's now-playing text, ignoring the no_track placeholder,
			// plus the URI of a web-link item. Without a track it uses the list's current item,
			// and finally the default title.
			case R.id.share: {
				shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 &&
							!name.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isWebLink()) {
							if (shareText.length() > 0) shareText += " ";
							shareText += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							DefaultTitleHelper.getTitle(Audio572632.this, defaultTitleResId));
				}
		    
			    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			    startActivity(intent);
				retValue = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				retValue = true;
				break;
			}
		}
		// Items not handled here go to the base class; the method returns false only when the base
		// class declines them too.
		if (!retValue && !super.onOptionsItemSelected(item)) {
			return false; // menu item not handled
		}
		
		return true; // menu item handled
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops playback when the activity is paused while playing, unless the rotation changed
		// since onCreate. Turning the device between portrait and landscape changes the rotation,
		// so the restart keeps playing, while leaving at the same rotation stops playback.
		if (audioService != null && audioService.isPlaying()) {
			// if rotation has changed, do not stop playback
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (displayRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		
		saveScrollPosition();

		// Cleared on every pause. onRetainCustomNonConfigurationInstance runs later in the same
		// teardown and sets it again when a configuration change is under way, so onDestroy sees
		// the current value.
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// For dialog 2, each of the artist, album, year, stream and description sections shows its
		// heading, divider and text only when its field is non-empty, and is GONE otherwise. The
		// title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackTitle != null && trackTitle.length() > 0) ?
							trackTitle :
							getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text has its
							// height, and it applies the saved trackInfoScrollY.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// For dialog 3 the fetch starts here, chosen by item type. A live stream queries HTTP
			// metadata unless its URI is lastBadHtml, an asset is read through an
			// AssetFileDescriptor, and any other item goes to a remote task. Each route ends by
			// showing dialog 2 through a callback.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						ShoutCastListener shoutcastCallback = new TrackInfoCallback.ShoutcastCallback(this, item);
						HttpMetadataTask metadataTask = new HttpMetadataTask(shoutcastCallback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
					else {
						// A stream already recorded in lastBadHtml goes straight to the dialog
						// with the empty metadata instance.
						onTrackInfoReady(item, ShoutcastMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					AssetRetrievalListener metadataCallback = new MetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						pendingTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when one is set (a list
							// still loading has none). For example, folder "sounds" and uri
							// "a.mp3" give "sounds/a.mp3".
							String path = (folder != null && !"".equals(folder)) ?
									folder + "/" + uri :
									uri;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e) {
							// An asset that cannot be opened still gets the info dialog, posted to
							// the handler, showing only the item's own title and description.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataCallback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed and a toast is shown
				// instead.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the stored repeat mode; repeat_mode_off is the starting
		// choice.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists rescan: status EXPANDED expands again from the resources,
		// SAVED reloads a file up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resetAdState();
			
			// Scan for playlist updates
			PlaylistStatus playlistStatus = Audio572632_PlaylistManager.readStatus(this); 
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so onDestroy leaves playback running.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is running, so onCreate can start it again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the open dialog. When the dialog is not showing, no
		// value is written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the soundboard service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("audia.rap.noizy.musk.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("audia.rap.noizy.musk.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register broadcast receiver for future updates
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter =
					new IntentFilter("audia.rap.noizy.musk.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("audia.rap.noizy.musk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("audia.rap.noizy.musk.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("audia.rap.noizy.musk.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("audia.rap.noizy.musk.broadcast.ERROR");
			audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		
		// register ringtone receiver for results of SetRingtoneService
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter =
					new IntentFilter("audia.rap.noizy.musk.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("audia.rap.noizy.musk.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		// register playlist manager for future updates
		if (playlistReceiver == null) {
			final IntentFilter updateFilter =
					new IntentFilter("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_LOADED");
			updateFilter.addAction("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			updateFilter.addAction("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			updateFilter.addAction("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			updateFilter.addAction("audia.rap.noizy.musk.Audio572632.PlaylistManager.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, updateFilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves an expandable list unless a save is already running.
		if (playlistExpandable && !Audio572632_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled so it does not outlive the visible activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds after any bind, connected or still pending. Clearing bindRequested lets onStart
		// bind again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped here; showStatusText looks titleView up again when it is next
		// needed.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarItemColor) {
		// A swatch of -1 is ignored and the previous value is kept.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by user action, for example pressing Home, stops playback except during a
		// configuration change.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and the
	 * player state, in the background, and redraws the list if anything changed. host must be set
	 * before execute, because every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio572632 host;
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * onPostExecute - refresh the list if any cache status changed
		 * @param isChanged true if any cache status changed
		 */
		@Override
		protected void onPostExecute(Boolean isChanged) {
			// A cancelled task skips the redraw; recyclerView is checked because it may be null.
			if (!isCancelled() && isChanged && host.recyclerView != null) {
				RecyclerView.Adapter adapter =
						host.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// bring the cache status of the playlist items up to date
			boolean isChanged = false;
			
			// Don't do anything if playlist is null or cacheService is null
			if (host.playlist != null &&
					host.cacheService != null) {
				// A downloaded flag is kept only when isWifiConnected() is true and the cached file
				// exists. Otherwise the flag is cleared, and the list is redrawn.
				boolean onWiFi = ConnectivityChecker.isWifiConnected();
				// onWiFiOrData only decides whether QUEUED items start downloading.
				boolean onWiFiOrData = ConnectivityChecker.isAutoDownloadEnabled();
				
				if (host.audioService != null) {
					// When the service list does not match, AudioItem.empty() is used for
					// comparison, so no row matches and any PLAYING or STREAMING status is set to
					// STOPPED.
					boolean correctPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					AudioItem serviceItem = correctPlaylist ?
							host.audioService.getCurrentItem() :
							AudioItem.empty();
					
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String url = item.uri;
						boolean isMatch = item.matches(serviceItem);
						
						// Untracked items skip the cache checks but can still receive the
						// current-item status below.
						if (host.cacheService.isTracked(url)) {
							CacheItem cached = host.cacheService.getItem(url);
							if (cached.downloaded) {
								if (!(onWiFi && host.isCachedFileAvailable(cached.fileName))) {
									host.cacheService.setDownloaded(url, false);
									isChanged = true;
								}
							}
							else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (onWiFi && host.isCachedFileAvailable(cached.fileName)) {
									host.cacheService.setDownloaded(url, true);
								}
								else {
									host.cacheService.setStatus(url,
											CacheItem.CacheStatus.NONE);
								}
								isChanged = true;
							}
							CacheItem.CacheStatus status = cached.status;
							
							// queue waiting downloads
							if (onWiFiOrData &&
									status == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.cacheService.download(item.uri);
								}
							}
							
							// stop playing or streaming status of items that are not current
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!correctPlaylist || !isMatch)) {
								host.cacheService.setStatus(url,
										CacheItem.CacheStatus.STOPPED);
								isChanged = true;
							}
						}
						
						// update the status of the current item
						if (correctPlaylist && isMatch) {
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.cacheService.setStatus(url,
											CacheItem.CacheStatus.STREAMING);
								}
								else {
									host.cacheService.setStatus(url,
											CacheItem.CacheStatus.PLAYING);
								}
							}
							else {
								if (!host.audioService.isPaused()) {
									continue;
								}
								host.cacheService.setStatus(url,
										CacheItem.CacheStatus.PAUSED);
							}
							isChanged = true;
						}
					}
				}
				else {
					// Without a service only the downloaded flag and the DOWNLOADED status are
					// reconciled, by the same rules. The continue statements skip items that need
					// no change, so isChanged reflects real updates.
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String url = item.uri;
						
						if (!host.cacheService.isTracked(url)) {
							continue;
						}
						
						CacheItem cached = host.cacheService.getItem(url);
						if (cached.downloaded) {
							if (onWiFi && host.isCachedFileAvailable(cached.fileName)) {
								continue;
							}
							host.cacheService.setDownloaded(url, false);
						}
						else {
							if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
								continue;
							}
							if (onWiFi && host.isCachedFileAvailable(cached.fileName)) {
								host.cacheService.setDownloaded(url, true);
							}
							else {
								host.cacheService.setStatus(url,
										CacheItem.CacheStatus.NONE);
							}
						}
						isChanged = true;
					}
				}
			}
			
			return isChanged;
		}
	}
}
