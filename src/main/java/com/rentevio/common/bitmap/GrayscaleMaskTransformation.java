/*
 * Glide bitmap transformation that clips an image to the shape of a drawable mask and, if asked,
 * removes its color. transform draws the mask onto a pooled ARGB_8888 bitmap sized like the
 * source, then draws the source over it with a SRC_IN paint, so source pixels remain only where
 * the mask has alpha. The gray flag adds a zero-saturation color filter to that same paint when
 * the object is built.
 */
package com.rentevio.common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class GrayscaleMaskTransformation extends BitmapTransformation {
    private Context context;

    private int maskResId;
    private Paint maskPaint = new Paint();

    public GrayscaleMaskTransformation(Context context, int maskResId, boolean gray) {
        // Stores the application context, so no reference to the passed context is kept.
        this.context = context.getApplicationContext();
        this.maskResId = maskResId;

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        if (gray) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);//饱和度，0灰色（色度消失了），100 过饱和
            maskPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
    }

    /**
     * Throws IllegalArgumentException when the resource yields no drawable.
     */
    private static Drawable loadMask(Context context, int maskResId) {
        Drawable mask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mask = context.getDrawable(maskResId);
        } else {
            mask = context.getResources().getDrawable(maskResId);
        }

        if (mask == null) {
            throw new IllegalArgumentException("maskId is invalid");
        }
        return mask;
    }

    @Override
    protected Bitmap transform(BitmapPool pool,
                       Bitmap toTransform, int outWidth, int outHeight) {
        // The output uses the source's own size; outWidth and outHeight are not read.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The mask is loaded again on each transform call and stretched over the whole bitmap.
        final Drawable mask = loadMask(context, maskResId);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        canvas.drawBitmap(toTransform, 0, 0, maskPaint);
        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
