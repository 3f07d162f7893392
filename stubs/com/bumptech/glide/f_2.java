package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/**
 * Stand-in for the Glide image library's builder (in the obfuscated form the app calls it): the
 * settings a module may change; g is the decode format.
 */
public class f_2 {
    /** Decode format; Glide's default prefers RGB_565 until a module changes it. */
    public a_2 g = a_2.PREFER_RGB_565;
}
