package com.mivorio.dev241278.app329489;

/**
 * A controller that can be told to stop playing audio.
 */
public interface PlaybackControl {
    /**
     * Implementations halt playback. isPlaying reports whether audio is playing.
     */
    public void stop();
    public boolean isPlaying();

}
