package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.a.c;
import com.bumptech.glide.f.b_2;

/**
 * Stand-in for the Glide image library's target interface (in the obfuscated form the app calls
 * it): what a request loads a resource of type Z into, with its lifecycle callbacks.
 */
public interface h<Z> {

    /** The request this target holds. */
    b_2 a();

    /** Loading started; the placeholder to show. */
    void a(Drawable placeholder);

    /** Asks for the target's size through the callback. */
    void a(f callback);

    /** Keeps the request. */
    void a(b_2 request);

    /** Loading failed; the error drawable to show. */
    void a(Exception e, Drawable errorDrawable);

    /** The resource is ready, with the animation to show it. */
    void a(Z resource, c<? super Z> animation);

    /** Lifecycle start. */
    void b();

    /** Loading was cancelled and resources freed; the placeholder to show. */
    void b(Drawable placeholder);

    /** Lifecycle stop. */
    void c();

    /** Lifecycle destroy. */
    void e_();
}
