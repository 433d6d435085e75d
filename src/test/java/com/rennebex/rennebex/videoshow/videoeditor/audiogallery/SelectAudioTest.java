/*
 * Checks that the audio picker lists only audio files from MediaStore, showing the name, the
 * folder-derived album and a formatted size. It also checks that tapping a row hands back that
 * file's path and closes the picker.
 */
package com.rennebex.rennebex.videoshow.videoeditor.audiogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.rennebex.rennebex.videoshow.videoeditor.R;
import com.rennebex.rennebex.videoshow.videoeditor.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioTest {

    /** The row's name, album and size; binding a row renumbers its views, so they come from its holder. */
    private static String texts(View row) {
        ViewHolder2 holder = (ViewHolder2) row.getTag();
        return holder.textView.getText() + " | " + holder.texttype.getText() + " | " + holder.textsize.getText();
    }

    @Test
    public void listsTracksWithNameAlbumAndSizeAndHandsBackTheTappedOne() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // 2097152 bytes is exactly 2 x 1024 x 1024, which the row shows as "2.00 MB".
        TestMedia.media("Music/Road/beat.mp3", 2097152, 1000L);
        // 3000 / 1024 = 2.93, so this row expects "2.93 KB". The folder names Road and Sea become
        // the album column.
        File tapped = TestMedia.media("Music/Sea/waves.m4a", 3000, 2000L);
        // This video file is filtered out of the picker, which is why the list expects only two
        // rows.
        TestMedia.media("DCIM/clip.mp4", 3000, 3000L);
        ActivitySelectAudio select = Robolectric.buildActivity(ActivitySelectAudio.class).setup().get();

        ListView list = (ListView) select.findViewById(R.id.galleryListview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("beat.mp3 | Road | 2.00 MB", texts(list.getAdapter().getView(0, null, list)));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("waves.m4a | Sea | 2.93 KB", texts(second));

        // The result carries the plain file path under "audioUri", not a content URI.
        list.performItemClick(second, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(tapped.getPath(), shadowOf(select).getResultIntent().getStringExtra("audioUri"));
        assertTrue(select.isFinishing());
    }
}
