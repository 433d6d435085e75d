/*
 * Exercises the screen listing exported videos from the CE_SquareVideoMaker folder, both as a grid
 * and as a list. Every test starts a fresh media provider and fills it through TestMedia.media,
 * which scans each file in. Deletion runs a background refresh, so awaitRows pumps the main looper
 * until the activity's static row count reaches the expected value. Other tests check the empty
 * state, the remembered grid or list choice, playing, sharing through a content URI, and closing.
 */
package com.rennebex.rennebex.videoshow.videoeditor.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.rennebex.rennebex.videoshow.videoeditor.ActivityVideoPlayer;
import com.rennebex.rennebex.videoshow.videoeditor.R;
import com.rennebex.rennebex.videoshow.videoeditor.Settings;
import com.rennebex.rennebex.videoshow.videoeditor.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MyCreationsTest {

    /**
     * Set by twoCreations so tests can check later whether these exact files still exist on disk.
     */
    File older, newer;

    @Before
    public void setUp() throws Exception {
        // Each test gets an empty in-memory database under the "media" authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The third export is 0 bytes and the last file lies outside the export folder. The tests
     * expect neither of them to be listed. The newer export has the later date, so it is expected
     * as row 0.
     */
    private void twoCreations() throws Exception {
        older = TestMedia.media("CE_SquareVideoMaker/CE_Video_1.mp4", 1024, 1000000L);
        newer = TestMedia.media("CE_SquareVideoMaker/CE_Video_2.mp4", 1536, 2000000L);
        TestMedia.media("CE_SquareVideoMaker/CE_Video_3.mp4", 0, 3000000L);
        TestMedia.media("DCIM/other.mp4", 2048, 4000000L);
    }

    private ActivityMyCreations open() {
        return Robolectric.buildActivity(ActivityMyCreations.class).setup().get();
    }

    private static View row(ActivityMyCreations creations, int position) {
        // Binds a fresh row each time rather than reusing an earlier one, so the row reflects the
        // adapter's current data.
        return creations.videolist.getAdapter().getView(position, null, creations.videolist);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the background refresh has set the list to count rows. */
    private static void awaitRows(ActivityMyCreations creations, int count) throws InterruptedException {
        // Polls at most 200 times with 10 ms sleeps, about two seconds in all. Idling the looper
        // runs the refresh's posted UI work. The count is static, so it is read from the class
        // rather than the instance.
        for (int i = 0; i < 200 && ActivityMyCreations.count != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, ActivityMyCreations.count);
    }

    @Test
    public void noVideosShowsEmptyViewAndViewButtonFlipsAndRemembersGridAndList() throws Exception {
        ActivityMyCreations creations = open();
        assertEquals(View.VISIBLE, creations.findViewById(R.id.emptyView).getVisibility());
        // With no videos, the empty view replaces the list.
        assertEquals(View.GONE, creations.findViewById(R.id.simpleListview).getVisibility());

        creations.findViewById(R.id.btnView).performClick();
        // Each click flips the stored view type between values. The third click leaves it on the
        // setting that the reopened screen must show as a list.
        assertEquals(1, Settings.getSettings(creations).getViewType());
        creations.findViewById(R.id.btnView).performClick();
        assertEquals(2, Settings.getSettings(creations).getViewType());
        creations.findViewById(R.id.btnView).performClick();

        twoCreations();
        // A new activity reads the saved setting, which shows the choice outlives the screen.
        creations = open();
        assertTrue(creations.videolist.getAdapter() instanceof AdapterListView_MyCreations);
        assertEquals(View.GONE, creations.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void listsOnlyExportedVideosNewestFirstInGridAndList() throws Exception {
        twoCreations();
        ActivityMyCreations creations = open();
        ListAdapter grid = creations.videolist.getAdapter();
        assertTrue(grid instanceof AdapterGridView_MyCreations);
        assertEquals(2, grid.getCount());
        assertEquals("CE_Video_2.mp4", text(row(creations, 0), R.id.videoName));
        // 1536 / 1024 = 1.5, which the grid shows as "1.50 KB".
        assertEquals("1.50 KB", text(row(creations, 0), R.id.videoSize));
        assertEquals("CE_Video_1.mp4", text(row(creations, 1), R.id.videoName));

        creations.findViewById(R.id.btnView).performClick();
        assertTrue(creations.videolist.getAdapter() instanceof AdapterListView_MyCreations);
        assertEquals(2, creations.videolist.getAdapter().getCount());
        assertEquals("CE_Video_2.mp4", text(row(creations, 0), R.id.videoName));
        // The list shows 1024 bytes as "1 KB", so grid and list format sizes differ.
        assertEquals("1 KB", text(row(creations, 1), R.id.videoSize));

        creations.findViewById(R.id.btnFinish).performClick();
        assertTrue(creations.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesRowAndFileAndRefreshes() throws Exception {
        twoCreations();
        ActivityMyCreations creations = open();
        // The background refresh must settle first; otherwise it could still change the row count
        // while the deletes below are being checked.
        awaitRows(creations, 2);

        row(creations, 0).findViewById(R.id.delete_img).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this video?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs any work posted by the dialog, so a delete wrongly triggered by "No" would show up
        // before the file check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newer.exists());

        row(creations, 0).findViewById(R.id.delete_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the file and its row, then the refresh drops the count to one,
        // leaving the older export as row 0.
        awaitRows(creations, 1);
        assertFalse(newer.exists());
        assertEquals("CE_Video_1.mp4", text(row(creations, 0), R.id.videoName));

        row(creations, 0).findViewById(R.id.delete_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRows(creations, 0);
        assertFalse(older.exists());
        assertEquals(View.VISIBLE, creations.findViewById(R.id.emptyView).getVisibility());
        // The last delete brings back the empty state and hides the list again.
        assertEquals(View.GONE, creations.videolist.getVisibility());
    }

    @Test
    public void playOpensViewerFromGridAndPlayerFromList() throws Exception {
        twoCreations();
        ActivityMyCreations creations = open();
        row(creations, 0).findViewById(R.id.play_img).performClick();
        // The grid hands the file to any viewer through a file URI with a wildcard video type.
        Intent view = shadowOf(creations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("video/*", view.getType());

        creations.findViewById(R.id.btnView).performClick();
        // In list mode the same button opens the in-app player instead, passing the path as
        // "videofilename".
        row(creations, 0).findViewById(R.id.play_img).performClick();
        Intent play = shadowOf(creations).getNextStartedActivity();
        assertEquals(ActivityVideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(newer.getPath(), play.getStringExtra("videofilename"));

        // The player is built from that exact intent, so the extra must reach the VideoView and
        // start playback.
        ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        assertEquals(newer.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }

    @Test
    public void shareSendsContentUriThroughChooser() throws Exception {
        twoCreations();
        ActivityMyCreations creations = open();
        // Row 1 is the older export, because rows run newest first.
        row(creations, 1).findViewById(R.id.share_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(creations).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The expected share URI is rebuilt from the provider's row id for the file's path.
        Cursor row = creations.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, "_data=?", new String[]{older.getPath()}, null);
        row.moveToFirst();
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        row.close();

        // a listed video whose MediaStore row is gone is not shared, and the app stays up
        creations.findViewById(R.id.btnView).performClick();
        older.delete();
        // Scanning a file that no longer exists deletes its MediaStore row. The stale list row
        // then has no content URI to share, and nothing may be started.
        TestMedia.scan(older);
        row(creations, 1).findViewById(R.id.share_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(creations).getNextStartedActivity());
    }
}
