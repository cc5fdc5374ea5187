/*
 * Drives one activity through Robolectric and reports what it shows, asserting nothing. start()
 * settles which activity to launch, sets it up to resumed and calls host.run(). It then draws the
 * decor view into a PNG and prints the action bar title and the text of each recycler row, which
 * texts() collects from each row's view tree.
 */
package com.mivorio.dev672877.app1011889;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README), not a test: starts the app as Android would, in its host here. It
 * resolves the manifest's launcher activity, or the one named by -Dactivity, runs it to resumed,
 * saves a PNG of its window under target/ and prints the toolbar title and the list's rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty property means the launcher activity. A name without a dot is taken as a simple
        // class name in the app's package, so Audio572330 becomes the package name, a dot and
        // Audio572330.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // Only this app's activities that answer MAIN with the LAUNCHER category count, and
            // the first match is used; when there is none, get(0) throws.
            List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(
                    new Intent(intent).setPackage(host.app.getPackageName()), 0);
            name = launchers.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = host.app.getPackageName() + "." + name;
        }
        intent.setClassName(host.app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        host.run();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, so the window has to be
        // measured by setup() and host.run() before this point.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The PNG goes into the relative folder target, which has to exist already or the stream
        // cannot be opened.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, not every item its
        // adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        }
    }

    /**
     * Walks the tree depth-first. A TextView gives its text plus a space, a ViewGroup gives its
     * children's texts in order, and any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
