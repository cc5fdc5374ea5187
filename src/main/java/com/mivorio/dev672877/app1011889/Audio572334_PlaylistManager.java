package com.mivorio.dev672877.app1011889;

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
 * Handles load, expand and save requests one at a time on the worker thread and reports each
 * outcome as a local broadcast. The latest status is also kept in SharedPreferences, so
 * getStatus() works without a reference to the service.
 */
public class Audio572334_PlaylistManager extends IntentService {

	/***** This section is used by all actions *****/

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev672877.app1011889.Audio572334.PlaylistManager.";
    
    /** This action loads a playlist from a file */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Sent when a load ends with no playlist and was not cancelled. Its EXTRA_STATUS tells STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Expands the current playlist from string-array resources */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /** Sent when loading, expanding or saving a playlist fails or is cancelled */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /** Cancels loading, expanding or saving a playlist */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Private strings
    
    // SharedPreferences file that stores the status
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev672877.app1011889.Audio572334.PlaylistManager";

    // SharedPreferences Key
    private static final String STATUS = "STATUS";

    /**
     * Holds LoadStatus.name(), so receivers can turn it back with LoadStatus.valueOf().
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS";

    /**
     * The explicit class means only this service gets the intent. Pass the result to
     * startService().
     */
    static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audio572334_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Default maximum age in milliseconds before a saved playlist counts as stale.
	 * 86400000 = one day
	 */
	private static final long DEFAULT_FILE_STALE_AGE =  86400000;
	
	/**
	 * When this extra is absent, DEFAULT_FILE_STALE_AGE applies. A value of 0 or less turns the
	 * age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand() and onDestroy() read it on the main thread while
     * onHandleIntent() writes it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
	
	/*****  This section is used by ACTION_LOAD and ACTION_SAVE  *****/

    private static final String EXTRA_FILENAME = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME";

    /**
     * Replaced for every load and save, so a cancel only reaches the store in use now. Volatile
     * for the same reason as status.
     */
    private volatile Playlist.PlaylistStore fileLoader;
	// *****  END This section is used by ACTION_LOAD and ACTION_SAVE  ***** 

    // ==================================================================================================================== 

    /*****  This section is used by ACTION_LOAD and ACTION_EXPAND  *****/
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID";
    // *****  END This section is used by ACTION_LOAD and ACTION_EXPAND  ***** //

    // Playlist currently loaded, or which was last loaded
    private static Playlist currentPlaylist = null;

	
	/***** This section is used by ACTION_EXPAND  *****/

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private volatile Playlist.PlaylistExpander expander;
	// *****  END This section is used by ACTION_EXPAND

    // ==================================================================================================================== 

    // Set to true to cancel the current operation
    private volatile boolean cancelled;
    
