package com.mivorio.dev672877.app1011889;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, then puts the
 * layout's toolbar (R.id.toolbar) in place of the action bar when the screen wants one, with up
 * navigation when a parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** True when up navigation leads somewhere, usually through a ParentChecker. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar's vibrant and muted colours once they are known; -1 stands for a
     * colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int mutedColor);

    /** Called when a banner that was held back may be loaded; the screen loads its own. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their menu themselves and hand it on here. The base has no items of its
     * own, so addOwnItems adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the string as the title of the toolbar, or of the window when there is no toolbar. */
    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Finds out whether one of a screen's parent screens is part of this app. */
    public static class ParentChecker {

        /**
         * True when one of the class names from the activity's getParentClassNamesArray names an
         * activity declared in the app's manifest. style names the look of the parent screens;
         * this app has one look, so it does not narrow the search.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof MivorioActivity) {
                String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not part of this app; try the next name
                        }
                    }
                }
            }
            return false;
        }
    }
}
