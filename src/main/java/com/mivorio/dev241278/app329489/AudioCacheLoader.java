/*
 * Runs on the IntentService's worker thread, one intent at a time. It takes a file name from the
 * intent and reads an AudioCacheMap from that app-private file with AudioCacheMap.read through a
 * buffered DataInputStream. It then broadcasts the outcome with the same file name, so a receiver
 * can tell which load finished. try-with-resources closes the stream whether or not the read
 * succeeds.
 */
package com.mivorio.dev241278.app329489;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME (as AudioCacheSaver wrote it) into a new map and broadcasts
 * LOADED with it. A missing file loads as an empty map; an unreadable one broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev241278.app329489.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev241278.app329489.extra.FILENAME";
    static final String BROADCAST_LOADED = "com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A null or empty file name skips the read and leaves map null, so ERROR goes out.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map = AudioCacheMap.read(in);
            }
            catch (FileNotFoundException ex) {
                // A missing file is not treated as a failure: it loads as an empty map and LOADED
                // is sent.
                map = new AudioCacheMap();
            }
            catch (IOException ex) {
                // Any other read error, including the IOException that read raises for an unknown
                // status name, leaves map null, so ERROR goes out without the map extra.
                ex.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcastIntent);
    }
}
