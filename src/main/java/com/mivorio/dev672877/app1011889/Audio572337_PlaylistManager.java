/*
 * Runs playlist work on the IntentService worker thread. LOAD parses a stored playlist file
 * through PlaylistStore and accepts it only if its timestamp is within a maximum age. EXPAND
 * builds a fuller playlist from the loaded one plus four string-array resources through
 * PlaylistExpander, and SAVE writes the loaded playlist to a file. Outcomes go out as local
 * broadcasts, and the current playlist sits in a static field that the rest of the package reads
 * through getLoadedPlaylist. Each step also persists a LoadStatus to private shared preferences so
 * the static helpers can query progress, while a CANCEL intent is intercepted in onStartCommand to
 * flag the running store or expander and stop the service.
 */
package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev672877.app1011889.Playlist.PlaylistExpander;
import com.mivorio.dev672877.app1011889.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572337_PlaylistManager extends IntentService {

	/**
	 * Sets the max age to 0, which loadPlaylist treats as "skip the age check", so a LOAD built
	 * here accepts the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.LOAD", null, context, Audio572337_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", fileName);

		intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public Audio572337_PlaylistManager() {
		super("Audio572337_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		// Every broadcast method uses this manager; the service lifecycle runs onCreate before any
		// onHandleIntent call, so it is set by then.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Cancel any store or expander that is still working.
		if (this.status != LoadStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {

			this.store.mode = PlaylistStore.PlaylistStoreMode.CANCELLED;
		}

		// The store is left untouched while status is SAVING, so a save in progress is not marked
		// cancelled when the service is torn down.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isWaiting())) {

			this.expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.LOAD".equals(action)) {

				this.setStatus(LoadStatus.LOADING);

				// The file name is required; a null or empty name skips loading and reports
				// ERROR_LOADING instead.
				final String fileName = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !("".equals(fileName))) {

					// Load the playlist by parsing the local playlist file (if it exists and isn't too old).
					Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMilliSecs);

					// Cancellation is checked after loading and wins over any result, so a
					// playlist parsed just before a cancel is discarded and reported as
					// CANCELLED_LOADING.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {

						this.setStatus(LoadStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					// If the loadedPlaylist was parsed (successfully), broadcast
					// a message indicating loading of the playlist has completed
					else if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {

							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced before broadcasting, so receivers
							// that call getLoadedPlaylist on PLAYLIST_LOADED see the new one.
							Audio572337_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

							loadedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

							this.localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					// Otherwise, broadcast a message indicating the loading of
					// the playlist has failed
					else {

						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
						notLoadedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", fileName);

						this.localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {

					// Broadcast a message indicating the fileName was not provided.
					this.setStatus(LoadStatus.ERROR_LOADING);
					// The file name may be null here, in which case broadcastError omits the
					// FILENAME extra.
					this.broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.EXPAND".equals(action)) {

				this.setStatus(LoadStatus.EXPANDING);

				// EXPAND works only on the playlist held in the static field, so an earlier LOAD
				// or EXPAND in this process must have set it.
				Playlist expandPlaylist = Audio572337_PlaylistManager.getLoadedPlaylist();

				if (expandPlaylist != null) {

					String expandPlaylistID = expandPlaylist.id;

					// Get Expander related arguments from the intent
					final int filesResID = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each ID must name a string array resource; the arrays reach expand in the
					// order files, titles, descriptions, track types.
					final int titlesResID = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String fileName = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so with the flag set
					// saveAfterExpand is true and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean saveAfterExpand = !("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					// A cancel that arrives before expansion starts is reported here, and no
					// expander is built.
					if (this.cancelled) {

						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandPlaylist.id);
					}
					else if (expandPlaylist != null) {


						// Get the Resources (reference needed for Expander).
						Resources resources = this.getResources();

						if (resources != null) {


							// Kept in a field so a CANCEL handled on the main thread, or
							// onDestroy, can cancel it while expand runs.
							this.expander = new PlaylistExpander(expandPlaylist.id, expandPlaylist.title);

							if (this.expander != null) {


								// Read the Expander's reference text arrays from the Resources.

								String[] expanderFiles = resources.getStringArray(filesResID);
								String[] expanderTitles = resources.getStringArray(titlesResID);
								String[] expanderDescriptions = resources.getStringArray(descriptionsResID);
								String[] expanderTrackTypes = resources.getStringArray(trackTypesResID);


								// The loaded playlist's metadata is copied onto the expander so
								// the built playlist keeps it.
								expander.description = expandPlaylist.description;
								expander.author = expandPlaylist.author;
								expander.imageUrl = expandPlaylist.imageUrl;
								expander.linkUrl = expandPlaylist.linkUrl;
								expander.path = expandPlaylist.folder;


								// Expand the loaded playlist using the reference text arrays read from the Resources.

								expandedPlaylist = expander.expand(expanderFiles, expanderTitles, expanderDescriptions, expanderTrackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence even if it returned a playlist, so a
					// cancelled result is never broadcast or saved.
					if (this.expander != null && this.expander.isCancelled()) {

						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandPlaylistID);
					}
					else if (expandedPlaylist != null) {

						// AudioService is told about the expanded playlist before the
						// PLAYLIST_EXPANDED broadcast goes out.
						this.setStatus(LoadStatus.EXPANDED);

						// Notify the AudioService with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one, so a later SAVE
							// intent writes the expanded version.
							Audio572337_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

							expandedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							this.localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving happens after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {

							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else if (!this.cancelled) {

						// The !cancelled guard stops a second error broadcast when the early
						// cancel branch already sent CANCELLED_EXPANDING.
						this.setStatus(LoadStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandPlaylistID);
					}
				}
				else {

					// There is no loaded playlist to expand.
					this.setStatus(LoadStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.SAVE".equals(action)) {

				this.setStatus(LoadStatus.SAVING);

				// A null loaded playlist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				Playlist playlist = Audio572337_PlaylistManager.getLoadedPlaylist();
				String fileName = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker thread; the volatile fields make these
			// writes visible there.
			if ("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelled = true;

				if (this.store != null) {

					this.store.mode = PlaylistStore.PlaylistStoreMode.CANCELLED;
				}

				if (this.expander != null) {

					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
		// it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

		Playlist loadedPlaylist = null;

		// Kept in a field so cancellation can set its mode while load runs.
		this.store = new PlaylistStore();

		if (this.store != null) {

			try {

				// The time is taken before the load, so the file's age is measured from when
				// loading began.
				long now = System.currentTimeMillis();

				this.store.load(this, fileName);

				// A store that is cancelled without an error sets no status here, so it stays
				// LOADING until the caller's cancel check reports CANCELLED_LOADING.
				if (!this.store.isCancelled() && !this.store.hasError())
				{
					// Example: a one-day max age of 86,400,000 ms and a timestamp two hours old
					// gives 7,200,000, which is within range, so the result is FRESH; a timestamp
					// in the future gives a negative value and the result is STALE.
					long elapsedTimeMillisSecs = now - this.store.timestamp;

					// A max age of zero or less skips the age check.
					if (maxAgeMilliSecs <= 0L || (elapsedTimeMillisSecs >= 0L && elapsedTimeMillisSecs <= maxAgeMilliSecs)) {

						loadedPlaylist = this.store.getPlaylist(this);

						this.setStatus(LoadStatus.FRESH);

						// AudioService hears about the loaded playlist here, before onHandleIntent
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {

						this.setStatus(LoadStatus.STALE);
					}
				}
				else if (this.store.hasError()) {
					this.setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {

				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				this.setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {

				e.printStackTrace();
				this.setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// Invalid input skips the save entirely and falls through to the ERROR_SAVING report
		// below.
		boolean success = playlist != null && fileName != null && !("".equals(fileName));

		if (success) {

			this.setStatus(LoadStatus.SAVING);

			// Status is set to SAVING before this store replaces the field, so onDestroy will not
			// cancel it.
			this.store = new PlaylistStore(playlist);

			try {

				if (this.store != null) {

					this.store.save(this, fileName);

					this.setStatus(LoadStatus.SAVED);

					// Broadcast a message indicating the saving of the
					// playlist has completed, NOTE: Use a local intent so
					// that only internal applications can receive it.
					this.broadcastPlaylistSaved(fileName);
				}
				else {
					return;
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
				success = false;
			}
		}

		// Reached either on invalid input or after an IOException cleared success.
		if (!success) {

			this.setStatus(LoadStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {

		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", fileName);

		this.localBroadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String fileName, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the enum name, which receivers can map back with LoadStatus.valueOf.
		errorIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS", this.status.name());

		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", fileName);
		}

		if(playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void setStatus(LoadStatus status) {

		this.status = status;

		// Every status change is persisted so other components can read it through readStatus
		// without a reference to the service.
		this.saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, LoadStatus value) {

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	static LoadStatus readStatus(ContextWrapper context) {

		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {

			// The stored string is the enum name written by saveStatusPref, so valueOf maps it
			// back.
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {

		// The action and broadcast strings begin with this prefix; the extra keys use a different
		// one.
		return "com.mivorio.dev672877.app1011889.Audio572337.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {

		return Audio572337_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {

		Audio572337_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers need no running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return Audio572337_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		final LoadStatus status = Audio572337_PlaylistManager.readStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		final LoadStatus status = Audio572337_PlaylistManager.readStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Written on the worker thread and, for cancellation, on the main thread, hence volatile.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	private volatile boolean cancelled;

	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each service instance while the process lives.
	 */
	private static Playlist loadedPlaylist;
}
