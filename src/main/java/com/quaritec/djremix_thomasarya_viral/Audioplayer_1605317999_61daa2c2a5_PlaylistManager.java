package com.quaritec.djremix_thomasarya_viral;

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
 * IntentService that handles load, expand and save intents one at a time on its worker thread.
 * Cancel requests arrive on the main thread, so the fields shared with the worker are volatile.
 * Each status is also saved to preferences so that the static isLoading, isExpanding and isSaving
 * can read it from other components.
 */
public class Audioplayer_1605317999_61daa2c2a5_PlaylistManager extends IntentService {
	
	// Static constants for input parameters of the Playlist Manager:
	private static final String PREFIX = "com.appmaker.djremix_thomasarya_viral.Audioplayer_1605317999_61daa2c2a5.PlaylistManager.";
	
	// Name of the preferences file holding the status of the Playlist Manager.
	private static final String PREFERENCES_NAME = "com.appmaker.djremix_thomasarya_viral.Audioplayer_1605317999_61daa2c2a5.PlaylistManager";
	
	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.appmaker.djremix_thomasarya_viral.PlaylistManager.";
	
	private static final String ACTION_LOAD = 
			PREFIX + "action.LOAD";				// An Intent action used to load (or refresh) a playlist.
	private static final String ACTION_EXPAND = 
			PREFIX + "action.EXPAND";				// An Intent action used to expand a playlist.
	private static final String ACTION_SAVE = 
			PREFIX + "action.SAVE";				// An Intent action used to save a playlist (possibly after expanding it).
	private static final String ACTION_CANCEL = 
			PREFIX + "action.CANCEL";				// An Intent action used to stop further processing of a playlist.
	
    private static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "extra.FILENAME";  			// An Intent extra to specify the name of the playlist file.
	
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";  		// An Intent extra for the resource ID of the array of files.
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";  		// An Intent extra for the resource ID of the array of titles.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";  // An Intent extra for the resource ID of the array of descriptions.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";  	// An Intent extra for the resource ID of the array of track types.
    
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	// An Intent extra to enable/disable saving after expanding.
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	// An Intent extra to specify after how many milliseconds a playlist is considered to be stale;
													// a value of 0 or less disables the check. 
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";				// An Intent extra holding the Status of playlist loading or saving calls.
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";			// An Intent extra holding the ID of a playlist.
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread. Change it only
	 * through setStatus so the stored copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Static constants for the broadcasts sent when a playlist is loaded, or when an error occurs:
	private static final String BROADCAST_PLAYLIST_LOADED = 
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			PREFIX + "broadcast.ERROR";
	
	/**
	 * Set in onCreate, so broadcasting only works after onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a load started from this intent never ends
	 * as STALE. Without the extra, onHandleIntent uses a 24 hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	// Returns an Intent ready to load a new Playlist, using the specified input file.

    	Intent intent = new Intent(
    			ACTION_LOAD, 
    			null, 
    			context, 
    			Audioplayer_1605317999_61daa2c2a5_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    }
    
	/**
	 * Returns null unless the file was read without cancellation or failure and passes the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) { 

		Playlist newPlaylist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel the read while it runs.
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The age is measured from the time taken just before the read. With the 24
					// hour default of 86,400,000 ms, a timestamp from 90,000,000 ms ago is stale.
					// A timestamp in the future gives a negative age, which also counts as stale.
					long ageInMilliseconds = currentTime - 
							loader.timestamp;

					if (maxAgeInMilliseconds > 0 && 
							(ageInMilliseconds < 0 || 
							ageInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					
					newPlaylist = 
							loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
		            // AudioService is notified before onHandleIntent sends the LOADED broadcast.
		            AudioService.setLoadedPlaylist(newPlaylist);
				} 
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * The static is* helpers read only the stored copy, so both copies are updated here.
	 */
	private void setStatus(PlaylistStatus newStatus) { 
		status = newStatus; 
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		// Saves the status of the Playlist Manager into a persistent preference.
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is up to date before the next
				// step runs.
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant, for example after a constant is renamed.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns a stored preference for the status of a Playlist Manager.

		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(
					preferences.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return defaultValue;
	}
	
	/**
	 * Static, so the playlist outlives a single service instance. An expand request works on
	 * whatever playlist is stored here.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcasts an event using the application's event bus, confirming that a playlist has been saved
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcasts an event using the application's event bus, notifying that an error occurred
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These are replaced on the worker thread and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    
	public Audioplayer_1605317999_61daa2c2a5_PlaylistManager() { 
		super("Audioplayer_1605317999_61daa2c2a5_PlaylistManager");
	}

	/**
	 * These reflect the last stored status, not whether the service is running. A process killed
	 * during a load leaves LOADING stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Returns true if a Playlist Manager is currently expanding a playlist.
		// - contextWrapper is used to retrieve the value of the preferences.
		
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		// Returns true if a Playlist Manager is currently loading a playlist.
		// - contextWrapper is used to retrieve the value of the preferences.
		
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving because an expand may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		// Returns true if a Playlist Manager is currently saving a playlist.
		// - contextWrapper is used to retrieve the value of the preferences.
		
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we are busy saving a playlist, we will not attempt to stop the saving at this point.
		
		// Stop loading:
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop expanding:
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms when the extra is missing. This
				// fits in an int.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				
				// Checked after the load returns, so a cancel that arrives during the read is
				// reported as CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or whatever value was left.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
 			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);			
				
				// This action works on the current playlist, which was presumably just loaded.
				Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String previousPlaylistId = previousPlaylist.id;
				
				// All four resource IDs are needed. With the default of 0, getStringArray throws
				// Resources.NotFoundException, which is not caught here.
				int filesResId = intent.getIntExtra(
									EXTRA_FILES_RES_ID, 
									0);
				int titlesResId = intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 
									0);
				int descriptionsResId = intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 
									0);
				int trackTypesResId = intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 
									0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
				}
				else {
					if (previousPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in a field so a cancel can reach it during expand and
							// build.
							expander = new Playlist.PlaylistExpander(
									previousPlaylist.id, 
									previousPlaylist.name);				
							
							if (expander != null) {
								String[] audioFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the metadata of the previous one.
								expander.sourcePath = previousPlaylist.sourcePath;
								expander.sourceType = previousPlaylist.sourceType;
								expander.sourceUrl = previousPlaylist.sourceUrl;
								expander.sourceLabel = previousPlaylist.sourceLabel;
								expandedPlaylist = expander.
										expand(audioFiles, titles, descriptions, trackTypes).
										build();
							}
						}
					}
				}

				// Check whether expanding was cancelled while in progress:
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
					return;
				}					
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.updatePlaylist(
							expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(
								EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) 
						savePlaylist(
								expandedPlaylist, 
								filename);
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
            	savePlaylist(
            			currentPlaylist,
            			intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread while the worker may be busy. The cancel intent is still passed to
	 * super, which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here rather than in onHandleIntent, so that they take 
		// effect while loading, expanding or saving is still in progress.
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Checked at the start of an expand and after a load.
			cancelled = true;
			
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, or a null or empty filename, sets ERROR_SAVING and sends an error broadcast
	 * with that filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field so a later cancel targets this write. onDestroy leaves the
		// loader alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

    	try {
			loader.save(
					this,
					filename);
			// Set only after write returns without an exception.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} 
    	catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING); 
    		broadcastError(filename, null);
		}
	}
}
