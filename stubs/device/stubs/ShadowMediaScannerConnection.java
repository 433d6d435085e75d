// Stand-in for Android's media scanner, which Robolectric lacks: a shadow of
// MediaScannerConnection.scanFile that has the media provider scan each file, as MediaStore's
// scanFile does, and calls the listener with the file's content URI.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Bundle out = context.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", path, null);
            if (callback != null) {
                callback.onScanCompleted(path, (Uri) out.getParcelable(Intent.EXTRA_STREAM));
            }
        }
    }
}
