package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for the Glide image library's module interface (in the obfuscated form the app calls
 * it): a(builder) lets a module change the builder's settings.
 */
public interface a {

    void a(f_2 builder);
}
