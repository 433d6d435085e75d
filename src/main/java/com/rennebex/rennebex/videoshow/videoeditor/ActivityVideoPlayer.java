/*
 * Plays the file at the "videofilename" path in a VideoView with standard playback controls,
 * starting as soon as the screen is created.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file named by the extra "videofilename".
 */
public class ActivityVideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = (VideoView) findViewById(R.id.surface_view);
        // The controller gives the user pause, seek and resume.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videofilename"));
        videoView.start();
    }
}
