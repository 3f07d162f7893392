/*
 * Lists the two ways audio can be played.
 */
package com.mivorio.dev241278.app329489;

/**
 * The default play mode preference's choices: stream the audio, or download it first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
