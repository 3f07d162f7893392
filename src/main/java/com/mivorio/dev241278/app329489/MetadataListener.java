/*
 * Main-thread callback that receives the TrackMetadata a load task produced.
 */
package com.mivorio.dev241278.app329489;

/**
 * Receives the tags a metadata task has read, on the main thread.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
