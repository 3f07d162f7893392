package com.bumptech.glide.load;

/**
 * Stand-in for the Glide image library's decode-format enum (in the obfuscated form the app calls
 * it): the bitmap configuration decoded images prefer.
 */
public enum a_2 {
    PREFER_ARGB_8888
}
