/*
 * Fetches a Shoutcast status page off the main thread and turns it into ShoutcastMetadata.
 * doInBackground derives the page address from the stream address, keeps only the text between the
 * body tags and passes it to ShoutcastMetadata.parse. Any failure is recorded in status.
 * onPostExecute then reports the status, if one was set, and the result to the callback.
 * Cancelling drops the callback, so nothing is reported afterwards.
 */
package com.mivorio.dev241278.app329489;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast server's status page (7.html at the host and port of the stream address).
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastMetadata> implements CancellableTask {

    /** Told on the main thread; a failure is reported by status first, then a null result. */
    public interface Callback {
        void onMetadataFetched(ShoutcastMetadata metadata);

        /** status -1: the page could not be read; -3: it could not be parsed. */
        void onFetchStatus(String uri, int status);
    }

    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_UNPARSEABLE = -3;

    private static final int TIMEOUT_MS = 5000;

    private Callback callback;
    private String uri;
    /**
     * Stays 0 unless doInBackground records a failure; onPostExecute reads it on the main thread
     * after the background work has finished.
     */
    private int status;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        // Only the first address is used; it is kept so onFetchStatus can name it.
        this.uri = uris[0];
        String body;
        try {
            body = readBody(statusPage(this.uri));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            this.status = STATUS_UNREADABLE;
            return null;
        }
        // A page without a complete body skips parsing and, like a null from parse, is recorded as
        // STATUS_UNPARSEABLE.
        ShoutcastMetadata metadata = body != null ? ShoutcastMetadata.parse(body) : null;
        if (metadata == null) {
            this.status = STATUS_UNPARSEABLE;
        }
        return metadata;
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute; clearing the field
        // also drops this task's reference to the callback.
        callback = null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (!isCancelled() && callback != null) {
            if (status != 0) {
                callback.onFetchStatus(uri, status);
            }
            callback.onMetadataFetched(metadata);
        }
    }

    /** http://host:port/7.html for the stream's host and port (80 when the address has none). */
    static URL statusPage(String streamUri) throws IOException {
        Uri stream = Uri.parse(streamUri);
        // getPort returns -1 when the address names no port. A stream on port 8000 gives a page on
        // port 8000, and one without a port gives port 80. The scheme is always http, and the
        // stream's path is dropped.
        int port = stream.getPort() != -1 ? stream.getPort() : 80;
        return new URL("http", stream.getHost(), port, "/7.html");
    }

    /** The text between "<body>" and "</body>", or null when the page has no such body. */
    private static String readBody(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The servers answer browsers with the page (and other clients with the stream).
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // tail holds the most recent characters read, so endsWith can spot each marker as it
            // streams past without keeping the text before the body.
            CharRingBuffer tail = new CharRingBuffer(8);
            StringBuilder body = null;
            int c;
            while ((c = in.read()) != -1) {
                tail.addLast((char) c);
                if (body == null) {
                    // The '>' that completes "<body>" is not appended, so body starts with the
                    // character after it.
                    if (tail.endsWith("<body>")) {
                        body = new StringBuilder();
                    }
                } else {
                    body.append((char) c);
                    if (tail.endsWith("</body>")) {
                        // Every character of "</body>" was appended before the marker matched, so
                        // 7 are cut. For "<body>Hi</body>", body holds "Hi</body>" (9 chars),
                        // which is cut back to "Hi".
                        body.setLength(body.length() - "</body>".length());
                        return body.toString();
                    }
                }
            }
            // The stream ended before "<body>" or before "</body>", and doInBackground treats this
            // as unparseable.
            return null;
        } finally {
            // Runs after the reader has been closed, on success, on a null result and on an
            // exception.
            connection.disconnect();
        }
    }
}
