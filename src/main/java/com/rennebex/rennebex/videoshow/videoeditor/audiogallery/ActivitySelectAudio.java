/*
 * Queries MediaStore for external audio ordered by display name and fills parallel name, album and
 * size arrays from it for the list. The cursor stays open while the screen lives. A tap moves the
 * cursor to the tapped position and returns that row's file path as the "audioUri" extra with
 * RESULT_OK. The cursor is closed in onDestroy.
 */
package com.rennebex.rennebex.videoshow.videoeditor.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennebex.rennebex.videoshow.videoeditor.AppFlags;
import com.rennebex.rennebex.videoshow.videoeditor.R;

/**
 * Lists the device's audio tracks; the tapped one goes back to the caller as the extra "audioUri".
 */
public class ActivitySelectAudio extends Activity {

    Cursor audioCursor;
    String[] name;
    String[] album;
    String[] size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio);
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE};
        audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.DISPLAY_NAME);
        // The arrays are indexed by cursor position, so row i fills slot i.
        name = new String[audioCursor.getCount()];
        album = new String[audioCursor.getCount()];
        size = new String[audioCursor.getCount()];
        AppFlags appFlags = new AppFlags();
        while (audioCursor.moveToNext()) {
            int i = audioCursor.getPosition();
            // Column indexes follow the projection order: 0 path, 1 display name, 2 album, 3 size
            // in bytes.
            name[i] = audioCursor.getString(1);
            album[i] = audioCursor.getString(2);
            // Byte counts become display text; 1572864 gives "1.50 MB".
            size[i] = appFlags.setBytes(audioCursor.getLong(3));
        }

        ListView audioList = (ListView) findViewById(R.id.galleryListview);
        audioList.setAdapter(new AudioListAdapter(this));
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used as the cursor position.
                audioCursor.moveToPosition(position);
                Intent data = new Intent();
                data.putExtra("audioUri", audioCursor.getString(0));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        audioCursor.close();
        super.onDestroy();
    }
}
