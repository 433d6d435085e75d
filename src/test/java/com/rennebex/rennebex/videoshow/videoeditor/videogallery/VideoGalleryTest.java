/*
 * Checks the video picker's two levels: first folders, ordered by their newest video, then the
 * videos inside one folder. It covers going back, picking a video, the size limit and the
 * empty-media toast. The camera tests need FFmpeg to write real clips. They check that a clip of 1
 * s is refused with an offer to try again, that a clip of 2 s is returned, and that a result still
 * arrives after the activity is recreated. The picked path is read from the static videoUri.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.rennebex.rennebex.videoshow.videoeditor.R;
import com.rennebex.rennebex.videoshow.videoeditor.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

    @Before
    public void setUp() {
        // Every test starts with an empty in-memory media database.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private ActivityVideoGallery open() {
        return Robolectric.buildActivity(ActivityVideoGallery.class).setup().get();
    }

    private static String nameOf(AdapterBucket buckets, int position, ActivityVideoGallery gallery) {
        // Inflates a fresh bucket row and reads the folder name it shows.
        return ((TextView) buckets.getView(position, null, gallery.imagegrid).findViewById(R.id.nameTextViewFromMediaChooserBucketRowView)).getText().toString();
    }

    @Test
    public void listsFoldersOpensOneGoesBackAndPicks() throws Exception {
        TestMedia.media("DCIM/Camera/old.mp4", 1536, 1000000L);
        File picked = TestMedia.media("DCIM/Camera/new.mp4", 500, 3000000L);
        // Camera holds the newest video (dated 3000000), so Camera comes before Movies (2000000)
        // even though Movies sorts later alphabetically.
        TestMedia.media("Movies/film.mp4", 2048, 2000000L);
        ActivityVideoGallery gallery = open();

        // each folder once, the one with the newest video first
        AdapterBucket buckets = (AdapterBucket) gallery.imagegrid.getAdapter();
        assertEquals(2, buckets.getCount());
        assertEquals("Camera", nameOf(buckets, 0, gallery));
        assertEquals("Movies", nameOf(buckets, 1, gallery));

        // Opening a folder swaps the adapter on the same grid, so the grid is read again for the
        // new adapter.
        buckets.getView(0, null, gallery.imagegrid).performClick();
        AdapterVideoItem videos = (AdapterVideoItem) gallery.imagegrid.getAdapter();
        assertEquals("Camera", gallery.currentPath.getText().toString());
        assertEquals(2, videos.getCount());
        // Inside a folder, the newest video is expected first.
        assertEquals(picked.getPath(), videos.getItem(0).url);
        android.view.View row = videos.getView(1, null, gallery.imagegrid);
        assertEquals("old.mp4", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("1.50 KB", ((TextView) row.findViewById(R.id.txtSize)).getText().toString());

        // Back from a folder returns to the bucket list without closing the picker.
        gallery.btnBack.performClick();
        assertTrue(gallery.imagegrid.getAdapter() instanceof AdapterBucket);
        assertFalse(gallery.isFinishing());

        ((AdapterBucket) gallery.imagegrid.getAdapter()).getView(0, null, gallery.imagegrid).performClick();
        videos = (AdapterVideoItem) gallery.imagegrid.getAdapter();
        videos.getView(0, null, gallery.imagegrid).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        assertEquals(picked.getPath(), ActivityVideoGallery.videoUri);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void refusesVideoOver1Point5GB() throws Exception {
        // videoUri is static and an earlier test may have set it, so it is cleared before
        // asserting it stays null.
        ActivityVideoGallery.videoUri = null;
        // 1.5 GiB is 1610612736 bytes; this file is 1048576 bytes (1 MiB) above that.
        TestMedia.media("DCIM/big.mp4", 1611661312L, 1000L);
        ActivityVideoGallery gallery = open();
        ((AdapterBucket) gallery.imagegrid.getAdapter()).getView(0, null, gallery.imagegrid).performClick();
        AdapterVideoItem videos = (AdapterVideoItem) gallery.imagegrid.getAdapter();
        videos.getView(0, null, gallery.imagegrid).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        assertEquals("Video Size is too Large. Please select another Video.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ActivityVideoGallery.videoUri);
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void noMediaGivesToast() {
        open();
        // With no videos at all, the only feedback is this toast.
        assertEquals("No Media Files available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraClipOver1500MsIsReturnedAndShorterOneOffersAnotherTry() throws Exception {
        // Without the FFmpeg natives the test is skipped, not failed.
        TestMedia.assumeFfmpeg();
        ActivityVideoGallery gallery = open();
        gallery.btnCamera.performClick();
        Intent capture = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
        String path = gallery.camVideoFile;
        // The capture intent names an output file, and its path is exposed so the test can write
        // the clip the camera would.
        assertTrue(path.matches(".*/CE_VidSquareCam/CE_VidSquareCam_\\d+\\.mp4"));

        // the camera app writes a short clip
        TestMedia.clip(new File(path), 1000, false);
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(info).getTitle().toString());
        assertFalse(gallery.isFinishing());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the Info dialog posts a new capture, and idling the looper lets it start.
        shadowOf(Looper.getMainLooper()).idle();
        capture = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

        // The retry may use a fresh file name, so the path is read again.
        path = gallery.camVideoFile;
        // A clip of 2000 ms is accepted, returned as the picked path, and closes the picker.
        TestMedia.clip(new File(path), 2000, false);
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(path, ActivityVideoGallery.videoUri);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cameraResultReachesTheGalleryRecreatedMeanwhile() throws Exception {
        TestMedia.assumeFfmpeg();
        ActivityController<ActivityVideoGallery> controller = Robolectric.buildActivity(ActivityVideoGallery.class).setup();
        controller.get().btnCamera.performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        String path = controller.get().camVideoFile;
        // The activity is destroyed and rebuilt between starting the camera and getting its
        // result. The result must still resolve to the path captured by the old instance.
        controller.recreate();
        TestMedia.clip(new File(path), 2000, false);
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(path, ActivityVideoGallery.videoUri);
        assertTrue(controller.get().isFinishing());
    }
}
