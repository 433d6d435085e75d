/*
 * Collects the export settings for one video and passes them to the export service as intent
 * extras. Both trim bars take the clip's duration in milliseconds as their range, and a shared
 * listener keeps start at or below end and refreshes the time label. Mode buttons set rotation and
 * their highlight, colour swatches set colorBack, and the sound radio group picks original, mute
 * or custom music; custom opens ActivitySelectAudio and reads its "audioUri" result. startExport
 * resets the shared progress state, starts the service and the progress screen, then closes the
 * editor.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rennebex.rennebex.videoshow.videoeditor.audiogallery.ActivitySelectAudio;

import java.io.File;
import java.io.IOException;

/**
 * Editor for the video in the extra "videoUri": trim range, square mode, fit background colour and
 * sound. Done starts ServiceVideoProcessing with those settings and opens ActivityProgressShow.
 */
public class ActivityTrimmerNew extends Activity {

    private static final int SELECT_AUDIO_REQUEST_CODE = 1;
    String videoUri;
    /**
     * Path of the chosen music, null until a pick has come back with RESULT_OK; a later pick
     * replaces it.
     */
    String audioUri;
    // 0 fit on colorBack, 1 crop, 2 stretch
    int rotation = 0;
    /**
     * Fit background as "#RRGGBB" with alpha dropped, black until a swatch is tapped.
     */
    String colorBack = "#000000";
    SeekBar seekStart, seekEnd, musicPos;
    TextView time, musicName;
    RadioGroup radioGroup;
    Button btnSquareFit, btnCropSide, btnSquareStretch;
    View btnViewColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer_new);
        videoUri = getIntent().getStringExtra("videoUri");
        time = (TextView) findViewById(R.id.time);
        seekStart = (SeekBar) findViewById(R.id.left_pointer);
        seekEnd = (SeekBar) findViewById(R.id.right_pointer);
        int duration = getDuration(videoUri);
        seekStart.setMax(duration);
        seekEnd.setMax(duration);
        // The end bar starts at the far right, so with no change the whole clip is kept.
        seekEnd.setProgress(duration);
        showTrim();
        SeekBar.OnSeekBarChangeListener trimListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end: moving one past the other pushes the other along.
                if (seekBar == seekStart && progress > seekEnd.getProgress()) {
                    // This setProgress re-enters the listener for seekEnd, where the order already
                    // holds, so that call only refreshes the label; dragging start to 1500 ms past
                    // an end of 1200 ms moves the end to 1500 as well.
                    seekEnd.setProgress(progress);
                } else if (seekBar == seekEnd && progress < seekStart.getProgress()) {
                    seekStart.setProgress(progress);
                }
                showTrim();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekStart.setOnSeekBarChangeListener(trimListener);
        seekEnd.setOnSeekBarChangeListener(trimListener);

        btnSquareFit = (Button) findViewById(R.id.btnViewSquareFit);
        btnCropSide = (Button) findViewById(R.id.btnViewCropSide);
        btnSquareStretch = (Button) findViewById(R.id.btnViewSquareStretch);
        View.OnClickListener modeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than the fit and crop buttons counts as stretch.
                setRotation(v == btnSquareFit ? 0 : v == btnCropSide ? 1 : 2);
            }
        };
        btnSquareFit.setOnClickListener(modeListener);
        btnCropSide.setOnClickListener(modeListener);
        btnSquareStretch.setOnClickListener(modeListener);
        // Called once up front so fit is both the starting mode and the highlighted button.
        setRotation(0);

        btnViewColor = findViewById(R.id.btnViewColor);
        View.OnClickListener colorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each swatch needs a plain colour background, because its colour is read back
                // from the drawable.
                int color = ((ColorDrawable) v.getBackground()).getColor();
                // Masks off alpha and prints six hex digits: 0xFFE53935 becomes "#E53935".
                colorBack = String.format("#%06X", 0xFFFFFF & color);
                btnViewColor.setBackgroundColor(color);
            }
        };
        for (int id : new int[]{R.id.ci0, R.id.ci1, R.id.ci2, R.id.ci3}) {
            findViewById(id).setOnClickListener(colorListener);
        }

        musicName = (TextView) findViewById(R.id.musicName);
        musicPos = (SeekBar) findViewById(R.id.musicPos);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        findViewById(R.id.radio_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ActivityTrimmerNew.this, ActivitySelectAudio.class), SELECT_AUDIO_REQUEST_CODE);
            }
        });

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExport();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SELECT_AUDIO_REQUEST_CODE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            audioUri = data.getStringExtra("audioUri");
            musicName.setText(new File(audioUri).getName());
            // The position bar spans the track's length in milliseconds and goes back to 0 for
            // each new track.
            musicPos.setMax(getDuration(audioUri));
            musicPos.setProgress(0);
        } else if (audioUri == null) {
            radioGroup.check(R.id.radio_original);
        }
    }

    private void setRotation(int rotation) {
        this.rotation = rotation;
        btnSquareFit.setBackgroundResource(rotation == 0 ? R.drawable.square_filcolor_green : R.drawable.square_filcolor);
        btnCropSide.setBackgroundResource(rotation == 1 ? R.drawable.square_crop_green : R.drawable.square_crop);
        btnSquareStretch.setBackgroundResource(rotation == 2 ? R.drawable.square_stretch_green : R.drawable.square_stretch);
    }

    private void showTrim() {
        // Millisecond progress shown as seconds with one decimal; 500 and 1700 give "0.5 s - 1.7
        // s".
        time.setText(String.format("%.1f s - %.1f s", seekStart.getProgress() / 1000f, seekEnd.getProgress() / 1000f));
    }

    /**
     * Duration in milliseconds, read from the file's metadata.
     */
    private int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
        }
        return Integer.parseInt(duration);
    }

    private void startExport() {
        Intent intent = new Intent(this, ServiceVideoProcessing.class);
        intent.putExtra("videoUri", videoUri);
        // Trim bounds are sent as long milliseconds.
        intent.putExtra("min", (long) seekStart.getProgress());
        intent.putExtra("max", (long) seekEnd.getProgress());
        intent.putExtra("rotation", rotation);
        intent.putExtra("colorBack", colorBack);
        int sound = radioGroup.getCheckedRadioButtonId();
        // True only for the original button, so mute and custom both send false; the audio extras
        // below are added only for custom, so mute sends neither.
        intent.putExtra("isOrignalSound", sound == R.id.radio_original);
        if (sound == R.id.radio_custom) {
            intent.putExtra("audioUri", audioUri);
            // Offset into the track in milliseconds, on the scale set from its duration.
            intent.putExtra("musicPosition", musicPos.getProgress());
        }
        // Raised before the service starts, so the progress screen never takes the export for
        // ended before it began; the progress of an earlier export is not shown for this one.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.progressVal = 0;
        startService(intent);
        startActivity(new Intent(this, ActivityProgressShow.class));
        // The editor closes, so going back from the progress screen does not return to it.
        finish();
    }
}
