package com.mivorio.dev672877.app1011889;

/**
 * What a cache offers its clients: downloading, cancelling and deleting urls and changing their
 * download status.
 */
public interface AudioCacheApi {

    /**
     * Told when the download status of a url changes
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setProgress(String url, int progress);

    void setProgressWithStatus(String url, int progress, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);
}
