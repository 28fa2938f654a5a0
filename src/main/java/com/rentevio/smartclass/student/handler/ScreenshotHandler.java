package com.rentevio.smartclass.student.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.comm.net.msg.Message2;
import com.rentevio.common.util.FileUtils;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.ExportListener;
import com.rentevio.smartclass.msg.MsgReviewPainter;
import com.rentevio.smartclass.msg.MsgScreenshot;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.StudentController;
import com.remote.core.Peer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes screenshots of the student's screen for the teacher (MsgScreenshot) and for the screens
 * that ask through requestCapture: the drawing canvas while one is shown, else the whole screen
 * through the MediaProjection the student granted. Also answers the teacher's request for the
 * canvas's drawing history (MsgReviewPainter).
 */
public class ScreenshotHandler extends FeatureModule {

    public interface CaptureCallback {
        void onCaptureStart();

        /**
         * src is the captured picture, or null when the capture failed.
         */
        void onCaptured(File src);
    }

    /**
     * The most a screenshot for the teacher may hold, in KB: it travels in one frame.
     */
    private static final int MAX_SCREENSHOT_KB = 500;

    private DrawingView drawingView;

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    @Override
    public boolean onMessage(Peer peer, String sessionId, Message2 message) {
        if (message instanceof MsgScreenshot) {
            if (((MsgScreenshot) message).action == MsgScreenshot.ACTION_OPEN) {
                capture(App.getInstance(), MAX_SCREENSHOT_KB, new CaptureCallback() {
                    @Override
                    public void onCaptureStart() {
                    }

                    @Override
                    public void onCaptured(File src) {
                        if (src != null) {
                            MsgScreenshot reply = new MsgScreenshot();
                            reply.action = MsgScreenshot.ACTION_OPEN;
                            reply.url = src.getName();
                            reply.setData(FileUtils.readFile(src));
                            send(reply);
                            src.delete();
                        }
                    }
                });
            }
            return true;
        }
        if (message instanceof MsgReviewPainter) {
            if (((MsgReviewPainter) message).action == MsgReviewPainter.ACTION_REQUEST) {
                MsgReviewPainter reply = new MsgReviewPainter();
                reply.action = MsgReviewPainter.ACTION_RESPONSE;
                reply.drawings = drawingView != null ? drawingView.exportHistory() : null;
                send(reply);
            }
            return true;
        }
        return false;
    }

    private static void send(Message2 message) {
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            controller.send(null, message);
        }
    }

    /**
     * maxLength is the most a picture of the canvas may hold, in KB (0: no limit).
     */
    public void capture(Context context, int maxLength, final CaptureCallback callback) {
        callback.onCaptureStart();
        if (drawingView != null) {
            drawingView.capture(maxLength, new ExportListener() {
                @Override
                public void onExportFailed() {
                    callback.onCaptured(null);
                }

                @Override
                public void onExportComplete(File file) {
                    callback.onCaptured(file);
                }
            });
            return;
        }
        StudentController controller = App.getRemoteService();
        MediaProjection projection = controller != null ? controller.getProjection() : null;
        if (projection == null) {
            callback.onCaptured(null);
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels, height = metrics.heightPixels;
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // Capture needs a callback first.
        final MediaProjection.Callback capturing = new MediaProjection.Callback() {
        };
        projection.registerCallback(capturing, null);
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        final File file = new File(context.getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".jpg");
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                rows.copyPixelsFromBuffer(plane.getBuffer());
                image.close();
                display.release();
                projection.unregisterCallback(capturing);
                reader.close();
                boolean written;
                try (OutputStream out = new FileOutputStream(file)) {
                    written = Bitmap.createBitmap(rows, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 70, out);
                } catch (IOException e) {
                    written = false;
                }
                callback.onCaptured(written ? file : null);
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
