/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 bitmaps, which keep full colour and
 * alpha at four bytes per pixel; it registers no extra components.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
