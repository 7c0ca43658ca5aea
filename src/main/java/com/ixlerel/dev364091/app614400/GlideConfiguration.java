package com.ixlerel.dev364091.app614400;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded with full 32-bit ARGB instead of the lower-quality default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
