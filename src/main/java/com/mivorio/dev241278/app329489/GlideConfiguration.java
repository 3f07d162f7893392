package com.mivorio.dev241278.app329489;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Only this one builder field is set, and every other setting keeps its existing value.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
