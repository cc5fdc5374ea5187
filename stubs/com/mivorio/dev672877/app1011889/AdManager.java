package com.mivorio.dev672877.app1011889;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is outside code that is not rebuilt here: it loads no ads,
 * so the banner layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
