package com.mivorio.dev385961.app374169;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Bitmaps decode as ARGB_8888, four bytes per pixel, keeping alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
