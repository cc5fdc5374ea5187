/*
 * Runs playlist work on a single background worker: loading a stored playlist from a named file,
 * expanding the loaded playlist with tracks taken from string-array resources, and saving a
 * playlist back to a file. Every step records its progress through setStatus, which sets the
 * volatile field and also writes the status name into private shared preferences, so other
 * components can query it through readStatus and the is… helpers. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. The current playlist lives in a
 * static field: a load sets it, an expansion reads and replaces it, and a save writes it out.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running store or
 * expander while the worker is still busy.
 */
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
 * IntentService handles queued intents one at a time on its worker thread, so LOAD, EXPAND and
 * SAVE never run at the same time within one instance; only CANCEL acts outside that queue.
 */
public class Audio572333_PlaylistManager extends IntentService {
	
    // Actions handled by this service
    private static final String ACTION_LOAD = 
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND = "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.action.CANCEL";
    
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.broadcast.PLAYLIST_SAVED";
        
    /**
     * Always carries EXTRA_STATUS, plus the filename and/or playlist id when the failing task knew
     * them.
     */
    private static final String BROADCAST_ERROR = 
        "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.broadcast.ERROR";
    
    // Parameter that determines how old a playlist can be before it needs to be reloaded.
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Set on the LOADED and EXPANDED broadcasts, and on error broadcasts when an id is known.
     */
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds a LoadStatus name, taken from the status field at the moment the broadcast is built.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME";

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager";

    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS"; 
    
