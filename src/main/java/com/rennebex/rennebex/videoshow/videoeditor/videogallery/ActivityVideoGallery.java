/*
 * Lets the user pick a video, either by browsing MediaStore video folders in a grid or by
 * recording a new clip with the camera. initVideo fills the grid with an AdapterBucket tile for
 * each folder; tapping a folder makes AdapterBucket swap in an AdapterVideoItem adapter. The
 * static isBucketload equals 1 while folders are shown; back then finishes, and any other value
 * makes back reload the folder list instead. A recording longer than 1500 ms finishes the activity
 * with RESULT_OK and its path in the static videoUri. Ads are loaded only when the purchase flag
 * is not set.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rennebex.rennebex.videoshow.videoeditor.ActivityMainLauncher;
import com.rennebex.rennebex.videoshow.videoeditor.AppFlags;
import com.rennebex.rennebex.videoshow.videoeditor.R;
import com.rennebex.rennebex.videoshow.videoeditor.Settings;

import java.io.File;
import java.util.ArrayList;

public class ActivityVideoGallery extends Activity {
    /**
     * Static handle used by convertDpToPx. It is set in onCreate, so an instance must exist before
     * convertDpToPx is called.
     */
    public static ActivityVideoGallery activityContext;
    GridView imagegrid;
    /**
     * AdapterBucket also stores its per-folder query cursor in this field.
     */
    Cursor videoCursor;
    /**
     * Static, so its value outlives this instance; onCreate and the AdapterBucket constructor set
     * it to 1.
     */
    public static int isBucketload = 2;
    public AdapterVideoItem mGridAdapterVideo;
    public AdapterBucket mBucketAdaptervideo;
    TextView currentPath;
    public Button btnBack;
    private AdView adView;
    /**
     * Static result path of the last accepted recording, read by the caller after RESULT_OK.
     */
    public static  String videoUri;
    private String videoPath;
    File dir;
    String camVideoFile;
    /**
     * File URI passed to the camera as EXTRA_OUTPUT; onActivityResult reads the recorded path from
     * it, not from the returned intent.
     */
    private Uri videoUrimain;
    LinearLayout btnCamera;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2;
    private Settings setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_gallery);
        if (savedInstanceState != null) {
            // Restores the pending output URI if the activity was recreated while the camera app
            // was open.
            videoUrimain = savedInstanceState.getParcelable("videoUrimain");
        }
        setting = Settings.getSettings(ActivityVideoGallery.this);
        // Must be set before the static convertDpToPx is used.
        activityContext = this;
        imagegrid = (GridView) findViewById(R.id.gridview12);
        currentPath = (TextView) findViewById(R.id.txt);
        btnBack = (Button) findViewById(R.id.btn);
        isBucketload = 1;
        btnCamera = (LinearLayout) findViewById(R.id.btnCamera);
        buttonEffect(btnCamera);


        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clips go to CE_VidSquareCam in the external storage root; the millisecond
                // timestamp in the file name keeps each recording separate.
                String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidSquareCam";
                dir = new File(folderPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                camVideoFile = dir.getAbsolutePath() + "/CE_VidSquareCam_" + System.currentTimeMillis() + ".mp4";
                File newVideoFile = new File(camVideoFile);
                try {
                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    videoUrimain = Uri.fromFile(newVideoFile);
                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(videoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(ActivityVideoGallery.this, "There is some issue with Camera.", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Purchased users see no ads. The banner stays hidden until onAdLoaded and is requested
        // only when online; the launcher's interstitial is shown only if it has already loaded.
        if (!setting.getPurchaseFlag()) {
            if (ActivityMainLauncher.interstitial != null) {
                if (ActivityMainLauncher.interstitial.isLoaded()) {
                    ActivityMainLauncher.interstitial.show();
                }
            }
            adView = (AdView) findViewById(R.id.ad);
            adView.setVisibility(View.GONE);
            if (AppFlags.isOnline(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
        // Same choice as onBackPressed, but the title is set to "Video" here and to "Gallery"
        // there.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ActivityVideoGallery.isBucketload == 1) {
                    finish();
                } else {
                    initVideo();
                    currentPath.setText("Video");
                }

            }
        });

        initVideo();
    }


    /**
     * Queries the folder id, folder name and path of every external video, newest first, and keeps
     * one entry per folder. Because rows arrive newest first, the entry kept for a folder comes
     * from its newest video.
     */
    private void initVideo() {
        System.gc();
        final String[] projection = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
        videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<CustomList_Bucket> videoBuckets = new ArrayList<CustomList_Bucket>();
        try {
            while (videoCursor != null && videoCursor.moveToNext()) {
                CustomList_Bucket bucket = new CustomList_Bucket(videoCursor.getInt(0), videoCursor.getString(1), videoCursor.getString(2), false);
                // contains relies on CustomList_Bucket's equals to decide which entries count as
                // duplicates.
                if (!videoBuckets.contains(bucket)) {
                    videoBuckets.add(bucket);
                }
            }
            imagegrid = (GridView) findViewById(R.id.gridview12);
            // With no rows the grid keeps its current adapter and only a toast is shown. A new
            // AdapterBucket also resets isBucketload to 1, sets two columns and changes the back
            // icon.
            if (videoCursor != null && videoCursor.getCount() > 0) {
                mBucketAdaptervideo = new AdapterBucket(ActivityVideoGallery.this, 0, videoBuckets, true);
                imagegrid.setAdapter(mBucketAdaptervideo);
            } else {
                Toast.makeText(ActivityVideoGallery.this, "No Media Files available.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            // The finally block closes the cursor even if building the adapter throws.
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (ActivityVideoGallery.isBucketload == 1) {
            super.onBackPressed();
        } else {
            initVideo();
            currentPath.setText("Gallery");
        }

    }

    /**
     * Depends on activityContext, so it throws a NullPointerException if no instance has run
     * onCreate.
     */
    public static int convertDpToPx(int input) {
        return (int) (input * activityContext.getResources().getDisplayMetrics().density + 0.5f);

    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this activity; its file is needed when the result comes back.
        outState.putParcelable("videoUrimain", videoUrimain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {

                // The path is the file chosen before the camera was launched, restored from the
                // bundle if needed.
                videoPath = videoUrimain.getPath().trim();

                try {

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    long timeInMillisec = Long.parseLong(time);
                    // Clips of 1500 ms or less are rejected, and the dialog offers a new
                    // recording. setResult carries no intent, so the caller reads the static
                    // videoUri. If the duration cannot be read, the failure toast is shown.
                    if (timeInMillisec > 1500) {
                        videoUri = videoPath;
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        alertDialogCamera();
                    }
                } catch (Exception e) {
                    Toast.makeText(ActivityVideoGallery.this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == RESULT_CANCELED) {

            } else {
                Toast.makeText(ActivityVideoGallery.this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The dialog cannot be dismissed by back or by touching outside. "Yes" launches the camera
     * again with a new timestamped file, and a launch failure is ignored silently, with no toast
     * as the camera button shows. "No" only closes the dialog.
     */
    public void alertDialogCamera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second. Try Again");
        // Setting Positive "Yes" Button
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidSquareCam";
                        dir = new File(folderPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        camVideoFile = dir.getAbsolutePath() + "/CE_VidSquareCam_" + System.currentTimeMillis() + ".mp4";
                        File newVideoFile = new File(camVideoFile);
                        try {
                            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            videoUrimain = Uri.fromFile(newVideoFile);
                            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                            startActivityForResult(videoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                        } catch (Exception e) {
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.info);
        // Showing Alert Message
        alertDialog.show();
    }


    /**
     * Tints the view's background while it is pressed and clears the tint on release. Returning
     * false leaves the event unconsumed, so the click listener still fires.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });

    }

    /**
     * The banner is paused and resumed with the activity's lifecycle.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void finish() {

        super.finish();

    }


    @Override
    protected void onDestroy() {

        // Any error while destroying the banner is ignored so that super.onDestroy always runs.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }

        super.onDestroy();

    }
}
