package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests audio focus and forwards focus changes to a callback.
 */
public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager; // Android SDK AudioFocus manager.
	FocusCallback callback; // Set or null if no callback.

	/**
	 * Create an AudioFocusManager.
	 *
	 * @param context the context used to get the audio service
	 * @param callback receives focus changes
	 */
	public AudioFocusManager(Context context, FocusCallback callback) {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;
	}

	public boolean requestFocus(int durationHint) {
		// Focus is requested on STREAM_MUSIC for the given duration hint. Returns true only if
		// focus is granted immediately.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
				this, AudioManager.STREAM_MUSIC, durationHint);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (callback != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				callback.onFocusGained();
				break;
			// Duck means playback may continue at lower volume. Both transient and permanent loss
			// report no duck, and other codes are ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				callback.onFocusLost(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				callback.onFocusLost(false);
				break;
			}
		}
	}
	
}
