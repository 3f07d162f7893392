package com.bumptech.glide.f.a;

/**
 * Stand-in for the Glide image library's animation interface (in the obfuscated form the app names
 * it): how a loaded resource of type R is shown; the app only passes it along.
 */
public interface c<R> {
}
