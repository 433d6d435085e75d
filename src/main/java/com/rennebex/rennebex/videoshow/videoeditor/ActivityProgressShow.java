/*
 * Polls the export state in AppFlags every half second while the screen is visible, showing the
 * percentage and phase. It hands over to My Creations once the export flag drops. Polling starts
 * in onResume and is removed in onPause, so it only runs in the foreground. Cancel raises the
 * delete flag, calls ServiceVideoProcessing.serviceClose and closes the screen without opening My
 * Creations.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennebex.rennebex.videoshow.videoeditor.mycreations.ActivityMyCreations;

/**
 * Follows the running export through AppFlags and can cancel it. When the export has ended it
 * opens My Creations.
 */
public class ActivityProgressShow extends Activity {

    ProgressBar progressBar;
    TextView progressTitle;
    TextView progressText;
    Handler handler = new Handler();
    Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // The editor raises isVideoConversionProgress before it starts the export, so a
            // lowered flag means the export has ended.
            if (!AppFlags.isVideoConversionProgress) {
                startActivity(new Intent(ActivityProgressShow.this, ActivityMyCreations.class));
                finish();
                return;
            }
            progressBar.setProgress(AppFlags.progressVal);
            progressText.setText(AppFlags.progressVal + "%");
            // Phase 0 reads as video; any other value reads as audio.
            progressTitle.setText(AppFlags.vidProcess == 0 ? "Exporting video..." : "Exporting audio...");
            // Reposts itself, so polling goes on until the flag drops or onPause removes it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressTitle = (TextView) findViewById(R.id.progresstitle);
        progressText = (TextView) findViewById(R.id.trimProgressShow);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete flag is raised before serviceClose is called, and the screen finishes
                // at once instead of waiting for the flag check that would open My Creations.
                AppFlags.isVideoDeleteConversionProgress = true;
                ServiceVideoProcessing.serviceClose();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(updateProgress);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(updateProgress);
        super.onPause();
    }
}
