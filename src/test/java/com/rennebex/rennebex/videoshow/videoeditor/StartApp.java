/*
 * Launches the app the way the launcher would, without any hard-coded activity. It registers the
 * in-memory media provider and scans any files in the folder given by -Dmedia, then resolves the
 * launcher activity from the manifest and drives it to resumed. It then walks the visible view
 * tree, printing each text, and draws the decor view into a PNG.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.MediaStoreProvider;

/**
 * The start, not a test: starts the app as Android does, from the manifest's launcher intent, with
 * the device stand-ins in place and the video and audio files of the folder -Dmedia indexed into
 * the stand-in MediaStore. It prints the first screen's texts and buttons and saves it as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The provider must be registered before any scan or activity query reaches the "media"
        // authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String media = System.getProperty("media");
        if (media != null) {
            for (File file : new File(media).listFiles()) {
                TestMedia.scan(file);
            }
        }

        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own launcher entry, not any other installed
        // app's.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        // Making the intent explicit means the activity receives the same intent a real launch
        // would deliver.
        launch.setClassName(launcher.packageName, launcher.name);
        // setup() runs create, start and resume, so the layout has run and the decor view has a
        // size before it is drawn.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Screen " + launcher.name);
        View root = screen.getWindow().getDecorView();
        print(root);
        // The size comes from that layout pass; a width or height of zero would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Recurses depth first. Any view that is not VISIBLE is skipped together with its whole
     * subtree. Buttons are TextView subclasses, so their labels print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
