/*
 * Extracts tags from a remote audio address on a background thread with MediaMetadataRetriever and
 * hands the TrackMetadata to a MetadataListener on the main thread. Cancelling clears the
 * listener, so no result is delivered.
 */
package com.mivorio.dev241278.app329489;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its address.
 */
public final class MetadataLoadTask extends AsyncTask<String, Void, TrackMetadata> implements CancellableTask {

    private MetadataListener listener;

    public MetadataLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uri) {
        // Only the first address is read. A null address, or a failure below, yields empty
        // metadata.
        if (uri[0] != null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // The empty map sends no extra request headers.
                mmr.setDataSource(uri[0], new HashMap<String, String>());
                return MetadataTask.readTags(mmr);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs whether readTags returned or threw, so the retriever is released on every
                // path.
                MetadataTask.release(mmr);
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
