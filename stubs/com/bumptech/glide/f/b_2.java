package com.bumptech.glide.f;

/**
 * Stand-in for the Glide image library's request interface (in the obfuscated form the app names
 * it): a load request that a target holds; the app only stores and hands it back.
 */
public interface b_2 {
}
