/*
 * Glide bitmap transformation that clips an image to the shape of a drawable mask. The mask is
 * drawn on a pooled ARGB_8888 bitmap the size of the source, and the source is then drawn over it
 * with a SRC_IN paint, so it shows only where the mask has alpha.
 */
package com.rentevio.common.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class MaskTransformation extends BitmapTransformation {
    private Context context;

    private int maskResId;
    /**
     * One Paint shared by every instance, set up once in the static block; it carries only the
     * SRC_IN mode.
     */
    private final static Paint maskPaint;

    static {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public MaskTransformation(Context context, int maskResId) {
        // Stores the application context, so no reference to the passed context is kept.
        this.context = context.getApplicationContext();
        this.maskResId = maskResId;
    }

    private static Drawable loadMask(Context context, int maskResId) {
        Drawable mask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mask = context.getDrawable(maskResId);
        } else {
            mask = context.getResources().getDrawable(maskResId);
        }

        // Throws IllegalArgumentException when the resource yields no drawable.
        if (mask == null) {
            throw new IllegalArgumentException("maskId is invalid");
        }
        return mask;
    }

    @Override
    protected Bitmap transform(BitmapPool pool,
                       Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // The output keeps the source's width and height; outWidth and outHeight are not read.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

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
