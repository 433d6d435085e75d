// Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the video
// and audio tables of MediaStore on SQLite, queried with the caller's projection, selection,
// arguments and sort order. Deleting a row deletes its file, as a device does, and the call
// "scan_file" (MediaStore's scan of one file) adds or updates the row of a file that exists (size,
// date, folder as bucket) and removes the row of one that doesn't.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
            + " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, album TEXT)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        db.execSQL("CREATE TABLE audio " + COLUMNS);
        return true;
    }

    /** content://media/external/video/media is the table video, .../audio/media the table audio. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor files = db.query(table(uri), new String[]{"_data"}, selection, selectionArgs, null, null, null);
        while (files.moveToNext()) {
            new File(files.getString(0)).delete();
        }
        files.close();
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * "scan_file" of the path arg; the row's content URI, or null, comes back as EXTRA_STREAM. A
     * file that is neither video nor audio gets no row.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        String type = arg.matches("(?i).*\\.(mp3|m4a|aac|wav|ogg|flac)") ? "audio"
                : arg.matches("(?i).*\\.(mp4|3gp|mkv|webm|mov|avi)") ? "video" : null;
        if (type == null) {
            return out;
        }
        Uri table = Uri.parse("content://media/external/" + type + "/media");
        String[] args = {arg};
        File file = new File(arg);
        Uri uri = null;
        if (file.exists()) {
            File folder = file.getParentFile();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, arg);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.SIZE, file.length());
            values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Video.Media.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder.getName());
            values.put(MediaStore.Audio.Media.ALBUM, folder.getName());
            Cursor row = query(table, new String[]{MediaStore.Video.Media._ID}, "_data=?", args, null);
            if (row.moveToFirst()) {
                update(table, values, "_data=?", args);
                uri = ContentUris.withAppendedId(table, row.getLong(0));
            } else {
                uri = insert(table, values);
            }
            row.close();
        } else {
            delete(table, "_data=?", args);
        }
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }
}
