/*
 * Runs queued download requests one at a time on the IntentService worker thread, fetching a URL
 * into a file and announcing each stage through broadcasts with the default category.
 * onHandleIntent reads the request extras and calls downloadFile, which does the transfer under a
 * Wi-Fi lock. The inner listener turns transfer callbacks into progress broadcasts and carries the
 * cancel flag back to the transfer. Cancel requests arrive through onStartCommand on the main
 * thread, and they and onDestroy set volatile flags that the worker thread reads.
 */
package com.mivorio.dev241278.app329489;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing in this
     * class clears it again once set.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled, used by onStartCommand to decide whether a cancel request
     * targets the running download.
     */
    private volatile String sourceUri;
    /**
     * Null until the first download starts, then replaced for each download so that cancel
     * requests can reach the current listener's flag.
     */
    DownloadProgressListener progressListener;

    /**
     * Actions of the broadcasts sent at each stage; receivers match on these together with
     * CATEGORY_DEFAULT.
     */
    final static String BROADCAST_DOWNLOADED = "com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_CANCELLED = "com.mivorio.dev241278.app329489.FileDownloader.broadcast.CANCELLED";
    final static String BROADCAST_ERROR = "com.mivorio.dev241278.app329489.FileDownloader.broadcast.ERROR";
    final static String BROADCAST_DOWNLOADING = "com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_PROGRESS = "com.mivorio.dev241278.app329489.FileDownloader.broadcast.PROGRESS";
    /**
     * The FROM_URI and TO_PATH broadcast keys have the same values as the request keys below, so a
     * receiver reads them under either name.
     */
    final static String BROADCAST_EXTRA_FROM_URI = "com.mivorio.dev241278.app329489.extra.FROM_URI";
    final static String BROADCAST_EXTRA_ERROR_MESSAGE = "com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE";
    final static String BROADCAST_EXTRA_TO_PATH = "com.mivorio.dev241278.app329489.extra.TO_PATH";
    final static String BROADCAST_EXTRA_PROGRESS_BYTES = "com.mivorio.dev241278.app329489.extra.PROGRESS_BYTES";
    final static String BROADCAST_EXTRA_TOTAL_BYTES = "com.mivorio.dev241278.app329489.extra.TOTAL_BYTES";
    /**
     * Request action and extra keys read by onStartCommand and onHandleIntent.
     */
    final static String ACTION_CANCEL = "com.mivorio.dev241278.app329489.FileDownloader.action.CANCEL";
    final static String EXTRA_FROM_URI = "com.mivorio.dev241278.app329489.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.mivorio.dev241278.app329489.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev241278.app329489.extra.ACCEPT_HEADER";
    final static String EXTRA_OVERWRITE = "com.mivorio.dev241278.app329489.extra.OVERWRITE";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev241278.app329489.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_AUTOPLAY = "com.mivorio.dev241278.app329489.extra.AUTOPLAY";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException has already been
     * reported as an error broadcast. When toPath names an existing directory, the file name is
     * guessed from the URL, so a downloads folder and a URI ending in song.mp3 give
     * downloads/song.mp3.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // This exception is thrown before the try block, so the catch below does not turn it
            // into an error broadcast.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned untouched, and the caller then reports
        // it as downloaded without any transfer.
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    // A lock that cannot be acquired is only logged, and the download goes on
                    // without it.
                    ex.printStackTrace();
                }
            }
            String absPath = toFile.getAbsolutePath();
            // Announces the resolved absolute path before any network work, so receivers learn the
            // final name even when it was guessed from the URL.
            broadcastDownloading(fromUri, absPath);
            // A fresh listener gives each download a byte total starting at zero.
            progressListener = new DownloadProgressListener(fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // An unacceptable content type is raised as a FileNotFoundException, which is an
                // IOException, so it ends in the error broadcast below.
                if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpTransfer.downloadToFile(connection, toFile, progressListener);
            }
            return toFile;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
            return null;
        }
        finally {
            // The isHeld check covers a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * The URI may be null when a cancel arrives before any request has been handled.
     */
    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Setting the listener flag as well makes its next onProgress call return true to a transfer
     * still running.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored before validation so that a cancel request for this URI is recognised while the
        // download runs.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true and autoplay to false when these extras are absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File toFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // The cancel check comes first, so a download that completed after a cancel is reported as
        // cancelled, not downloaded.
        if (cancelled)
            broadcastCancelled(sourceUri);
        else if (toFile != null) {
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            Intent rIntent = new Intent();
            rIntent.setAction(BROADCAST_DOWNLOADED);
            rIntent.addCategory(Intent.CATEGORY_DEFAULT);
            rIntent.putExtra(BROADCAST_EXTRA_FROM_URI, sourceUri);
            rIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toFile.getAbsolutePath());
            rIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(rIntent);
        }
    }

    /**
     * Runs on the main thread for every start, so it sees a cancel while onHandleIntent is busy. A
     * cancel with no URI stops whatever is running, while one with an empty URI or a URI other
     * than sourceUri is ignored; for example, a cancel for a.mp3 while b.mp3 downloads is ignored.
     * Every intent is still passed to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null) {
                    final int length = fromUri.length();
                    if (length <= 0 || !fromUri.equals(sourceUri))
                        return super.onStartCommand(intent, flags, startId);
                }
                cancelled = true;
                if (progressListener != null)
                    progressListener.cancelled = true;
                broadcastCancelled(sourceUri);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes HttpTransfer callbacks on as progress broadcasts and returns the cancel flag to the
     * transfer from onProgress.
     */
    private final class DownloadProgressListener implements HttpTransfer.ProgressCallback {
        private long bytesDownloaded;
        private String fromUri;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
                intent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, bytes);
                intent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, bytesDownloaded);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long bytes) {
            // Accumulates chunk sizes, so chunks of 4096 and 1024 bytes give a total of 5120.
            bytesDownloaded += bytes;
        }
    }
}
