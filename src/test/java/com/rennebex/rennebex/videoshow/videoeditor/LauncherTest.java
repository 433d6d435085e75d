/*
 * Checks the launcher's wiring under Robolectric. The manifest's launcher intent must resolve to
 * ActivityMainLauncher, and its buttons must start the gallery, editor and My Creations with the
 * right extras. Ads must follow the saved purchase flag and connectivity. Started activities are
 * read back from the shadow instead of being run.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;

import com.rennebex.rennebex.videoshow.videoeditor.mycreations.ActivityMyCreations;
import com.rennebex.rennebex.videoshow.videoeditor.videogallery.ActivityVideoGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startsFromLauncherIntentAndOpensGalleryEditorAndMyCreations() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolution goes through the package manager, so this checks the manifest entry, not just
        // the class.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(ActivityMainLauncher.class.getName(), info.activityInfo.name);

        Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class, launch).setup().get();
        launcher.findViewById(R.id.btnImport).performClick();
        Intent gallery = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityVideoGallery.class.getName(), gallery.getComponent().getClassName());

        // The gallery returns its choice through this static, so it is set before the result is
        // delivered; the null data intent shows the launcher never reads the result intent.
        ActivityVideoGallery.videoUri = "/sdcard/DCIM/clip.mp4";
        shadowOf(launcher).receiveResult(gallery, Activity.RESULT_OK, null);
        Intent editor = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityTrimmerNew.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/clip.mp4", editor.getStringExtra("videoUri"));

        launcher.findViewById(R.id.btnMycreations).performClick();
        assertEquals(ActivityMyCreations.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsOnlyWhileUnpaid() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Same preference file and key that Settings reads; commit writes synchronously, so the
        // next activity sees the value.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.edit().putBoolean("purchaseFlag", true).commit();
        // Cleared first because the field is static; a value left by an earlier launcher would
        // otherwise hide whether this one created an interstitial.
        ActivityMainLauncher.interstitial = null;
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();
        assertNull(ActivityMainLauncher.interstitial);
        Activity creations = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        // A paid start hides the banner in My Creations.
        assertEquals(View.GONE, creations.findViewById(R.id.mainadView).getVisibility());

        settings.edit().putBoolean("purchaseFlag", false).commit();
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();
        assertNotNull(ActivityMainLauncher.interstitial);
        creations = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        // Unpaid and online, the banner is visible.
        assertEquals(View.VISIBLE, creations.findViewById(R.id.mainadView).getVisibility());
        // offline, no banner is asked for
        shadowOf((ConnectivityManager) creations.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        creations = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        assertEquals(View.GONE, creations.findViewById(R.id.mainadView).getVisibility());
    }
}
