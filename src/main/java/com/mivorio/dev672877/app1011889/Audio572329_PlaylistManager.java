/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the job
 * from action strings built on getActionPrefix. Each step records a LoadStatus in a volatile field
 * and also commits it to SharedPreferences under "STATUS", so readStatus and the isXxx helpers can
 * report progress to other components. Results go out as local broadcasts that carry filename,
 * playlist id or status extras. The static currentPlaylist is shared state: LOAD sets it, EXPAND
 * reads it as its source and replaces it, and SAVE writes it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags whichever loader and expander are current so the
 * worker thread sees it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572329_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new store or expander is created for each operation; these fields are volatile so that
	 * onStartCommand and onDestroy act on the latest instance.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance between intents within the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;

	public Audio572329_PlaylistManager() {
		super("Audio572329_PlaylistManager");
	}
	
	/**
	 * A max age of 0 accepts a stored playlist of any age; without this extra, onHandleIntent
	 * would fall back to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final String actionLoad = getActionPrefix() + "action.LOAD";
		final Intent intent = new Intent(actionLoad, null, ctx, Audio572329_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found or failed to read, or when the loader
	 * reports cancelled or an error. The loader field is replaced so that CANCEL and onDestroy reach
	 * the current one.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			LoadStatus errorStatus;
			try {
				// The time is taken before the read. For example, with timestamp 1000, now 5000
				// and max age 3000, age is 4000 and the status becomes STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load without an error leaves the status at LOADING and returns null,
				// so onHandleIntent can set CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					// A max age of zero or less accepts a stored playlist of any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; swapping the order would not compile.
				errorStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = LoadStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the committed value, so it works from any ContextWrapper even while the service is not
	 * running; a key that is absent gives UNKNOWN. valueOf throws if the stored string is not a
	 * constant name.
	 */
	static LoadStatus readStatus(final ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev672877.app1011889.Audio572329.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String s = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(s);
		}
		return status;
	}

	
	/**
	 * Action and broadcast names are formed by appending, for example, "action.LOAD" or
	 * "broadcast.ERROR" to this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev672877.app1011889.Audio572329.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename, like an IOException, ends in
	 * ERROR_SAVING and an error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field must be updated before broadcastError runs, because that broadcast reads the field
	 * for its STATUS extra.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows, and
	 * receivers calling readStatus see the new value.
	 */
	private void saveStatus(String key, LoadStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev672877.app1011889.Audio572329.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Either id extra is left out when it is null, so receivers must allow for a missing FILENAME
	 * or PLAYLIST_ID.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the other two helpers, this checks only the committed status, not the live field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final LoadStatus status = readStatus(ctx);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final LoadStatus status = readStatus(ctx);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Each broadcast send relies on this manager, which is created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store's mode is left as it is.
		if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String actionLoad = getActionPrefix() + "action.LOAD", actionExpand = getActionPrefix() + "action.EXPAND", actionSave = getActionPrefix() + "action.SAVE", actionCancel = getActionPrefix() + "action.CANCEL";
			
			if (actionLoad.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME");
				// The caller's max age applies; a missing extra defaults to one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips the load entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result, so a playlist read before the cancel is
					// dropped and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist set, for example STALE or
						// NOT_FOUND.
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (actionExpand.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// A local copy keeps the source fixed even if setCurrentPlaylist runs during
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied, because a missing extra yields 0 and
					// getStringArray throws for id 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME");
					// With a null filename the extra is still read, and savePlaylist later rejects
					// the null with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the source's id and title, and description,
							// author, imageUrl and linkUrl are copied over from the source.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.linkUrl = sourcePlaylist.linkUrl;
								expander.path = sourcePlaylist.folder;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancelled expander takes priority over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is passed the expanded playlist; currentPlaylist is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither extra.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSave.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME"));
			} else if (actionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a job still
		// running on the worker; super still queues the intent, and onHandleIntent takes no action
		// for it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
