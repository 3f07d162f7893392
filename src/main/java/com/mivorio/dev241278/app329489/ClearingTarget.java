package com.mivorio.dev241278.app329489;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.a.c;
import com.bumptech.glide.f.b.f;
import com.bumptech.glide.f.b.h;
import com.bumptech.glide.f.b_2;

/**
 * A Glide target that only keeps its request in a RequestHolder; all other callbacks are ignored.
 *
 * @see RequestHolder
 */
public final class ClearingTarget<Z> implements h<Z> {
    /**
     * The request lives in the holder, so whoever shares the holder sees the request set here.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) { this.request = request; }

    /**
     * Returns the request currently held by the RequestHolder.
     */
    @Override public b_2 a() { return request.getRequest(); }

    @Override public void a(Drawable drawable) { /* Intentionally blank. */ }

    @Override public void a(f callback) {
        callback.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    /**
     * Stores the request in the holder instead of in this target.
     */
    @Override public void a(b_2 r) { request.setRequest(r); }

    @Override public void a(Exception e, Drawable drawable) { /* Intentionally blank. */ }

    @Override public void a(Z t, c<? super Z> p) { /* Intentionally blank. */ }

    @Override public void b() { /* Intentionally blank. */ }

    @Override public void b(Drawable drawable) { /* Intentionally blank. */ }

    @Override public void c() { /* Intentionally blank. */ }

    @Override public void e_() { /* Intentionally blank. */ }
}
