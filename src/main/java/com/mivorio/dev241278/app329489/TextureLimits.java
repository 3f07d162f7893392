/*
 * Plain static fields shared by every caller in the process; a reader has to treat 0 as not yet
 * known.
 */
package com.mivorio.dev241278.app329489;

/**
 * Largest bitmap a hardware-accelerated canvas accepts, as MaxTextureSizeLinearLayout last read
 * it; 0 until then.
 */
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
