/*
 * Produces a bitmap of exactly the requested size by drawing a centred crop of the source into it
 * with bitmap filtering.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps to an exact size.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        /** Cuts the centre of the source to the destination's aspect ratio, so it fills it whole. */
        CROP
    }

    public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        Rect srcRect;
        // If the source is wider than the target ratio, it keeps full height and trims the sides
        // equally; 1920x1080 into 540x540 keeps width 1080, from x 420 to 1500. Otherwise it keeps
        // full width and trims top and bottom.
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            int width = srcHeight * dstWidth / dstHeight;
            srcRect = new Rect((srcWidth - width) / 2, 0, (srcWidth + width) / 2, srcHeight);
        } else {
            int height = srcWidth * dstHeight / dstWidth;
            srcRect = new Rect(0, (srcHeight - height) / 2, srcWidth, (srcHeight + height) / 2);
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }
}
