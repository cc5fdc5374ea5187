/*
 * Keeps metadata about downloaded audio files in an AudioCacheMap and runs the work around it as a
 * started and bound Android service. FileDownloader fetches files, AudioCacheSaver writes cache
 * files, AudioCacheLoader reads them and AudioCacheUpdater patches them; each reports back through
 * local broadcasts that the four inner receivers turn into status changes, bookkeeping and further
 * broadcasts for the app. Cache maps sit in a static registry keyed by file name, and one of them
 * is current at a time, together with currentFileName. A counter of active downloads and a set of
 * pending urls decide when the foreground notification is dropped and unsaved changes are written.
 * Unsaved changes are detected by comparing the time of the last status change with the time of
 * the last finished save, while savingFileName and loadingFileName keep a second save or load of
 * the same name from starting while one runs.
 */
package com.mivorio.dev672877.app1011889;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi call works on whichever map is current, so calls made before and after
 * setCurrentFile changes the name can reach different maps; most calls do nothing or return an
 * empty value while cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi {

    /**
     * Cache maps keyed by the name of their cache file
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * The LocalBroadcastManager sends Intents to other components in the app
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The filename of the currently active cache map
     */
    private String currentFileName = "";

    /**
     * The filename to be loaded when the current save operation completes
     */
    private String queuedFileName = "";

    /**
     * The name of the file that is currently being saved
     */
    private String savingFileName;

    /**
     * The name of the file that is currently being loaded
     */
    private String loadingFileName;

    /**
     * The NotificationManager is used to update the download progress notification
     */
    private NotificationManager notificationManager;

    /**
     * The current builder is used to create download progress notifications
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The StatusListener is informed when the status of a cache item changes
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * The number of downloads that are currently active
     */
    private int activeDownloads;

    // The last time that the status of a cache item changed
    private long lastChangeTime;

    // The last time the cache was saved to disk
    private long lastSaveTime;

    // URLs whose downloads have been started and have not finished yet
    private Set<String> pendingUrls;

    /**
     * Each receiver is created and registered in onCreate only while its field is still null, and
     * unregistered and nulled in onDestroy, so registration and unregistration stay paired for one
     * service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Informed when the cache map deletes a file. It sends a broadcast with the results.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String path, boolean success) {
            // A successful delete reported by the map becomes a DELETED broadcast with url and
            // path; a failed one becomes an ERROR broadcast with the url in FILE and a message
            // naming the path.
            if (success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The object used to cache meta-data about downloaded files
     */
    private AudioCacheMap cacheMap
        = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * The default size of the cache that is saved and loaded from disk
     * @return the default number of cacheable objects
     */
    static int defaultCacheSize() {
        // The cacheMap field is built with this size and with deleteListener at construction; Java
        // runs field initializers in textual order, so deleteListener, declared above cacheMap, is
        // already set, while cacheStatusListener, declared further down, is attached in onCreate
        // instead.
        return 1024;
    }

    /**
     * Counts an active download and puts the service into the foreground
     */
    private void startForegroundNotification(Notification notification) {
        // Every non-pending call to downloadWithOptions counts here before it is known whether a
        // download starts, and downloadWithOptions takes the count back when none did.
        // startForeground with the same id replaces the notification already shown rather than
        // adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds a cache to the global map of cache instances.
     * @param fileName the file name associated with the cache
     * @param cacheMap the cache associated with the filename
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
        // rejects null values. The registry is static, so its maps outlive any one service
        // instance and stay reachable by name through getCacheMap.
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                }
                else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the cache map associated with a file name
     * @param fileName the cache file name
     * @return the cache map for that file name, may be null
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name and before the first registration, so
        // switchCurrentFile treats all three cases as a name that is not in memory and falls back
        // to loading the file.
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Update the "not found" status for a file in the shared preferences
     */
    private static void markNotFound(Context context, String filename) {
        // The flag is stored under "notfound_" plus the name in the private "AudioCacheService"
        // preferences; isNotFound reads the same key and mergeAndDelete skips names that have it.
        // Example: once the file "a" has been merged, "notfound_a" is true and mergeAndDelete("a")
        // starts no loader. apply() writes asynchronously, and nothing in this class clears the
        // flag.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Start the AudioCacheSaver if there isn't already a save running.
     * Sets the saving file name to prevent multiple savers running concurrently.
     * @param fileName the name of the file to save and the key into audioCacheMaps
     * @param cacheMap the cache map associated with the fileName
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // A second save of the name already being saved is dropped until the saver reports SAVED,
        // CANCELLED or ERROR for that name, each of which resets savingFileName. Only one name is
        // tracked: starting a save of another name replaces it, and a later result for the first
        // name then no longer matches in AudioCacheSaverReceiver.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the file name, so the map is put into the static
                    // registry under that name before the saver starts.
                    registerCacheMap(fileName, cacheMap);
                    intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // ContextCompat uses startForegroundService on Android O and later and plain
                    // startService on older releases.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Re-initialize the currently selected cache using a new file name. It will check to see if
     * the file is already in memory and switch to it if necessary. Calls loadFile if the file name
     * is not found in audioCacheMaps.
     * @param fileName the cache file name to switch to
     * @param merge whether the entries of the current cache are merged into the found cache
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        // If no map is registered under the name, a placeholder (with merge set, the current map)
        // becomes current at once and the file is loaded in the background. When LOADED arrives
        // for the current name, this method runs again with merge set. The placeholder's entries
        // are then merged into whatever map is registered under the name.
        AudioCacheMap associatedCache
                = getCacheMap(fileName);
        if (associatedCache == null) {
            // With merge the current map itself is registered under the new name and keeps its
            // entries; without it the new name starts from an empty map until the load completes.
            cacheMap = merge && cacheMap != null ? cacheMap
                    : new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // Rebinding both listeners makes deletes and status changes of the found map report
            // through this service, as the current map must.
            associatedCache.deleteListener = deleteListener;
            associatedCache.statusListener = cacheStatusListener;
            // The identity check stops a map from merging into itself when the registered map
            // already is the current one, for instance the placeholder registered in the branch
            // above.
            if (merge && cacheMap != null && associatedCache != cacheMap) {
                associatedCache.mergeFrom(cacheMap);
            }
            cacheMap = associatedCache;
        }
        // Set last in both branches; downloads started afterwards carry this name in
        // AUDIO_CACHE_FILENAME, and their results are matched against it in
        // FileDownloaderReceiver.
        currentFileName = fileName;
    }

    /**
     * Look up the "not found" status for a file in the shared preferences
     */
    private static boolean isNotFound(Context context, String filename) {
        // False for a null or empty name and for any name whose key was never written.
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Call startSave() to write the cache if it has any unsaved changes
     */
    private void saveIfChanged() {
        // Saves under currentFileName; with no current name, startSave ignores the empty name,
        // nothing is written and hasPendingChanges stays true.
        if (hasPendingChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * This method is called when a file is ready in the cache before a download starts.
     * @param url the url of the resource
     * @param path the name of the file in the cache
     */
    private void broadcastAlreadyInCache(String url, String path) {
        // Uses the same FROM_URI and TO_PATH extras as broadcastDownloaded, with the path of the
        // file already on disk.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Add the cache to the static map and then save it to disk
     */
    private void registerAndSave() {
        // Registering first keeps the old map reachable under its name once switchCurrentFile
        // replaces cacheMap, and the save is started before the switch so it writes the old map
        // under the old name. This save runs whether or not anything changed.
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * @return true if the lastChangeTime is > the lastSaveTime
     */
    private boolean hasPendingChanges() {
        // Example: a status change at time 1000 followed by a finished save at 1200 gives false; a
        // further change at 1300 makes it true again. Both are wall-clock milliseconds, and only a
        // SAVED result matching savingFileName advances lastSaveTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Create the notificationBuilder if it is null and return it
     * @return the NotificationBuilder used to display notifications during download
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each setContentText or setProgress call changes the shared
        // builder and later notifications keep any value not set again. The channel id
        // "audio_cache" matches the channel created in onCreate on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start saving the current map into a cache file
     *
     * @param fileName the name of the cache file
     */
    private void saveFile(String fileName) {
        // Always saves the current map, whatever name is given; when SAVE_CACHE passes a name
        // other than currentFileName, the current map is written and registered under that name.
        startSave(fileName, cacheMap);
    }

    /**
     * Remembers a url whose download has been started.
     * @param url the url being downloaded
     */
    private void addPendingUrl(String url) {
        // The set is created on first use and set back to null when its last url is removed, so a
        // null set means no pending url. Adding a url already present leaves the set unchanged.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Starts the AudioCacheLoader for a cache file unless that file is already being loaded.
     *
     * @param fileName the name of the cache file
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A load of the name already loading is not started again. loadingFileName is reset
            // when the loader reports LOADED for the current name, or CANCELLED, FILE_NOT_FOUND or
            // ERROR for that name outside a merge.
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // Starting the queued name here satisfies the queue, so it is cleared to keep the
                // saver receivers from loading it again.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    @Override
    public final void setProgress(String url, int progress) {
        // These three setters go to the current map and are dropped while cacheMap is null.
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(url, progress, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Send a broadcast to inform that a download has completed.
     */
    final void broadcastDownloaded(String url, String path) {
        // Sent for downloads of the current cache and, through AudioCacheUpdaterReceiver, for
        // downloads that the updater recorded in another cache file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the enabled flag (whether the item is in the cache)
     * @param url the item's url
     * @param enabled the new enabled flag value
     */
    public final void setEnabled(String url, boolean enabled) {
        if (cacheMap != null) {
            cacheMap.setEnabled(url, enabled);
        }
    }

    /**
     * Returns true when the url is already pending, already cached with its file on disk, or
     * handed to FileDownloader; false when offline, when the url is null or empty, or when
     * cacheMap is null. A repeated request for a pending url returns true without touching the
     * counter or the notification.
     */
    public final boolean downloadWithOptions(final String url,
                                   final boolean overwrite,
                                   final boolean autoplay,
                                   final PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(url)) {
            result = true;
        }
        else {
            // The text is cleared because the builder is shared and may still show the name of an
            // earlier download.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
            if (cacheMap != null && url != null && url.length() > 0) {
                boolean skipDownload = false;
                // The shortcut needs both a cache entry and the file itself, so an entry whose
                // file is gone is downloaded again; overwrite skips the shortcut entirely.
                if (!overwrite && cacheMap.isCached(url)) {
                    String path = cacheMap.getFilePath(url);
                    if (new File(path).exists()) {
                        // READY together with the ALREADY_IN_CACHE broadcast tells listeners that
                        // the file can be used without a download.
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        skipDownload = true;
                        broadcastAlreadyInCache(url, path);
                        result = true;
                    }
                }
                if (!skipDownload) {
                    // When offline, the url gets no status change, only an ERROR broadcast
                    // carrying the offline message.
                    if (NetworkState.isOnline()) {
                        // QUEUED is set before the downloader starts, so cancelDownload can
                        // already act on the url.
                        cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                        File file = new File(cacheMap.getDirectory());
                        // Creates the cache directory and any missing parents; an existing
                        // directory is left as it is.
                        file.mkdirs();

                        // The entry gets a temporary path before the download starts, and TO_PATH
                        // is read back through getFilePath, so the downloader is given the path
                        // the map resolves for the url.
                        String path = cacheMap.makeTempPath(url);
                        cacheMap.setPath(url, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH", cacheMap.getFilePath(url));
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", autoplay);
                        // The current cache name travels with the download and is read back from
                        // the downloader's broadcasts, where FileDownloaderReceiver compares it
                        // with currentFileName to decide which cache the result belongs to.
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether the cached-file shortcut above is skipped.
                        intent.putExtra("com.mivorio.dev672877.app1011889.extra.OVERWRITE", false);
                        ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev672877.app1011889.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                        startService(intent);
                        // Added after startService; the downloader's DOWNLOADING broadcast adds
                        // the same url again, which leaves the set unchanged.
                        addPendingUrl(url);
                        result = true;
                    }
                    else {
                        broadcastErrorMessage(url, getString(R.string.error_offline, url));
                    }
                }
            }
            // A url that is cached, refused offline or empty started no download, so it is not
            // counted as one.
            if (!isPending(url) && --activeDownloads <= 0) {
                // Example: with one download already running, a cached url raises the count to 2
                // and this step takes it back to 1, so the foreground stays; with none running it
                // falls to 0, so pending changes are saved and the notification is removed.
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return result;
    }

    @Override
    public final boolean download(String url) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return downloadWithOptions(url, false, false, null);
    }

    @Override
    public final void cancelDownload(String url) {
        // Only QUEUED and DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
        // later sets the status in FileDownloaderReceiver and, when the download was counted,
        // lowers the counter.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.mivorio.dev672877.app1011889.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev672877.app1011889.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev672877.app1011889.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCached(String url) {
        // Returns true once a cached item has been handled, before the asynchronous delete
        // finishes; success or failure is known only in onResult, which broadcasts DELETED or
        // ERROR. Returns false and does nothing when offline, when the url is not cached, or when
        // cacheMap is null.
        boolean mayDelete = false;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (NetworkState.isOnline()) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // On success the entry is kept but disabled and set to
                                        // READY before DELETED is broadcast.
                                        cacheMap.setEnabled(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    }
                                    else {
                                        broadcastErrorMessage(
                                            url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFile.execute(path);
                        }
                        else {
                            // A file already gone needs no delete task; the entry is disabled and
                            // set to READY at once, with no DELETED broadcast.
                            cacheMap.setEnabled(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    mayDelete = true;
                }
            }
        }
        return mayDelete;
    }

    /**
     * With no map an empty item is returned instead of null, so setRetained, setState and
     * setPriority can write to the result without a null check.
     */
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(url);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        else {
            return false;
        }
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        else {
            return false;
        }
    }

    /**
     * This getter, getFileName and getDirectory return an empty string rather than null when there
     * is no current map.
     */
    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        else {
            return "";
        }
    }

    public final String getFileName(String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        }
        else {
            return "";
        }
    }

    public final String getDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Sets whether the url's downloaded file is kept. This and the two setters below leave a url
     * without an item alone.
     */
    public final void setRetained(String url, boolean retained) {
        getCacheItem(url).retained = retained;
    }

    /**
     * Sets the play state that the activities show for the url
     */
    public final void setState(String url, CacheItem.State state) {
        getCacheItem(url).state = state;
    }

    /**
     * Like the two setters above, writes the field directly on the item that getCacheItem returns.
     */
    public final void setPriority(String url, int priority) {
        getCacheItem(url).priority = priority;
    }

    /**
     * @param path the name of a file in the cache directory, as in CacheItem.path
     * @return the file's full path
     */
    public final String getCachePath(String path) {
        return AudioCacheMap.getCachePath(path);
    }

    /**
     * Sent after deleteCached's task succeeds and when the map reports a successful delete through
     * deleteListener.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load of the current name and, with the merged file's name, after a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR without ERROR_MESSAGE and with an empty FILE, used where no url or message is at
     * hand: failed loads and saves, and downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file so that it can be merged into the current cache and deleted.
     * @param fileName the cache file to merge
     */
    public final void mergeAndDelete(String fileName) {
        // Skipped for an empty name, a name marked not found and the current name. Unlike loadFile
        // it leaves loadingFileName alone, so it neither waits for nor blocks a normal load.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", fileName);
            // The flag makes AudioCacheLoaderReceiver merge the loaded map into the current one
            // instead of switching to it, and turns a FILE_NOT_FOUND result into a not-found mark
            // instead of an error.
            intent.putExtra("com.mivorio.dev672877.app1011889.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes the selected cache file name. If no file was selected before, the current
     * entries are merged into the new cache; otherwise the current cache is saved first.
     *
     * @param fileName base name of the file
     */
    public final void setCurrentFile(String fileName) {
        // Example: with no current name and entries already added, setCurrentFile("a") keeps those
        // entries under "a"; a later switch from "a" to "b" first saves "a", then "b" starts from
        // its registered map or from an empty one while its file loads.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                // Saves the outgoing cache even without pending changes, unlike saveIfChanged.
                registerAndSave();
            }
            // With no current map nothing is saved and the switch goes ahead without merge.
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * False while the set is null, which is how an empty set is kept.
     */
    final boolean isPending(String url) {
        boolean result = false;
        if (pendingUrls != null && url != null) {
            if (pendingUrls.contains(url)) result = true;
        }
        return result;
    }

    private AudioCacheApi.StatusListener cacheStatusListener =
        new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String url, CacheItem.Status status) {
            // Every status change counts as an unsaved change, so the next saveIfChanged writes
            // the cache; the status is broadcast as its enum name together with the url in FILE.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev672877.app1011889.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev672877.app1011889.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onRebind is called when clients bind again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because the receivers and broadcasts below depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloaded files go to a folder in the app's cache directory
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance, no lights, vibration
        // or badge, and secret visibility on the lock screen keep the frequent progress updates
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one; the status listener is
        // attached here because cacheStatusListener is initialized after the cacheMap field.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving name, and below it the loading name, start empty for a newly
                // registered receiver, so no earlier save or load blocks a new one.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this instance after cacheMap
        // is set to null below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are unsaved changes then start the saving
        // process before destroying the service
        saveIfChanged();
        // saveIfChanged must run before cacheMap is cleared, since startSave ignores a null map.
        // Listeners are detached because the map may stay in the static registry after this
        // service is gone, and later status changes and deletes would otherwise call into the
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action not matched below is ignored. START_NOT_STICKY means the system does not
        // restart the service by itself after killing it.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.START")) {
            // Starting the service needs no further work
        }
        else if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current name; if that is empty too,
            // startSave ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED behaves like saveIfChanged, except that it saves under the name
            // chosen here.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // loadFile ignores a name that is still empty or is already loading.
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped, since a start request has no caller to return it to.
            downloadWithOptions(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev672877.app1011889.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
            deleteCached(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file other than the current one; each result for a pending url
     * releases one counted download.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY holds the url and PATH the downloaded file, as FileDownloaderReceiver set
                // them on the updater intent.
                String key = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", false);
                    // Autoplay fires here for downloads that belong to other cache files; a
                    // PendingIntent that has been cancelled is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already handled the url for the current map, the
                    // url is no longer pending, so DOWNLOADED is broadcast again without lowering
                    // the counter a second time.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases the download only if the url is still pending; no
                // broadcast is sent for it.
                String key = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the url leaves the pending set
                // and the counter drops, with no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader both for normal loads and for merge loads started by
     * mergeAndDelete; the MERGE_AND_DELETE extra on each result decides which.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.MERGE_AND_DELETE", false);

                String finishedFile =
                    intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");

                if (finishedFile != null && finishedFile.length() > 0) {
                    // Example: with current name "b", mergeAndDelete("a") leads here; the map
                    // registered as "a" takes in b's entries, becomes current under "b", the file
                    // "a" is deleted, "notfound_a" is set and the registry entry "a" is removed.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (finishedFile.length() > 0
                                && !finishedFile.equals(currentFileName)) {
                            // Only a registered map can be merged; if nothing is registered under
                            // the loaded name, merged stays false and no LOADED is sent.
                            AudioCacheMap foundMap =
                                    getCacheMap(finishedFile);
                            if (foundMap != null) {
                                merged = true;
                                if (foundMap != null) {
                                    foundMap.deleteListener = deleteListener;
                                    foundMap.statusListener = cacheStatusListener;
                                    // The loaded map takes in the current entries and then
                                    // replaces the current map, registered under the current name,
                                    // so the loaded file's contents are written under
                                    // currentFileName at the next save.
                                    if (foundMap != cacheMap && cacheMap != null) {
                                        foundMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = foundMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete runs asynchronously and its result is
                                // ignored.
                                File finished = getFileStreamPath(finishedFile);
                                final String deletePath = finished.getAbsolutePath();
                                if (finished.exists()) {
                                    DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // ignore success or failure
                                        }
                                    });
                                    deleteFile.execute(deletePath);
                                }
                                // The not-found mark keeps mergeAndDelete from loading this name
                                // again, and the registry entry under the old name is dropped.
                                markNotFound(AudioCacheService.this, finishedFile);
                                if (finishedFile.length() > 0
                                        && audioCacheMaps != null) {
                                    audioCacheMaps.remove(finishedFile);
                                }
                            }
                        }
                        // Bumping lastChangeTime makes hasPendingChanges true, so the merged map
                        // is written under the current name at the next saveIfChanged.
                        if (merged) {
                            // send a loader broadcast as if the merge was a load
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(finishedFile);
                        }
                    }
                    else {
                        // This is a loaded cache file. If the name does not match
                        // the current filename then discard it
                        if (finishedFile.equals(currentFileName)) {
                            switchCurrentFile(
                                    finishedFile,
                                    true);
                            if (finishedFile.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // A finished load counts as a change, so the loaded map is written
                            // back at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(finishedFile);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String finishedFile =
                        intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
                // Results for a name other than loadingFileName are ignored, so a late result of a
                // superseded load does not clear the guard of the current one.
                if (finishedFile != null && finishedFile.equals(loadingFileName)) {
                    broadcastCancelled(finishedFile);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String finishedFile =
                        intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded, so mergeAndDelete will not
                // try that name again; no error broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, finishedFile);
                }
                else if (finishedFile != null && finishedFile.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String finishedFile =
                        intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.MERGE_AND_DELETE", false);
                // A failed merge load is ignored entirely.
                if (!mergeAndDelete) {
                    if (finishedFile != null && finishedFile.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three results is matched against savingFileName; each clears it and then loads
     * any queued name, so a load waiting on a save starts once the save ends, whether it succeeded
     * or not.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String finishedFile =
                    intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
                if (finishedFile != null && finishedFile.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime; a cancelled or failed save leaves
                    // hasPendingChanges true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev672877.app1011889.extra.FILENAME", finishedFile);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile clears queuedFileName itself when it starts; the reset below
                        // also covers the case where loadFile skipped a name that was already
                        // loading.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String finishedFile =
                    intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
                if (finishedFile != null && finishedFile.equals(savingFileName)) {
                    broadcastCancelled(finishedFile);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String finishedFile =
                    intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FILENAME");
                if (finishedFile != null && finishedFile.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The FileDownloaderReceiver receives broadcasts from the
     * FileDownloader and modifies the status of the cache
     * items as download events occur.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AUDIO_CACHE_FILENAME is the cache name the download was started under, and isCurrent
            // is true only when it equals the current name. A result for another name still
            // updates the current map if that map holds the url.
            String associatedFileName = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = associatedFileName != null
                    && associatedFileName.equals(currentFileName);

            if ("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // DOWNLOADING adds the url to the pending set even when this instance did not
                    // start it, so its later result is handled as pending.
                    if (isCurrent || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(url);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI", url);
                        downloading.putExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.contains(from)) {
                        String path = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH");
                        // Enabled plus DOWNLOADED marks the file as present in the current map.
                        cacheMap.setEnabled(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev672877.app1011889.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        boolean wasPending = false;
                        // wasPending is read before the url is removed below, since removing it
                        // first would make isPending false.
                        if (isCurrent || isPending(from)) {
                            wasPending = true;
                        }
                        // Remove the url from the pending urls before broadcasting
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Now broadcast the download finished state
                        broadcastDownloaded(from, path);
                        // Count the finished download and leave the foreground when none are left
                        if (wasPending) {
                            activeDownloads--;
                            // Example: with two downloads counted, two DOWNLOADED results take the
                            // count from 2 to 1 to 0, and only the second saves pending changes
                            // and drops the foreground. The clamp keeps a result for an uncounted
                            // download from pushing the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //
                    // Let the updater mark the item as downloaded in the cache file it belongs to
                    //
                    if (!isCurrent) {
                        // For a download started under another cache name, AudioCacheUpdater is
                        // asked to mark it downloaded in that file, and its SAVED result comes
                        // back through AudioCacheUpdaterReceiver. This runs even when the current
                        // map also held the url.
                        String path = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH");
                        if (associatedFileName != null && !associatedFileName.isEmpty()
                                && from != null && !from.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateDownloaded = new Intent(
                                    "com.mivorio.dev672877.app1011889.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's broadcast are copied, including
                                // any autoplay extras, and then the name, KEY and PATH are set on
                                // top.
                                updateDownloaded.putExtras(intent.getExtras());
                            }
                            updateDownloaded.putExtra("com.mivorio.dev672877.app1011889.extra.AUDIO_CACHE_FILENAME", associatedFileName);
                            updateDownloaded.putExtra("com.mivorio.dev672877.app1011889.extra.KEY", from);
                            updateDownloaded.putExtra("com.mivorio.dev672877.app1011889.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateDownloaded);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from =
                        intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.contains(from)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev672877.app1011889.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev672877.app1011889.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            // The display name is the part after the last slash, trying '/' and
                            // then '\'. Example: "/cache/audio/track.mp3" shows as "track.mp3"; a
                            // path with no slash is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) slash = path.lastIndexOf('\\');
                            if (slash >= 0) {
                                displayName = path.substring(slash + 1);
                            }
                            else {
                                displayName = path;
                            }
                        }
                        // Posting with the foreground notification's id replaces that notification
                        // in place. Example: TOTAL_BYTES 4,000,000 and PROGRESS_BYTES 1,000,000
                        // draw a bar one quarter full; both longs are cast to int for the builder,
                        // and missing extras count as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.contains(from)) {
                        // CANCELLED is set for any url that matches; the counter is lowered only
                        // when the download belongs to the current cache or is still pending.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev672877.app1011889.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        // A message from the downloader is passed on in the FILE extra of an ERROR
                        // broadcast; without one, broadcastError sends a generic ERROR.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev672877.app1011889.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev672877.app1011889.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(error);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
