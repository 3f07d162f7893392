package com.mivorio.dev241278.app329489;

/**
 * An object that is aware of when it (re)gains or loses audio focus.
 */
public interface FocusCallback {
    public void onFocusGained();
    /**
     * duck is true when playback may continue at reduced volume.
     */
    public void onFocusLost(boolean duck);
}
