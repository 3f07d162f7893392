/*
 * Holds static state shared by interstitial helpers and a receiver that captures the playing item
 * when playback pauses. A caller sets awaitingPauseCapture, and the next Paused state broadcast
 * stores its current item and clears the flag, so each request captures only one pause.
 */
package com.mivorio.dev241278.app329489;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    static boolean awaitingPauseCapture;
    static AudioItem currentItem;
    static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev241278.app329489.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.STATE");
                // Enum.valueOf throws on a missing or unknown state string, so such a broadcast
                // throws out of onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        if (awaitingPauseCapture) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev241278.app329489.extra.CURRENT_ITEM");
                            awaitingPauseCapture = false;
                        }
                        break;
                }
            }
        }
    }
}
