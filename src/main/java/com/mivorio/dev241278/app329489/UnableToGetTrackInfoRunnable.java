/*
 * A Runnable that removes radio's dialog 3 and shows the unable_to_get_track_info string as a long
 * Toast on radio.
 */
package com.mivorio.dev241278.app329489;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio53422 radio;

    UnableToGetTrackInfoRunnable(Radio53422 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
