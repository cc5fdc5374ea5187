/*
 * Configures Glide so that image decoding prefers 32-bit ARGB_8888 bitmaps; registerComponents is
 * left empty, so no extra loaders or components are added.
 */
package com.mivorio.dev672877.app1011889;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

    public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
        @Override
        public final void applyOptions(android.content.Context context, GlideBuilder builder) {
            builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        }

        @Override
        public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
        }
    }
