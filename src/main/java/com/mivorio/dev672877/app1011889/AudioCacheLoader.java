package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers the map with AudioCacheService under the
 * file's name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each broadcast
 * carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev672877.app1011889.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFile(this, fileName);
            // The service looks the map up by name when LOADED arrives
            AudioCacheService.registerCacheMap(fileName, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
