package com.mivorio.dev241278.app329489;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

/**
 * A Glide target that only keeps its request in a RequestHolder; all other callbacks are ignored.
 *
 * @see RequestHolder
 */
public final class ClearingTarget<Z> implements Target<Z> {
    /**
     * The request lives in the holder, so whoever shares the holder sees the request set here.
     */
    private RequestHolder request;

    public ClearingTarget(RequestHolder request) { this.request = request; }

    /**
     * Returns the request currently held by the RequestHolder.
     */
    @Override public Request getRequest() { return request.getRequest(); }

    @Override public void onLoadStarted(Drawable drawable) { /* Intentionally blank. */ }

    @Override public void getSize(SizeReadyCallback callback) {
        callback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    /**
     * Stores the request in the holder instead of in this target.
     */
    @Override public void setRequest(Request r) { request.setRequest(r); }

    @Override public void onLoadFailed(Exception e, Drawable drawable) { /* Intentionally blank. */ }

    @Override public void onResourceReady(Z t, GlideAnimation<? super Z> p) { /* Intentionally blank. */ }

    @Override public void onStart() { /* Intentionally blank. */ }

    @Override public void onLoadCleared(Drawable drawable) { /* Intentionally blank. */ }

    @Override public void onStop() { /* Intentionally blank. */ }

    @Override public void onDestroy() { /* Intentionally blank. */ }
}
