package com.mivorio.dev672877.app1011889;

import android.content.Context;

/** The app's own titles, as the screens name the app in share texts. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The index of the app's own entry; the app has one, at index 0. */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The title of the entry at index: the app's name, the only entry there is. */
    public static String getTitleForIndex(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
