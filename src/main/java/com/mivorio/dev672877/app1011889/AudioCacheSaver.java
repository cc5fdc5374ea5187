package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the cache file of
 * that name and broadcasts SAVED, or ERROR when there is no such map or the file cannot be
 * written. It is started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev672877.app1011889.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.writeFile(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
