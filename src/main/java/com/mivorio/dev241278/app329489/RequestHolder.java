package com.mivorio.dev241278.app329489;

import com.bumptech.glide.f.b_2;

/**
 * Holds a Glide request so that several targets (see ClearingTarget) can share it.
 */
public class RequestHolder {

    private b_2 request;

    public b_2 getRequest() {
        return request;
    }

    public void setRequest(b_2 request) {
        this.request = request;
    }
}
