package com.mivorio.dev672877.app1011889;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where a url's file lies in the cache directory, how far its
 * download got (status, progress) and how the activities show its row (state, retained,
 * priority). The whole item is written to the cache file as it is.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The download status, kept by AudioCacheService
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * The play state of the item's row, kept by the activities
     */
    public enum State {
        NONE,
        QUEUED,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * The name of the item's file in the cache directory, or "" before one is chosen
     */
    public String path = "";

    public Status status = Status.READY;

    public int progress;

    /**
     * Whether the file at path holds the downloaded url
     */
    public boolean enabled;

    public State state = State.NONE;

    /**
     * Whether the downloaded file is kept for playing
     */
    public boolean retained;

    public int priority;

    /**
     * @return a new item for a url that has none
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
