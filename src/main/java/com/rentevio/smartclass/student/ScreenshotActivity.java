package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the student once for screen capture and hands the MediaProjection to the service.
 */
public class ScreenshotActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null && savedInstanceState == null) {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StudentController controller = App.getRemoteService();
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && controller != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            controller.setProjection(manager.getMediaProjection(resultCode, data));
        }
        finish();
    }
}
