package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks the url KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one: in its map when one is registered, else in a map read from the file, and writes
 * that map to the file. It broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service, so it enters the foreground
 * at once.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev672877.app1011889.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev672877.app1011889.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev672877.app1011889.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev672877.app1011889.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    // a file not written yet starts empty
                }
            }
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.setPath(key, new File(path).getName());
            map.setEnabled(key, true);
            map.writeFile(this, fileName);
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
