package com.bumptech.glide.f.b;

/**
 * Stand-in for the Glide image library's size callback (in the obfuscated form the app calls it):
 * a(width, height) tells the request the target's size.
 */
public interface f {

    void a(int width, int height);
}
