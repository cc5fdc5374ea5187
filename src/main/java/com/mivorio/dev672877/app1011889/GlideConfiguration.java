package com.mivorio.dev672877.app1011889;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

    public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
        @Override
        public final void a(f_2 builder) {
            // Decoding prefers full 32-bit ARGB colour over smaller bitmap formats.
            builder.g = DecodeFormat.PREFER_ARGB_8888;
        }
    }
