/*
 * Wraps an EGL window surface created from an Android Surface on a given EglCore. The core must
 * stay alive until this surface is released. Drawing goes to the surface after makeCurrent, and
 * swapBuffers presents the frame. A presentation time set before the swap stamps that frame.
 * saveFrame reads back what was drawn, and release destroys the EGL surface.
 */
package com.android.grafika.gles;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL window surface over an Android Surface. With releaseSurface the Surface is released
 * together with the EGL surface.
 */
public final class WindowSurface {

    private EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    private final boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        // The EGL surface is created at once, so a config or surface problem throws from the
        // constructor.
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nanos) {
        eglCore.setPresentationTime(eglSurface, nanos);
    }

    /**
     * Writes what was drawn to this surface as a PNG. GL rows run bottom-up, so the image is
     * upside down; the caller flips it.
     */
    public void saveFrame(File file) throws IOException {
        // The size comes from EGL, not from the Android Surface.
        int width = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        int height = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        if (width <= 0 || height <= 0) {
            throw new IOException("surface has no size");
        }
        // Four bytes per RGBA pixel, so a 1280x720 surface needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // This reads from the draw surface current on this thread, so this surface must be current
        // and the frame must be drawn but not yet swapped.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // After the read, rewind lets copyPixelsFromBuffer start at the first byte.
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The bitmap is recycled even if opening the file or compressing fails.
            bitmap.recycle();
        }
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        // The Android Surface is released only when this object was told it owns it.
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
