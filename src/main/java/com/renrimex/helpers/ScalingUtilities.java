package com.renrimex.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to a wanted size, either fitting the whole picture in (FIT) or
 * filling the size and cutting off what is over (CROP).
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        FIT, CROP
    }

    /** Decodes a resource, skipping pixels while the picture stays at least the wanted size. */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic logic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the width and height; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        // Example: a 2000x1000 picture for 500x500 takes the width with FIT (2000 / 500 = 4) and
        // the height with CROP (1000 / 500 = 2). BitmapFactory rounds this down to a power of two.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        // FIT is bound by the side that fills first, CROP by the other one.
        boolean byWidth = (logic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        // dstWidth and dstHeight must be above zero. Integer division rounds down, so the decoded
        // side stays at least the wanted one; max keeps 1 when the source is already smaller.
        return Math.max(1, byWidth ? srcWidth / dstWidth : srcHeight / dstHeight);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
        float srcAspect = (float) src.getWidth() / src.getHeight();
        float dstAspect = (float) dstWidth / dstHeight;
        if (logic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                // Cuts the middle of the too-wide source to the wanted aspect. Example: 400x200
                // into 100x100 gives width 200 and left 100, so the middle 200x200 is drawn.
                int width = Math.round(src.getHeight() * dstAspect);
                int left = (src.getWidth() - width) / 2;
                srcRect.set(left, 0, left + width, src.getHeight());
            } else {
                int height = Math.round(src.getWidth() / dstAspect);
                int top = (src.getHeight() - height) / 2;
                srcRect.set(0, top, src.getWidth(), top + height);
            }
        } else if (srcAspect > dstAspect) {
            // FIT shrinks the result to the picture's aspect instead of padding it. Example:
            // 400x200 into 100x100 gives 100x50. max keeps at least one pixel.
            dstRect.set(0, 0, dstWidth, Math.max(1, Math.round(dstWidth / srcAspect)));
        } else {
            dstRect.set(0, 0, Math.max(1, Math.round(dstHeight * srcAspect)), dstHeight);
        }
        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
