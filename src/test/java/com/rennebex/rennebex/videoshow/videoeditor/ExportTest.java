package com.rennebex.rennebex.videoshow.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Before
    public void setUp() {
        TestMedia.assumeFfmpeg();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private ActivityTrimmerNew editor(File video) {
        Intent intent = new Intent().putExtra("videoUri", video.getPath());
        return Robolectric.buildActivity(ActivityTrimmerNew.class, intent).setup().get();
    }

    private File export(ActivityTrimmerNew editor) throws Exception {
        editor.findViewById(R.id.btnDone).performClick();
        Intent started = shadowOf(editor).getNextStartedService();
        ServiceController<ServiceVideoProcessing> service = Robolectric.buildService(ServiceVideoProcessing.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 60000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return new File(AppFlags.strname);
    }

    @Test
    public void exportsTrimmedSquareVideo() throws Exception {
        File clip = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 3000, true);
        ActivityTrimmerNew editor = editor(clip);
        ((SeekBar) editor.findViewById(R.id.left_pointer)).setProgress(1000);
        ((SeekBar) editor.findViewById(R.id.right_pointer)).setProgress(2500);
        File out = export(editor);
        System.out.println("OUT " + out + " " + out.length());
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out);
        grabber.start();
        System.out.println("len " + grabber.getLengthInTime() + " " + grabber.getImageWidth() + "x" + grabber.getImageHeight() + " ch " + grabber.getAudioChannels());
        Frame f = TestMedia.firstImage(grabber);
        System.out.printf("%06x %06x %06x%n", TestMedia.pixel(f, 270, 40), TestMedia.pixel(f, 20, 270), TestMedia.pixel(f, 520, 270));
        grabber.stop();
    }
}
