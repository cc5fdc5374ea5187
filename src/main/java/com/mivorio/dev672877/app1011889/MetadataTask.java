package com.mivorio.dev672877.app1011889;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of a track's information, which the screen can cancel while its progress
 * dialog shows. The tag tasks hand the tags to a Listener on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /** Any tag the track lacks, or all of them when it could not be read, is null. */
        void onTagsRead(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year, from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
