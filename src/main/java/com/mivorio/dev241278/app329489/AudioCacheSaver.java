/*
 * Mirrors AudioCacheLoader on the worker thread. It takes the map from the intent's parcelable
 * extra and writes it with AudioCacheMap.write through a buffered DataOutputStream opened in
 * MODE_PRIVATE, which replaces any earlier file of that name. It then broadcasts SAVED or ERROR,
 * carrying the file name.
 */
package com.mivorio.dev241278.app329489;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of its intent to the app-private file FILENAME and broadcasts SAVED,
 * or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev241278.app329489.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev241278.app329489.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // ERROR is the default, so a missing file name, a missing map or a failed write all report
        // it; only a write that returns sets SAVED.
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && map != null) {
            // Closing the stream at the end of the try flushes the buffered bytes into the file.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                map.write(out);
                action = BROADCAST_SAVED;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
