/*
 * Entry screen that sends the user either to video import, which ends in the editor, or to My
 * Creations. Import takes two steps: the gallery is started for a result, and on success the path
 * it left in its static videoUri is passed on as the "videoUri" extra to ActivityTrimmerNew. While
 * the saved purchase flag is false, onCreate also creates an interstitial in a static field that
 * other screens can reach, and starts loading it.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rennebex.rennebex.videoshow.videoeditor.mycreations.ActivityMyCreations;
import com.rennebex.rennebex.videoshow.videoeditor.videogallery.ActivityVideoGallery;

/**
 * First screen: import a video into the editor, or open My Creations. It loads the interstitial
 * that the other screens show, while the app is unpaid.
 */
public class ActivityMainLauncher extends Activity {

    /**
     * Static and assigned only while unpaid, so on a paid start it keeps whatever an earlier
     * unpaid start left there, which may be null.
     */
    public static InterstitialAd interstitial;
    private static final int VIDEO_GALLERY_REQUEST_CODE = 1;
    private Settings setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);
        setting = Settings.getSettings(this);
        if (!setting.getPurchaseFlag()) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitialId));
            interstitial.loadAd(new AdRequest.Builder().build());
        }

        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ActivityMainLauncher.this, ActivityVideoGallery.class), VIDEO_GALLERY_REQUEST_CODE);
            }
        });
        findViewById(R.id.btnMycreations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMainLauncher.this, ActivityMyCreations.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery hands the chosen path back through its static videoUri.
        if (requestCode == VIDEO_GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            // The result intent is never read, so a gallery that returns RESULT_OK with no data
            // still opens the editor.
            Intent intent = new Intent(this, ActivityTrimmerNew.class);
            intent.putExtra("videoUri", ActivityVideoGallery.videoUri);
            startActivity(intent);
        }
    }
}
