/*
 * A mutable record that AudioCacheMap keeps one of per key and changes in place. Its defaults of
 * NONE, false, "" and 0 are also what a missing key reads as.
 */
package com.mivorio.dev241278.app329489;

/**
 * One entry of the audio cache: its status, whether its file is cached, the file's path and the
 * int stored with it (putInt/putItem).
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public String path = "";
    public int length;

    /**
     * A fresh entry with status NONE, not cached and no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
