package com.ralteza.schlagerantenne;

/**
 * How the audio service plays its items. This app only streams (or plays local and asset files
 * directly), so STREAM is the one player there is.
 */
public enum PlayerType {
    /**
     * Stored by name in the preferences. A name that no constant matches falls back to STREAM.
     */
    STREAM
}
