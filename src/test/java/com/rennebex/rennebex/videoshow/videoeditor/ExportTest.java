/*
 * Runs the editor, export service, progress screen and My Creations together under Robolectric
 * against real encoded media, and checks the exported files with a JavaCV frame grabber. Each test
 * builds an editor on a generated clip and clicks through its controls, then drives the service by
 * hand. done turns the intent the editor started into a started service, and finish runs its
 * queued work and reads the output path from AppFlags.strname. A test provider serves MediaStore
 * under the "media" authority, so MediaStore queries resolve inside the test.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rennebex.rennebex.videoshow.videoeditor.audiogallery.ActivitySelectAudio;
import com.rennebex.rennebex.videoshow.videoeditor.mycreations.ActivityMyCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    File clip;

    @Before
    public void setUp() throws Exception {
        TestMedia.assumeFfmpeg();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A 2000 ms clip on external storage, made again before each test because one test deletes
        // it.
        clip = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 2000, true);
    }

    private static ActivityTrimmerNew editor(File video) {
        return Robolectric.buildActivity(ActivityTrimmerNew.class, new Intent().putExtra("videoUri", video.getPath())).setup().get();
    }

    /** Done, then Android's part: the service started from the editor's intent. */
    private static ServiceController<ServiceVideoProcessing> done(ActivityTrimmerNew editor) {
        editor.findViewById(R.id.btnDone).performClick();
        // Robolectric records startService calls instead of running them, so the intent is taken
        // from the shadow and delivered with startCommand(flags 0, startId 1).
        Intent started = shadowOf(editor).getNextStartedService();
        return Robolectric.buildService(ServiceVideoProcessing.class, started).create().startCommand(0, 1);
    }

    /** Waits until the service's worker has handled the intent, and returns the export. */
    private static File finish(ServiceController<ServiceVideoProcessing> service) {
        // Reads the service's private mServiceLooper by reflection and idles it, returning once
        // the queued work has run.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        return new File(AppFlags.strname);
    }

    private static File export(ActivityTrimmerNew editor) {
        return finish(done(editor));
    }

    /** The export, or a failure when it has not ended within a minute. */
    private static File exportEnding(ActivityTrimmerNew editor) throws Exception {
        ServiceController<ServiceVideoProcessing> service = done(editor);
        // Runs on a daemon thread so a hang surfaces as a TimeoutException from get after one
        // minute and cannot keep the test JVM alive.
        FutureTask<File> export = new FutureTask<>(() -> finish(service));
        Thread worker = new Thread(export);
        worker.setDaemon(true);
        worker.start();
        return export.get(1, TimeUnit.MINUTES);
    }

    private static FFmpegFrameGrabber open(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        return grabber;
    }

    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Checks the blue, green and red bytes separately with a tolerance of 40 each;
            // expecting 0xE53935 accepts 0xE0403A, whose bytes differ by 5, 7 and 3.
            assertEquals(String.format("%06X", actual), expected >> shift & 0xFF, actual >> shift & 0xFF, 40);
        }
    }

    @Test
    public void exportsTrimmedSquareVideoThatAppearsInMyCreations() throws Exception {
        ActivityTrimmerNew editor = editor(clip);
        // The bars' range is the clip length in milliseconds, allowed within 50 of 2000.
        assertEquals(2000, ((SeekBar) editor.findViewById(R.id.right_pointer)).getMax(), 50);
        ((SeekBar) editor.findViewById(R.id.left_pointer)).setProgress(500);
        ((SeekBar) editor.findViewById(R.id.right_pointer)).setProgress(1700);
        File out = export(editor);

        assertTrue(out.getPath().matches(".*/CE_SquareVideoMaker/CE_Video_\\d+\\.mp4"));
        FFmpegFrameGrabber grabber = open(out);
        assertEquals(540, grabber.getImageWidth());
        assertEquals(540, grabber.getImageHeight());
        // getLengthInTime is in microseconds: trimming 500 to 1700 ms should leave 1.2 s, give or
        // take 0.15 s.
        assertEquals(1200000, grabber.getLengthInTime(), 150000);
        grabber.release();

        ActivityMyCreations creations = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
        // A fresh My Creations screen lists exactly the one export, by its path.
        assertEquals(1, creations.videoAdapter.getCount());
        assertEquals(out.getPath(), creations.videoAdapter.getItem(0).url);
    }

    @Test
    public void fitPadsOnTheChosenColourCropFillsFromTheCentreStretchFillsWhole() throws Exception {
        ActivityTrimmerNew editor = editor(clip);
        // Swatch ci2 is expected to give the pad colour 0xE53935 below.
        editor.findViewById(R.id.ci2).performClick();
        Frame fit = TestMedia.firstImage(open(export(editor)));
        // Fit into a square frame: rows 60 and 480 in the middle column are padding, while the
        // frame's middle and its left edge at row 270 show the clip's green and red.
        assertColour(0xE53935, TestMedia.pixel(fit, 270, 60));
        assertColour(0xE53935, TestMedia.pixel(fit, 270, 480));
        assertColour(0x00FF00, TestMedia.pixel(fit, 270, 270));
        assertColour(0xFF0000, TestMedia.pixel(fit, 20, 270));

        editor = editor(clip);
        editor.findViewById(R.id.btnViewCropSide).performClick();
        Frame crop = TestMedia.firstImage(open(export(editor)));
        // Crop keeps the clip's centre, so opposite corners both show green.
        assertColour(0x00FF00, TestMedia.pixel(crop, 20, 20));
        assertColour(0x00FF00, TestMedia.pixel(crop, 520, 520));

        editor = editor(clip);
        editor.findViewById(R.id.btnViewSquareStretch).performClick();
        Frame stretch = TestMedia.firstImage(open(export(editor)));
        // Stretch fills the square with the whole clip, so red, green and blue samples each land
        // in the frame.
        assertColour(0xFF0000, TestMedia.pixel(stretch, 20, 20));
        assertColour(0x00FF00, TestMedia.pixel(stretch, 270, 520));
        assertColour(0x0000FF, TestMedia.pixel(stretch, 520, 520));
    }

    @Test
    public void originalKeepsTheSoundMusicLoopsFromItsStartAndMuteHasNone() throws Exception {
        short[] original = TestMedia.sound(export(editor(clip)));
        // Original sound keeps the clip's audio loud from 100 to 1900 ms.
        assertTrue(TestMedia.loud(original, 100, 1900));

        ActivityTrimmerNew editor = editor(clip);
        editor.findViewById(R.id.radio_custom).performClick();
        Intent select = shadowOf(editor).getNextStartedActivity();
        // Choosing custom opens the audio picker; its result is faked below instead of running the
        // picker.
        assertEquals(ActivitySelectAudio.class.getName(), select.getComponent().getClassName());
        // 800 ms of music whose first 400 are silent, played from 400 ms: only the tone, looped
        File music = TestMedia.music(new File(Environment.getExternalStorageDirectory(), "Music/beat.m4a"), 800, 400);
        shadowOf(editor).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("audioUri", music.getPath()));
        assertEquals("beat.m4a", ((TextView) editor.findViewById(R.id.musicName)).getText().toString());
        ((SeekBar) editor.findViewById(R.id.musicPos)).setProgress(400);
        short[] looped = TestMedia.sound(export(editor));
        // Sample count converted to milliseconds; the export keeps the clip's length of about 2 s,
        // not the 800 ms track's.
        assertEquals(2000, looped.length * 1000 / TestMedia.SAMPLE_RATE, 200);
        // Every 100 ms window from 100 to 1800 ms must be loud, so no pass through the track may
        // include its silent first 400 ms.
        for (int millis = 100; millis < 1800; millis += 100) {
            assertTrue("heard at " + millis, TestMedia.loud(looped, millis, millis + 100));
        }

        editor = editor(clip);
        editor.findViewById(R.id.radio_mute).performClick();
        FFmpegFrameGrabber muted = open(export(editor));
        // Mute leaves no audio stream at all.
        assertFalse(muted.hasAudio());
        muted.release();
    }

    @Test
    public void exportEndsWhenTheMusicStartsAtItsEndOrTheVideoIsGone() throws Exception {
        ActivityTrimmerNew editor = editor(clip);
        editor.findViewById(R.id.radio_custom).performClick();
        File music = TestMedia.music(new File(Environment.getExternalStorageDirectory(), "Music/beat.m4a"), 800, 0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("audioUri", music.getPath()));
        SeekBar position = (SeekBar) editor.findViewById(R.id.musicPos);
        // Starts the music at its very end, leaving nothing to play; the export must still finish
        // within a minute with a normal 540-wide video.
        position.setProgress(position.getMax());
        FFmpegFrameGrabber video = open(exportEnding(editor));
        assertEquals(540, video.getImageWidth());
        video.release();

        editor = editor(clip);
        // The clip is deleted after the editor has read its duration, so only the service meets
        // the missing file.
        clip.delete();
        assertFalse(exportEnding(editor).exists());
        // A failed export must still lower the flag, or the progress screen would keep polling and
        // never leave.
        assertFalse(AppFlags.isVideoConversionProgress);
    }

    @Test
    public void progressShowsPercentAndPhaseAndOpensMyCreationsAtTheEnd() throws Exception {
        ActivityTrimmerNew editor = editor(clip);
        ServiceController<ServiceVideoProcessing> service = done(editor);
        Intent progress = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityProgressShow.class.getName(), progress.getComponent().getClassName());
        ActivityProgressShow show = Robolectric.buildActivity(ActivityProgressShow.class, progress).setup().get();
        finish(service);
        // A second of main-looper time covers at least one 500 ms poll, which sees the lowered
        // flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ActivityMyCreations.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        assertTrue(show.isFinishing());
    }

    @Test
    public void progressWaitsForTheExportToBeginAndShowsPercentAndPhase() throws Exception {
        ActivityTrimmerNew editor = editor(clip);
        editor.findViewById(R.id.btnDone).performClick();
        // the service has not run yet
        ActivityProgressShow show = Robolectric.buildActivity(ActivityProgressShow.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // The flag stays raised from Done, so the screen keeps polling and shows whatever
        // percentage and phase are set here.
        AppFlags.progressVal = 40;
        AppFlags.vidProcess = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(show.isFinishing());
        assertEquals("40%", ((TextView) show.findViewById(R.id.trimProgressShow)).getText().toString());
        assertEquals("Exporting audio...", ((TextView) show.findViewById(R.id.progresstitle)).getText().toString());
        // Lowers the flag Done raised, since no service runs in this test to do it.
        AppFlags.isVideoConversionProgress = false;
    }

    @Test
    public void cancelLeavesNoFileAndNoRow() throws Exception {
        // An 8000 ms clip gives the export time to be cancelled partway.
        clip = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "DCIM/long.mp4"), 8000, true);
        ActivityTrimmerNew editor = editor(clip);
        ServiceController<ServiceVideoProcessing> service = done(editor);
        ActivityProgressShow show = Robolectric.buildActivity(ActivityProgressShow.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // Busy-waits on the shared percentage until the export is at least 10% through, so the
        // cancel lands mid-export.
        while (AppFlags.progressVal < 10) {
            Thread.sleep(20);
        }
        show.findViewById(R.id.btnCancel).performClick();
        assertTrue(show.isFinishing());
        // Waits for the worker to wind down before checking that no output file remains and no
        // MediaStore row carries the output folder name.
        File out = finish(service);
        assertFalse(out.exists());
        Cursor rows = show.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data like ?", new String[]{"%CE_SquareVideoMaker%"}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