    /**
     * The name given here names the worker thread.
     */
    public Audio572334_PlaylistManager() {
        super("Audio572334_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Get an instance of LocalBroadcastManager which will be used to broadcast status
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stop an unfinished load unless a save is running, and stop an unfinished expansion
    	if ( status != LoadStatus.SAVING ) {
	    	// While status is SAVING the store is writing, so a running save is not cancelled.
	    	if ( fileLoader != null && ( fileLoader.isLoading() || fileLoader.isSaving() ) ) fileLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
    	}
    	if ( expander != null ) {
	    	if ( expander.isWaiting() || expander.isRunning() ) expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )  {
    	if ( intent != null ) {
    		String action = intent.getAction();
    		// Cancel is handled here because onStartCommand() runs at once on the main thread.
    		// Queued intents only reach onHandleIntent() after the current request ends.
    		if ( ACTION_CANCEL.equals( action )) {
    			cancelled = true;
		    	if ( fileLoader != null ) {
		    		fileLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		    	}
		    	if ( expander != null ) {
		    		expander.cancel();
		    	}
		    	stopSelf();
    		}
    	}
        // The intent is still queued, so CANCEL also reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand( intent, flags, startId );
    }
    
    /**
     * Handles one load, expand, save or cancel request on the worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action) ) {
    			// Set first so isLoadingOrExpanding() is true for other components while the file
    			// is read.
    			setStatus(LoadStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_STALE_AGE);
    			Playlist loadedPlaylist = null;

				// A null filename puts no filename extra on the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel from the flag, the store, or an earlier expander turns the outcome
					// into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							saveAndBroadcastEvent(BROADCAST_PLAYLIST_LOADED, loadedPlaylist, filename, null);
						} else {
							// Status here is whatever loadPlaylist() left. It is ERROR_LOADING if
							// the store failed before the age check.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// report the current status, so we know whether we tried to load a stale playlist and failed
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
    		} else if (ACTION_EXPAND.equals(action) ) {
    			setStatus(LoadStatus.EXPANDING);

    			// Read once into a local, so a later setCurrentPlaylist() does not change the
    			// playlist part way through.
    			Playlist playlist = currentPlaylist;
    			Playlist expandedPlaylist = null;
				
    			if ( playlist != null ) {
    				String playlistId = playlist.id;
    				// All four ids must be supplied. An absent one reads as 0, which is not a
    				// valid resource id, and getStringArray() then throws.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this test, but savePlaylist() then refuses it and
        			// reports ERROR_SAVING.
        			boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    				if (cancelled) {
    					setStatus(LoadStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
		    		} else if ( playlist != null ) {
		    			Resources resources = getResources();
		    			if ( resources != null ) {
		    				// Stored in the field so onDestroy() and a cancel can reach this run.
		    				expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
		    				if ( expander != null ) {
		    					String[] files = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    		    		String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				expander.description = playlist.description;
			    				expander.author = playlist.author;
			    				expander.imageUrl = playlist.imageUrl;
			    				expander.linkUrl = playlist.linkUrl;
			    				expander.path = playlist.folder;
				    			expandedPlaylist = expander.expand( 
					    				files,
					    				titles,
					    				descriptions,
					    				trackTypes
				    				).build();
		    				}
		    			}
	    			}
    				
    				// Checked before the result, so a cancelled run reports a cancel even if
    				// build() returned a playlist.
    				if (expander != null && expander.isCancelled()) {
		    			setStatus(LoadStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
		    		} else if (expandedPlaylist != null ) {
		    			setStatus(LoadStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
		    			// The broadcast goes out before the optional save. A save then replaces
		    			// EXPANDED with SAVED or ERROR_SAVING.
		    			saveAndBroadcastEvent(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null, null);
		    			if ( shouldSave ) {
		        			// Save it back
		    	    		savePlaylist(expandedPlaylist, filename);
		    			}
					} else if (!cancelled) {
		    			setStatus(LoadStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
					}
    			} else {
	    			// With no current playlist, the error carries neither a filename nor a
	    			// playlist id.
	    			setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(LoadStatus.SAVING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);

    			// Writes whatever currentPlaylist holds now. A null playlist gives ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Nothing to do here - cancelling is handled in onStartCommand()
    		}
		}
	}

    /**
     * Returns null when the file is missing, stale, unreadable or the store stopped. Status
     * records which case it was.
     */
    private Playlist loadPlaylist(String filename, long staleAge) {
    	fileLoader = new Playlist.PlaylistStore();
    	Playlist loadedPlaylist = null;
    	if ( fileLoader != null ) {
	    	try {
	    		// Taken before load(), so time spent opening does not age the file. Example:
	    		// staleAge 86400000 and a timestamp 1000 ms earlier gives fileAge 1000, which is
	    		// fresh.
	    		long currentTime = System.currentTimeMillis();
	    		fileLoader.load(this, filename);
	    		// If the store is cancelled or in error after load(), nothing is read. Only
	    		// the error sets a status.
	    		if (! fileLoader.isCancelled() && ! fileLoader.hasError()) {
	    			long fileAge = currentTime - fileLoader.timestamp;
	    			// Gotta be able to handle negatives for the clock re-setting, etc.
	    			if (staleAge <= 0 || (fileAge >= 0  && fileAge <= staleAge )) {
	    				loadedPlaylist = fileLoader.getPlaylist(this);
	    				setStatus(LoadStatus.FRESH);
	    				AudioService.onPlaylistLoaded(loadedPlaylist);
	    			} else {
	    				// Too old: report it as stale and return nothing
	    				setStatus(LoadStatus.STALE);    				
	    			}
	    		} else if (fileLoader.hasError()) {
	    			setStatus(LoadStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException fnfe) {
	    		// This catch must stay before the IOException one, because FileNotFoundException
	    		// is a subclass of IOException.
	    		setStatus(LoadStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(LoadStatus.ERROR_LOADING);
	    	}	    	
    	}
		return loadedPlaylist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	LoadStatus status = getStatus(context);
    	return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == LoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	LoadStatus status = getStatus(context);
    	return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf() throws if the stored string is not
     * a LoadStatus name.
     */
    static LoadStatus getStatus(ContextWrapper context) {
    	LoadStatus returnStatus = LoadStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if ( sharedPrefs != null ) {
    		if ( sharedPrefs.contains(STATUS) ) {
    			returnStatus = LoadStatus.valueOf(sharedPrefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return returnStatus;
    }

    static public String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    /**
     * The field feeds this instance's broadcasts; the preference serves getStatus() in other
     * components.
     */
    private void setStatus(LoadStatus newStatus) {
    	status = newStatus;
    	// Persist the status so it can be read through getStatus()
		saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
        		// commit() stores the value before returning, so the status is in place before any
        		// broadcast that follows.
        		editor.commit();
			}
		}
    }
    
    /**
     * Stores the new playlist as currentPlaylist, then broadcasts the event
	 *  
	 * @param action - can be either BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_EXPANDED
	 * @param newPlaylist
	 * @param filename - added to the broadcast when not null
	 * @param broadcastIntent - created when null
	 */
	private void saveAndBroadcastEvent(String action, Playlist newPlaylist, String filename, Intent broadcastIntent) {
		if (broadcastIntent == null) {
			broadcastIntent = new Intent();
		}

		// A null playlist is broadcast with an empty id.
		String playlistId = newPlaylist != null ? newPlaylist.id : "";
		
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Save the new one
		currentPlaylist = newPlaylist;
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Tell the linked activities about it
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ( playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			// Kept in fileLoader so onDestroy() sees the writing store. It leaves it alone while
			// status is SAVING.
			fileLoader = new Playlist.PlaylistStore(playlist);
    		if ( fileLoader == null ) {
    			return;
    		}
        	try {
				fileLoader.save(this, filename);
	    		setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
    	// Reached on invalid input or an IOException. A successful write returns earlier.
    	setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * 
	 * @param filename - File we are saving/loading
	 * @param playlistId - Id of playlist we are expanding
	 */
	private void broadcastError( String filename, String playlistId ) {
		
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at send time, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends out notification that the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		
	}
}
