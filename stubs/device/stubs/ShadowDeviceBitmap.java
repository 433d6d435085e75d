// Stand-in for a device's bitmap bytes: Robolectric's native graphics copies ARGB_8888 pixels to
// and from buffers as B,G,R,A bytes (its issue 8372), a device as R,G,B,A. This shadow of Bitmap
// keeps Robolectric's native bitmap and moves those pixels as R,G,B,A bytes, through getPixels and
// setPixels, advancing the buffer's position as a device does.
package stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowDeviceBitmap extends ShadowNativeBitmap {

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        ByteBuffer bytes = (ByteBuffer) dst;
        int[] pixels = new int[realBitmap.getWidth() * realBitmap.getHeight()];
        realBitmap.getPixels(pixels, 0, realBitmap.getWidth(), 0, 0, realBitmap.getWidth(), realBitmap.getHeight());
        for (int color : pixels) {
            bytes.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        }
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        ByteBuffer bytes = (ByteBuffer) src;
        int[] pixels = new int[realBitmap.getWidth() * realBitmap.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes.get() & 0xFF) << 16 | (bytes.get() & 0xFF) << 8 | bytes.get() & 0xFF | bytes.get() << 24;
        }
        realBitmap.setPixels(pixels, 0, realBitmap.getWidth(), 0, 0, realBitmap.getWidth(), realBitmap.getHeight());
    }
}