    /**
     * Resource ids of string arrays read during EXPAND; a missing extra reads as 0, and all four
     * arrays are fetched without a check.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string; savePlaylist then still
     * rejects a null name with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING 
            = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the value persisted in preferences; volatile because onDestroy and onStartCommand
     * read it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    /**
     * Replaced by each load and each save; the main thread may set its mode to CANCELLED while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so later LOAD and EXPAND
     * tasks handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a stopped service instance while the process lives; it is written
     * from the worker thread and through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Creates an intent that starts this service to perform action LOAD. If the service
     * is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, because it requires
        // maxAgeMillisecs > 0, so any stored playlist counts as fresh.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572333_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a LoadStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(
    	            SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if ( preferences != null ) {
    		if (preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
    			loadStatus = LoadStatus.valueOf(preferences.getString(
    			        SHARED_PREFERENCES_KEY_STATUS, LoadStatus.UNKNOWN.name()));
    		}
    	}
    	return loadStatus;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	public static String getActionPrefix() {
		return "com.mivorio.dev672877.app1011889.Audio572333.PlaylistManager.";
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio572333_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	public Audio572333_PlaylistManager() {
        super("Audio572333_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Set here because onCreate runs before any intent is handled, so every broadcast below
    	// has a broadcaster.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A store that is mid-load or mid-save is flagged cancelled unless the status is SAVING,
		// so a save in progress is allowed to finish.
		if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		}
		if (expander != null && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
   		super.onDestroy();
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
	        if (ACTION_LOAD.equals(action)) {
	        	// Set before the extras are read, so readers see LOADING even if validation fails
	        	// right after.
	        	setStatus(LoadStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
	        	// createLoadIntent always sends 0.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
	            if ( filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Checked before the result is used, so a playlist read before the cancel
	            	// arrived is discarded; an expander left cancelled earlier in this instance
	            	// also counts as a cancel.
	            	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
	            			|| (expander != null && expander.isCancelled())) {
	            		setStatus(LoadStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if ( playlist != null) {
		            	if (playlist != null) {
			            	final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Updated before the broadcast, so a receiver that calls
					        // getLoadedPlaylist gets the new playlist.
					        loadedPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcaster.sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status left by loadPlaylist: STALE, NOT_FOUND,
				        // or ERROR_LOADING, also when the header was empty.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcaster.sendBroadcast(broadcastIntent);
	            	}
	            } else {
	            	// Reached for a null or empty filename; the error broadcast then carries no
	            	// filename extra when it was null.
	            	setStatus(LoadStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(LoadStatus.EXPANDING);
	        	// Local snapshot, so a setLoadedPlaylist call during expansion cannot change the
	        	// playlist being expanded.
	        	Playlist playlist = loadedPlaylist;
				if ( playlist != null ) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            	} else if ( playlist != null) {
	            		Resources res = getResources();
			        	if (res != null ) {
				            // Built from the source id and title; the remaining metadata is copied
				            // onto it before expand runs.
				            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				        	if ( expander != null ) {
				        		String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		// Copies the description, author, imageUrl and linkUrl
				        		// so the expanded playlist keeps the source's details.
				        		expander.description = playlist.description;
			        			expander.author = playlist.author;
			        			expander.imageUrl = playlist.imageUrl;
			        			expander.linkUrl = playlist.linkUrl;
			        			expander.path = playlist.folder;
				        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				        	}
			        	}
	            	}
		        	// Checked after expansion, so a cancel that arrives during expand wins even
		        	// when a result was built.
		        	if (expander != null && expander.isCancelled()) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
		        	} else if ( expandedPlaylist != null) {
		        		setStatus(LoadStatus.EXPANDED);
		            	// Receives the expanded playlist, not the one it was expanded from.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (expandedPlaylist != null) {
			            	final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaced so that a later SAVE writes the expanded version rather
					        // than the source.
					        loadedPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            	broadcaster.sendBroadcast(broadcastIntent);
		            	}
		            	// Runs on the same worker thread; status moves on to SAVING and then SAVED
		            	// or ERROR_SAVING, and a SAVED or ERROR broadcast follows the EXPANDED
		            	// one.
		            	if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		        	} else if (!cancelled) {
		        		setStatus(LoadStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
		        	}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(LoadStatus.SAVING);
	        	Playlist playlist = loadedPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null loaded playlist or a missing filename ends in ERROR_SAVING inside
	        	// savePlaylist.
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
	    }
    }
    
    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and leaves status at
     * STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when the store was cancelled without an
     * error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistStore();
    	if ( playlistFile != null ) {
	    	try {
	        	// Read before the load, so the time spent loading is not counted toward the
	        	// playlist's age.
	        	long currentTimeMillisecs = System.currentTimeMillis();
	        	playlistFile.load(this, filename);
	    		if (playlistFile.isCancelled() || playlistFile.hasError()) {
	    			if (playlistFile.hasError()) {
	    				setStatus(LoadStatus.ERROR_LOADING);
	    			}
	    		} else {
	    			// Example: now 1,000,000, stored timestamp 400,000 and max 500,000 give an age
	    			// of 600,000 > max, so STALE; a timestamp in the future gives a negative age,
	    			// which is also STALE.
	    			long playlistAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
	    			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
	    				setStatus(LoadStatus.STALE);
	    			} else {
	    				playlist = playlistFile.getPlaylist(this);
	    				setStatus(LoadStatus.FRESH);
	    				// AudioService hears of the load here, before onHandleIntent sends the
	    				// LOADED broadcast.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
	    	} catch ( FileNotFoundException ex ) {
            	setStatus(LoadStatus.NOT_FOUND);
	    	} catch (IOException e) {
	            e.printStackTrace();
	            setStatus(LoadStatus.ERROR_LOADING);
	        }
    	}
    	return playlist;
    }

    // Cancellation is handled here, on the main thread, so that it can stop a task
    // that is running on the worker thread.
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if ( intent != null ) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Written on the main thread and read by the worker, which is why the field is
	        	// volatile.
	        	cancelled = true;
	        	if (playlistFile != null ) {
	    			playlistFile.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Ends the service, so onDestroy follows and checks the store and expander again;
	        	// super still queues this intent, and onHandleIntent ignores it.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
	private void savePlaylist(Playlist playlist, final String filename) {
		if ( playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(LoadStatus.SAVING);
        	// Replaces playlistFile so that a CANCEL or onDestroy during the save acts on this
        	// store.
        	playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile == null ) {
				return;
			}
	        try {
	        	playlistFile.save(this, filename);
	        	setStatus(LoadStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	        	// Returning here skips the error path below; an IOException falls through to
	        	// ERROR_SAVING.
	        	return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
    	}
		setStatus(LoadStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes to both the field and preferences, keeping readStatus in step with
	 * this instance.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, LoadStatus loadStatus) {
    	SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if ( preferences != null ) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if ( editor != null ) {
    			editor.putString(key, loadStatus.name());
    			// commit writes synchronously on the worker thread, so a readStatus call made
    			// after setStatus returns sees the new value.
    			editor.commit();
    		}
    	}
    }

	private void broadcastError(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so each caller sets the failure status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcaster.sendBroadcast(broadcastIntent);
	}
}
