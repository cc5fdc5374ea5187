/*
 * Tests SetRingtoneService. run() registers a ContentProvider under the MediaStore authority that
 * keeps every inserted row, listens for the service's two local broadcasts, and hands the service
 * an intent with an asset track, its folder and a ringtone type. One test expects a found asset to
 * be copied byte for byte into the public notifications folder, recorded as a notification only,
 * and made the default notification sound. The other expects a missing asset to give one error
 * broadcast with a message and change nothing.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final List<Intent> broadcasts = new ArrayList<>();

    /** The media store: keeps what is inserted. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read the rows without holding the provider instance that
         * Robolectric created. run() clears it because static state outlives each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned id is the new row count, so the first insert gets id 1, the id the test
            // expects in the default notification URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    /** Runs the service with the intent Audio572330.setRingtone sends. */
    private SetRingtoneService run(String uri, int type) {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if all of its categories are in the filter, so broadcasts
        // carrying the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Tone A", "", uri, AudioItem.Type.ASSET));
        intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.AUDIO_FOLDER", "Audio572330/playlist_3");
        intent.putExtra("com.mivorio.dev672877.app1011889.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so it is idled before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must end in exactly one broadcast, whether success or error.
        assertEquals(1, broadcasts.size());
        return service;
    }

    @Test
    public void copiesTheAssetIntoNotificationsAndMakesItTheDefaultNotificationSound() throws Exception {
        SetRingtoneService service = run("tone_a.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        // The copy keeps the asset's file name inside the public notifications folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_a.mp3");
        // The asset is read at folder + "/" + file name, the same folder the intent gave the
        // service.
        try (InputStream in = service.getAssets().open("Audio572330/playlist_3/tone_a.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues row = MediaProvider.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default notification sound must point at row 1 under the external audio URI, while
        // the ringtone default stays unset.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetBroadcastsAnErrorAndSetsNothing() {
        SetRingtoneService service = run("missing.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // A missing asset inserts no row and leaves the alarm default, the type that was
        // requested, unset.
        assertEquals(0, MediaProvider.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
