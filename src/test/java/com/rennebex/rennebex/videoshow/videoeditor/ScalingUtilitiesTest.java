/*
 * Checks that CROP scaling fills exactly the requested size and keeps only the centre of the
 * source, cutting off what does not fit the new shape.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScalingUtilitiesTest {

    @Test
    public void cropScalesToTheExactSizeFromTheCentre() {
        // red, green and blue bands of 10, 20 and 10 pixels
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                wide.setPixel(x, y, x < 10 ? Color.RED : x < 30 ? Color.GREEN : Color.BLUE);
            }
        }
        Bitmap square = new ScalingUtilities().createScaledBitmap(wide, 60, 60, ScalingUtilities.ScalingLogic.CROP);
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
        // A square cut from the centre of the 40x20 source covers x 10 to 29, which is exactly the
        // green band. So even these corner pixels, next to the red and blue bands, must come out
        // green.
        assertEquals(Color.GREEN, square.getPixel(1, 1));
        assertEquals(Color.GREEN, square.getPixel(58, 58));
    }
}
