package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

/**
 * Stand-in for the Glide image library's builder (in the obfuscated form the app calls it): the
 * settings a module may change; g is the decode format.
 */
public class f_2 {
    /** Decode format. */
    public a_2 g;
}
