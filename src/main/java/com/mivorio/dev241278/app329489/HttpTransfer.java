/*
 * Performs HTTP GET downloads in three steps, used in this order. openConnection connects and
 * rejects error statuses. hasUnacceptableContentType lets the caller refuse a body by its media
 * type. downloadToFile copies the body to a file. The connection returned by the first step stays
 * open until downloadToFile, or the caller, disconnects it. ProgressCallback carries progress back
 * after every chunk and can stop the transfer.
 */
package com.mivorio.dev241278.app329489;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET helpers for FileDownloader: open a connection, check its content type, stream its body
 * to a file.
 */
public final class HttpTransfer {

    /**
     * Both methods run on the downloading thread once per chunk, onBytesWritten first and then
     * onProgress with the running total.
     */
    public interface ProgressCallback {
        /**
         * Receives the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long bytes);

        /**
         * Receives the size of the chunk just written.
         */
        void onBytesWritten(long bytes);
    }

    private HttpTransfer() {
    }

    /**
     * Connects to uri (Accept set when given). An HTTP status of 400 or above
     * disconnects and throws FileNotFoundException with the status text.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // The cast holds for http and https addresses; a URL with another scheme fails here with
        // ClassCastException.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // A null or empty acceptHeader adds no Accept property.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        connection.connect();
        final int status = connection.getResponseCode();
        if (status >= 400) {
            // The message is built before disconnecting because getResponseMessage reads from the
            // connection; a 404 gives "HTTP 404 Not Found: " followed by the uri.
            final String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + uri;
            // The failed connection is closed here because the caller never receives it.
            connection.disconnect();
            // FileNotFoundException is an IOException, so callers that catch IOException handle
            // error statuses too.
            throw new FileNotFoundException(message);
        }
        return connection;
    }

    /**
     * True when the response's base content type (without parameters) is one of types, ignoring
     * case.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A response without a Content-Type header is never rejected.
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped before comparing, e.g. "audio/mpeg; charset=UTF-8" becomes
        // "audio/mpeg".
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : types) {
            // Null entries in types are skipped, and each entry is trimmed before the
            // case-insensitive comparison.
            if (type != null && contentType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body to file, reporting each chunk to callback. A download stopped by
     * the callback or broken by an error leaves no partial file. Disconnects at the end.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // writing turns true only after both streams are open. If either stream fails to open, the
        // finally block deletes nothing.
        boolean writing = false;
        boolean complete = false;
        // try-with-resources closes both streams before the finally block runs, so the file is
        // already closed when it is deleted.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            writing = true;
            // A read may fill less than the 8192-byte buffer, so only count bytes are written and
            // added to total.
            final byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (callback != null) {
                    // For chunks of 8192 and then 100 bytes, the calls are onBytesWritten(8192),
                    // onProgress(8192), onBytesWritten(100), onProgress(8292).
                    callback.onBytesWritten(count);
                    if (callback.onProgress(total)) {
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
            }
            // Reached only after read has returned -1, the end of the body.
            complete = true;
        }
        finally {
            // Runs on every path, including a stop by the callback and an exception while reading
            // or writing.
            connection.disconnect();
            if (writing && !complete) {
                file.delete();
            }
        }
    }
}
