/*
 * A mutable box for one Glide Request, null until set; every holder of the same instance sees
 * whichever request was set last.
 */
package com.mivorio.dev241278.app329489;

import com.bumptech.glide.request.Request;

/**
 * Holds a Glide request so that several targets (see ClearingTarget) can share it.
 */
public class RequestHolder {

    /**
     * Null until setRequest is first called; the getter returns it unchanged.
     */
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
