/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread and
 * reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or error.
 * Every broadcast first copies all extras of the request intent and then sets its own, so
 * receivers can match a reply to its request. Cancel intents are handled in onStartCommand on the
 * main thread while a download may be running there. They set volatile flags on the service and on
 * the current progress listener, whose reportProgress hands the flag back to HttpDownloader.
 * currentUri and timestamp are written by the worker and read by onStartCommand to decide whether
 * a cancel targets the running download.
 */
package com.mivorio.dev672877.app1011889;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * A cancel intent may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP to target one download; without
     * a URI it cancels whatever is running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev672877.app1011889.FileDownloader.action.CANCEL";

    public static final String BROADCAST_PROGRESS = "com.mivorio.dev672877.app1011889.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev672877.app1011889.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev672877.app1011889.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev672877.app1011889.FileDownloader.broadcast.ERROR";

    /**
     * Read with a default of 0, and 0 on either side makes a cancel match regardless of age.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev672877.app1011889.extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev672877.app1011889.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev672877.app1011889.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev672877.app1011889.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev672877.app1011889.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read with a default of true, so an existing file is replaced unless the request says
     * otherwise.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev672877.app1011889.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev672877.app1011889.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev672877.app1011889.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev672877.app1011889.extra.ERROR_MESSAGE";

    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set from the main thread and checked after the download to choose a cancelled broadcast over
     * a downloaded one.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download; it stays null until the first download starts, which
     * onStartCommand uses to tell whether anything is running.
     */
    BroadcastProgressListener progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every send helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand; queued behind the downloads, it is no request.
        if( ACTION_CANCEL.equals(intent.getAction()) ) {
            return;
        }
        // Stored in fields before the download starts so that a concurrent cancel can compare
        // against them.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if( currentUri != null && toPath != null ) {
            File f = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before f, so a download stopped by a cancel reports cancelled even when
            // downloadFile still returned a file.
            if( cancelled ) {
                sendCancelledBroadcast(currentUri, intent);
            } else if( f != null ) {
                sendDownloadedBroadcast(currentUri, f.getAbsolutePath(), intent);
            }
        } else {
            // currentUri may be null here, and that null goes into the broadcast.
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file after a successful download, or the existing file when overwrite is
     * false. It returns null after an IOException, once the error broadcast has been sent, and
     * throws IllegalArgumentException when no filename can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent requestIntent) {
        File result = null;
        if( fromUri != null && toPath != null ) {
            File toFile = new File(toPath);
            if( toFile.isDirectory() ) {
                // For a directory path "/sdcard/Download" and a URI ending in "report.pdf", the
                // name guessed is "report.pdf", giving /sdcard/Download/report.pdf.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if( filename == null ) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite false and the file present, no network access and no downloading
            // broadcast happen.
            if( overwrite || !toFile.exists() ) {
                WifiManager.WifiLock wifiLock = null;
                {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    // A full-mode Wi-Fi lock keeps the radio active for the length of the
                    // download.
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                }
                try {
                    if( wifiLock != null ) {
                        // Without reference counting, one release frees the lock however many
                        // times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch( UnsupportedOperationException e ) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), requestIntent);
                        // A new listener for each download gets a copy of the request intent.
                        // Assigning it to the field lets onStartCommand reach its cancelled flag.
                        progressCallback = new BroadcastProgressListener(fromUri, new Intent(
                                requestIntent));
                        HttpDownloader.download(fromUri, toFile,
                                acceptHeader, unacceptableMimeTypes, progressCallback);
                        result = toFile;
                    } catch( IOException e ) {
                        e.printStackTrace();
                        sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
                    }
                } finally {
                    // isHeld guards the case where acquire failed. Being in finally, it also runs
                    // when a runtime exception escapes the download.
                    if( wifiLock != null && wifiLock.isHeld() ) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }
        return result;
    }

    /**
     * Turns HttpDownloader callbacks into progress broadcasts; its cancelled flag is set from the
     * main thread.
     */
    final class BroadcastProgressListener implements HttpDownloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            double bufferSize = 0.05 * totalBytes;
            // For a 100 MiB file this is 5 MiB; for 10 MiB, 5% is 0.5 MiB, so the 2 MiB floor
            // applies. Before setTotalBytes, totalBytes is 0 and the result is also 2 MiB.
            return Math.max((int) bufferSize, 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, and returning true passes the
            // cancel to the downloader.
            if( !cancelled ) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * All five send helpers build their intent the same way: request extras first, then their own
     * values, which replace any request extras with the same keys.
     */
    private void sendProgressBroadcast(String from, long progressBytes, long totalBytes,
                                       Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if( requestIntent != null ) {
            Bundle extras = requestIntent.getExtras();
            if( extras != null ) {
                intent.putExtras(extras);
            }
        }
        // Put after copying the request extras, so these values win over the request's own
        // EXTRA_FROM_URI.
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String from, String to, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if( requestIntent != null ) {
            Bundle extras = requestIntent.getExtras();
            if( extras != null ) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String from, String to, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if( requestIntent != null ) {
            Bundle extras = requestIntent.getExtras();
            if( extras != null ) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String from, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if( requestIntent != null ) {
            Bundle extras = requestIntent.getExtras();
            if( extras != null ) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String from, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if( requestIntent != null ) {
            Bundle extras = requestIntent.getExtras();
            if( extras != null ) {
                intent.putExtras(extras);
            }
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel acts at once instead of waiting
     * in the queue behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            final String action = intent.getAction();
            if( action != null && action.equals(ACTION_CANCEL) ) {
                // Example: with a running download of timestamp 150, a cancel for the same URI
                // with timestamp 100 is ignored, while 150 or 200 cancels it. An empty URI never
                // matches, and a missing one cancels any download.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download belongs to an earlier request
                boolean matchingTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // if it's a generic "cancel all" or it matches
                if( fromUri == null || ( fromUri.length() > 0 && fromUri.equals(currentUri) && matchingTimestamp ) ) {
                    // The service flag selects the cancelled broadcast and the listener flag stops
                    // progress reports.
                    cancelled = true;
                    if( progressCallback != null ) {
                        progressCallback.cancelled = true;
                    }
                    // A download that has started reports its own cancel once it stops.
                    if( progressCallback == null ) {
                        // When no download has started yet, currentUri may still be null.
                        sendCancelledBroadcast(currentUri, intent);
                    }
                    // stopSelf() with no start id asks to stop the whole service, not just this
                    // request.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still running on the worker stop reporting progress
        // and end with a cancelled broadcast.
        cancelled = true;
        if( progressCallback != null ) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }
}
