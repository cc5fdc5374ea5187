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
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. It reports results through local broadcasts and a status kept in shared preferences.
 */
public class Audio572330_PlaylistManager extends IntentService {
    // -- Intent actions
    // Used to load a playlist from a file
    private static final String ACTION_LOAD = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.LOAD";
    // Used to expand the current playlist using the track resource arrays
    private static final String ACTION_EXPAND = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.EXPAND";
    // Used to save the current playlist to a file
    private static final String ACTION_SAVE = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.SAVE";
    // Used to cancel a load/expand in progress
    private static final String ACTION_CANCEL = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.action.CANCEL";

    // -- Intent broadcasts
    // Sent when a playlist is not loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Sent when a playlist is loaded
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Sent if an error occurs or a task is cancelled while loading, expanding or saving.
    private static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.ERROR";
    // Sent when a playlist is expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Sent when a playlist is saved
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // -- Extra keys
    // Used in:
    // - ACTION_LOAD to specify the filename to load
    // - ACTION_EXPAND to specify the filename to save to after expanding
    // - ACTION_SAVE to specify the filename to save to
    // - BROADCAST_PLAYLIST_NOT_LOADED to reference the filename that was attempted to be loaded
    // - BROADCAST_ERROR to reference the filename that was being loaded/saved when the error occurred
    // - BROADCAST_PLAYLIST_LOADED to reference the filename that was loaded
    // - BROADCAST_PLAYLIST_SAVED to reference the filename that was saved
    private static final String EXTRA_FILENAME = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILENAME";
    // Used in:
    // - ACTION_LOAD to specify the maximum age (in milliseconds) before considering the file stale
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Used in:
    // - BROADCAST_PLAYLIST_NOT_LOADED to store the status of the file loading
    // - BROADCAST_ERROR to store the status of the error
    private static final String EXTRA_STATUS = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.STATUS";
    // Used in:
    // - BROADCAST_PLAYLIST_EXPANDED to store the id of the expanded playlist
    // - BROADCAST_PLAYLIST_LOADED to store the id of the loaded playlist
    // - BROADCAST_ERROR to store the id of the playlist that was being expanded
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.PLAYLIST_ID";
    // Used in:
    // - ACTION_EXPAND to reference the string-array resource containing the track filenames
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.FILES_RES_ID";
    // Used in:
    // - ACTION_EXPAND to reference the string-array resource containing the track titles
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TITLES_RES_ID";
    // Used in:
    // - ACTION_EXPAND to reference the string-array resource containing the track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Used in:
    // - ACTION_EXPAND to reference the string-array resource containing the track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Used in:
    // - ACTION_EXPAND to specify whether the expanded playlist is saved to EXTRA_FILENAME
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev672877.app1011889.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // -- Preferences
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev672877.app1011889.Audio572330.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio572330_PlaylistManager() {
        super("Audio572330_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the specified playlist, regardless of
     * the age of the file. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, because maxAge <= 0 always counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads and returns the specified playlist. The playlist will be loaded from a file named
     * filename using {@link Playlist.PlaylistStore PlaylistStore}.
     *
     * @param filename The file containing the playlist to be loaded.
     * @param maxAge   If greater than 0, don't load the playlist if the file is older than this
     *                 value (in milliseconds). The age is calculated as CurrentTime - the time
     *                 stored in the file; a negative age is treated as stale.
     * @return The loaded playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            // Load playlist from file
            try {
                // Time is taken before loading, so the load's own duration does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                boolean storeCancelled = playlistLoader.isCancelled();
                boolean failed = playlistLoader.hasError();
                // On cancel no status is set here, and a store error sets ERROR_LOADING. Null is
                // returned, and onHandleIntent decides what to broadcast.
                if (!storeCancelled && !failed) {
                    // Example: now 100,000 and timestamp 40,000 give an age of 60,000 ms, fresh
                    // for maxAge 86,400,000. A timestamp after now gives a negative age, treated
                    // as stale.
                    long fileAge = now - playlistLoader.timestamp;
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        // Load successful and successfully checked file age.  Get playlist from playlistLoader.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Called before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // File is too old (or dated in the future) - assume the file is stale.
                        setStatus(LoadStatus.STALE);
                    }
                } else if (failed) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been written.
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String val = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
                // Values are written as status.name(), so valueOf maps them back. A stored name
                // that is not a LoadStatus constant throws IllegalArgumentException.
                result = LoadStatus.valueOf(val);
            }
        }

