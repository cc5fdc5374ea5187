/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, reporting each
 * outcome through local broadcasts and a status name stored in private shared preferences. Callers
 * send action intents; onHandleIntent dispatches LOAD, EXPAND and SAVE to loadPlaylist, a
 * PlaylistExpander and savePlaylist, while CANCEL is acted on in onStartCommand on the main thread
 * by flagging the live store and expander. The playlist that a load or expand produces is kept in
 * a static field, and both EXPAND and SAVE read it, so a load, an expand or setCurrentPlaylist
 * must supply it first. The static readers such as isLoading read the stored status, so they need
 * no running service instance.
 */
package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572336_PlaylistManager extends IntentService
{
	// Playlist file name extra
	private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME";
	/**
	 * Playlist ID carried on outgoing broadcasts; the status extra below carries a LoadStatus
	 * constant name.
	 */
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS";

	// Playlist file description extra
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The resource ids of string arrays read by EXPAND; each is read with a default of 0 when the
	 * caller leaves it out.
	 */
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Auto-save after expanding extra
	private static final String SAVE_PLAYLIST_AFTER_EXPAND_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist load extras
	private static final String LOAD_MAX_AGE_EXTRA = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Actions
	private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
	/**
	 * All action and broadcast strings share the actionPrefix value, so they stay distinct from
	 * other apps' actions.
	 */
	private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";
	
	// Local broadcast manager
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	// Name of shared preferences file
	private static final String PREFS_FILE = "com.mivorio.dev672877.app1011889.Audio572336.PlaylistManager";

	/**
	 * In-memory copy of the last status, which is what the broadcasts report; it is volatile
	 * because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later operation in the same
	 * service instance sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * The most recent store from a load or save, kept in a field so that onStartCommand and
	 * onDestroy can switch its mode to CANCELLED mid-operation.
	 */
	private volatile Playlist.PlaylistStore store;

	/**
	 * The last expander built by EXPAND, kept so that a cancel can reach it while expand is
	 * running; it is null until the first expand.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio572336_PlaylistManager()
	{ 
		// IntentService uses this name for its worker thread.
		super("Audio572336_PlaylistManager");
	}

	/**
	 * Static, so it outlives any single service instance and is shared with the callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Intent buildLoadIntent(Context context, String playlistFilename)
	{
		// The intent names this class explicitly, so it reaches this service directly.
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context,
				Audio572336_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
		// A max age of 0 ms makes loadPlaylist skip the age check and always read
		// the file.
		loadIntent.putExtra(LOAD_MAX_AGE_EXTRA, 0L);

		return loadIntent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// With a null playlist the broadcast goes out with no extras, and the static playlist is
		// left unchanged.
		if (playlist != null)
		{
			// Save playlist in static 
			currentPlaylist = playlist;

			// Include info about playlist
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		}

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the cause apart by this status, such as STALE or NOT_FOUND set by
		// loadPlaylist.
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		// Null values are left out, so receivers see a missing extra rather than a null string.
		if (playlistFilename != null)
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		this.localBroadcastManager.sendBroadcast(intent);

	}

	static boolean isLoading(ContextWrapper application)
	{
		LoadStatus status = readStatus(application);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
		// while an expand runs.
		return (status == LoadStatus.LOADING) ||
		(status == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper application)
	{
		LoadStatus status = readStatus(application);
		return (status == LoadStatus.SAVING) ||
		(status == LoadStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper application)
	{
		LoadStatus status = readStatus(application);
		return (status == LoadStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String actionPrefix()
	{
		return "com.mivorio.dev672877.app1011889.Audio572336.PlaylistManager.";
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// The new store goes into the field before load starts, so a cancel arriving on the main
		// thread can mark it during the read.
		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			try 
			{
				// age starts as the current time and then has the store timestamp subtracted. With
				// the one-day default and a file written 2 hours ago, age is 7,200,000 ms and the
				// playlist is fresh; a timestamp in the future gives a negative age and STALE.
				long age = System.currentTimeMillis();
				store.load(this, filename);
				// If the store was cancelled, no status is written here, and if it failed,
				// ERROR_LOADING is. Null is returned in both cases.
				if (!(store.isCancelled() || store.hasError()))
				{
					// Default behaviour when no max age is set is to always load the playlist
					age -= store.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = store.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// Only a fresh playlist is handed to the audio service; stale or failed
						// loads return null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
				else if (store.hasError())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 
			{
				// This catch has to come before the IOException catch, because
				// FileNotFoundException is a subclass and would otherwise be caught as a general
				// loading error.
				setStatus(LoadStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper parent)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = parent.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void writeStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows it.
				editor.commit();
			}
		}
	}

	private void setStatus(LoadStatus status)
	{
		// Both copies are updated: the field feeds this instance's broadcasts, and the preference
		// feeds the static readers.
		this.status = status;
		writeStatus("STATUS", status);
	}

	@Override 
	public void onCreate()
	{
		super.onCreate();

		// Obtained here, before any intent is handled, because every broadcast helper relies on
		// it.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy()
	{
		// A store that is saving is left to finish while the status is SAVING; any other store
		// that is loading or saving is marked cancelled.
		if ((status != LoadStatus.SAVING) &&
				(store != null) && (store.isSaving() || store.isLoading()))
			store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;

		if ((expander != null) && (expander.isWaiting() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override 
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so isLoading is true for the
				// whole request.
				setStatus(LoadStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// The default of one day applies only when the extra is missing; buildLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if ((playlistFilename != null) && !"".equals(playlistFilename))
				{
					playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// replacing whatever status loadPlaylist had set.
					if (!this.cancelled && 
							!((store != null) && store.isCancelled()) &&
							!((expander != null) && expander.isCancelled()))
					{
						if (playlist != null)
						{
							// Let the world know we were successful
							broadcastPlaylistLoaded(playlist, playlistFilename);
						}
						else
						{
							broadcastPlaylistNotLoaded(playlistFilename);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				else
				{
					// A missing or empty filename never reaches the store.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);

				// The static field is read once, so a change to it during the expand does not
				// affect this run.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null)
				{
					int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_EXTRA, 0);
					// A missing filename gives null, which is not the empty string, so the save is
					// still attempted and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(intent.getStringExtra(PLAYLIST_FILENAME_EXTRA)) && 
										intent.getBooleanExtra(SAVE_PLAYLIST_AFTER_EXPAND_EXTRA, false);

					Playlist playlist = null;
					// Only a CANCEL that arrived earlier in this instance is seen here.
					if (this.cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs, so onStartCommand can cancel
							// it partway; metadata is copied from the input playlist.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id,
									inputPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = inputPlaylist.description;
								expander.linkUrl = inputPlaylist.linkUrl;
								expander.path = inputPlaylist.folder;
								expander.author = inputPlaylist.author;
								expander.imageUrl = inputPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand returns here, skipping the EXPANDED
					// status, the broadcast and the autosave.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;  // Bail out; don't launch broadcast or auto save
					}

					if (playlist != null)
					{
						// The order is status, audio service, static playlist, broadcast, then the
						// optional save, which itself broadcasts success or an error.
						setStatus(LoadStatus.EXPANDED);
						// Let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						// Keep expanded playlist in static member
						currentPlaylist = playlist;
						// Let listeners know the playlist was expanded
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Autosave playlist, if that's what we're supposed to do
						if (saveAfterExpanding)
						{
							// Save playlist, which will broadcast save message
							savePlaylist(playlist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
						}
					}
					else if (!this.cancelled)
					{
						// A null result with no cancel flag is reported as an expand error with
						// the input playlist's id.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes the static playlist; the intent supplies only the filename.
				setStatus(LoadStatus.SAVING);

				// Save the playlist held in the static member
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);

				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early after broadcasting; a null playlist, a missing or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if ((playlist != null) && 
				(playlistFilename != null) && !"".equals(playlistFilename))
		{
			setStatus(LoadStatus.SAVING);

			store = new Playlist.PlaylistStore(playlist);
			if (store == null)
				return;

			// Save playlist
			try 
			{
				store.save(this, playlistFilename);

				// Let the world know we were successful
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so this is
		// where CANCEL can reach the running operation. The intent is still passed to super and
		// queued, and onHandleIntent then does nothing with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Flag the current operation as cancelled
			this.cancelled = true;
			if (store != null)
				store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			if (expander != null)
				expander.cancel();

			// Stop the service
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}    
}
