package com.mivorio.dev672877.app1011889;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track, given its uri, over the network. */
public class RemoteTagTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public RemoteTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or unreadable: no tags
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