        return result;
    }

    /**
     * Returns true if the service is currently engaged in expanding the playlist (can be called
     * from other objects)
     *
     * @return True if the service is engaged in expanding the playlist; otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status. If the service was destroyed mid-task, the last written value
        // stays LOADING or EXPANDING, because onDestroy does not rewrite it.
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if the service is currently engaged in loading or expanding the playlist (can
     * be called from other objects)
     *
     * @return True if the service is engaged in loading or expanding the playlist; otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    /**
     * Returns true if the service is currently engaged in saving or expanding the playlist (can
     * be called from other objects)
     *
     * @return True if the service is engaged in saving or expanding the playlist; otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    public static String getPrefsName() {
        return SHARED_PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast. An IOException during save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field, used for broadcast extras, in step with the stored preference that other
     * objects query through readStatus.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void writeStatusPref(String prefName, LoadStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously, so the stored status is updated before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers must call setStatus before this
     * method or receivers get the previous status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled. All broadcasts in this class stay within the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is not cancelled while SAVING, so a write in progress is left to finish.
        if (status != LoadStatus.SAVING) {
            // Shutdown playlistLoader
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }
            }
        }

        // Shutdown playlistExpander
        if (playlistExpander != null) {
            // Covers an expander that is queued as well as one that is running.
            if (playlistExpander.isRunning() || playlistExpander.isWaiting()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(LoadStatus.LOADING);
                // LOADING is set before the filename is validated, so an empty filename moves from
                // LOADING to ERROR_LOADING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default applies only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day. createLoadIntent always sends 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation has three sources: the cancelled flag set by onStartCommand on
                    // the main thread, a store marked cancelled, and an expander cancelled by
                    // onStartCommand or onDestroy. All are checked because any of them may have
                    // stopped the load.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Reached with status NOT_FOUND, STALE or ERROR_LOADING, also when
                            // the store reported an error without throwing.
                            Intent notLoadedIntent;
                            notLoadedIntent = new Intent();
                            if (notLoadedIntent != null) {
                                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(notLoadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a loaded playlist
                setStatus(LoadStatus.EXPANDING);

                // Expansion works on the static currentPlaylist, so a playlist must already have
                // been loaded or set. Otherwise ERROR_EXPANDING is broadcast with no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id. getStringArray
                    // then throws Resources.NotFoundException, so callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this check. savePlaylist then
                    // rejects it and reports ERROR_SAVING after EXPANDED has already been
                    // broadcast.
                    if (!"".equals(saveAfterExpandingFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // cancelled is only ever set to true in this class, never cleared. Any later
                    // intent handled by the same instance also takes a cancelled path.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files;
                                    String[] titles;
                                    String[] descriptions;
                                    String[] trackTypes;
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander is built with only id and title, so the
                                    // remaining metadata is copied from the source playlist.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.linkUrl = playlist.linkUrl;
                                    playlistExpander.path = playlist.folder;

                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives during expand() is
                    // reported as CANCELLED_EXPANDING rather than as a result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            // broadcastPlaylistExpanded then replaces currentPlaylist with the
                            // expanded one.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
                            // before SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAfterExpandingFilename);
                            }
                        } else if (!cancelled) {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Attempt to cancel any task that is currently running.
                // Handled by onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Notify clients that the playlist has expanded
        if (playlist != null) {
            Intent expandedIntent;
            expandedIntent = new Intent();
            if (expandedIntent != null) {
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending so receivers calling getCurrentPlaylist get the expanded
                // playlist.
                currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(expandedIntent);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Notify clients that a non-null playlist was loaded
        Intent loadedIntent;
        loadedIntent = new Intent();
        if (loadedIntent != null) {
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending so receivers calling getCurrentPlaylist get the loaded
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread while onHandleIntent may be busy on the worker thread. That
            // is why these fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Shutdown playlistLoader
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
                }

                // Shutdown playlistExpander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // onDestroy then also shuts down the store and expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * volatile because these are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives this service being destroyed and is shared with any other code
     * calling getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
