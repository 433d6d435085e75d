// Stand-in for Android's media metadata reader, which Robolectric lacks: a shadow of
// MediaMetadataRetriever that reads the duration and the rotation from the file itself with
// JavaCV's FFmpegFrameGrabber.
package stubs;

import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {

    private String duration;
    private String rotation;

    @Implementation
    protected void setDataSource(String path) {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        try {
            grabber.start();
            duration = String.valueOf(grabber.getLengthInTime() / 1000);
            String rotate = grabber.getVideoMetadata("rotate");
            // A device gives a video without the tag rotation 0, and an audio file none.
            rotation = rotate != null ? rotate : grabber.getImageWidth() > 0 ? "0" : null;
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return duration;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return rotation;
            default:
                return null;
        }
    }
}
