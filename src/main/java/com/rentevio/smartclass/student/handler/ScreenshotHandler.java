package com.rentevio.smartclass.student.handler;

import android.content.Context;

import com.rentevio.drawing.DrawingView;

import java.io.File;

/**
 * Takes screenshots of the student's screen for the teacher (MsgScreenshot) and for the screens
 * that ask through requestCapture.
 */
public class ScreenshotHandler extends FeatureModule {

    public interface CaptureCallback {
        void onCaptureStart();

        /**
         * src is the captured picture, or null when the capture failed.
         */
        void onCaptured(File src);
    }

    private DrawingView drawingView;

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    public void capture(Context context, int requestId, CaptureCallback callback) {
    }
}
