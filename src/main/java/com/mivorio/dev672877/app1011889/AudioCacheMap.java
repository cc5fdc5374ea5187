package com.mivorio.dev672877.app1011889;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by url. It holds at most maxEntries items: adding one
 * more drops the least recently used item and deletes its file, telling the deleteListener. Each
 * status change is told to the statusListener. The methods may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped item has been deleted, or could not be
     */
    public interface DeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The directory that holds the files of every map; AudioCacheService sets it when created
     */
    static String directory = "";

    public AudioCacheApi.StatusListener statusListener;

    public DeleteListener deleteListener;

    private final int maxEntries;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // In access order, the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxEntries) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String url, CacheItem item) {
        final String path = getCachePath(item.path);
        if (item.path.length() > 0 && new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(url, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * @return the full path of a file name in the cache directory
     */
    static String getCachePath(String fileName) {
        return new File(directory, fileName).getPath();
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressWithStatus(String url, int progress, CacheItem.Status status) {
        setStatus(url, status);
        setProgress(url, progress);
    }

    /**
     * Sets the status of a url, adding an item for it if there is none. A QUEUED or DOWNLOADED
     * status is shown in the item's state too, and an ERROR or CANCELLED one returns it to NONE.
     */
    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            changed = item == null || item.status != status;
            if (item == null) {
                item = CacheItem.empty();
                items.put(url, item);
            }
            item.status = status;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADED) {
                item.state = CacheItem.State.valueOf(status.name());
            }
            else if (status == CacheItem.Status.ERROR || status == CacheItem.Status.CANCELLED) {
                item.state = CacheItem.State.NONE;
            }
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public CacheItem.Status getStatus(String url) {
        return getCacheItem(url).status;
    }

    public synchronized void setEnabled(String url, boolean enabled) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.enabled = enabled;
        }
    }

    /**
     * @return true when the url's item holds a downloaded file name
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.enabled && item.path.length() > 0;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * @return the url's item, or a new empty one that is not in the map
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the full path of the url's file, or "" if it has none
     */
    public String getFilePath(String url) {
        String fileName = getFileName(url);
        return fileName.length() > 0 ? getCachePath(fileName) : "";
    }

    /**
     * @return the name of the url's file in the cache directory, or "" if it has none
     */
    public String getFileName(String url) {
        return getCacheItem(url).path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return a new file name in the cache directory for a download of the url
     */
    public String makeTempPath(String url) {
        return UUID.randomUUID() + ".tmp";
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.path = path;
        }
    }

    /**
     * Puts the items of another map into this one; for a url in both, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the items, least recently used first, to a file in the app's files folder.
     */
    public void writeFile(Context context, String fileName) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(items);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(copy);
        }
    }

    /**
     * Adds the items written by writeFile to this map.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    @SuppressWarnings("unchecked")
    public void readFile(Context context, String fileName) throws IOException {
        Map<String, CacheItem> read;
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            read = (Map<String, CacheItem>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
