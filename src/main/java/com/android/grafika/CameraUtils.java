/*
 * Reports whether the device has any camera, a back camera or a front camera by walking each
 * camera's info. It also tunes a Camera.Parameters object before the camera uses it. chooseSize
 * and chooseFps only write into the parameters they are given, so the caller must still apply
 * those parameters to the camera for them to take effect.
 */
package com.android.grafika;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera look-ups and the choice of preview size and frame rate.
 */
public class CameraUtils {

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasBackCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasFacing(int facing) {
        // One CameraInfo is reused for every index, since getCameraInfo overwrites it each time.
        // The scan stops at the first camera with the wanted facing.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the supported preview size nearest to width x height (by area, then by shape); the
     * camera's own choice stays when it lists none.
     */
    public static void chooseSize(Camera.Parameters parms, int width, int height) {
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The score adds the area difference to a shape difference. For a 1280x720 request,
            // 1280x720 scores 0, 640x480 scores 614400 + 153600 = 768000, and 1920x1080 scores
            // 1152000 + 0. So 640x480 wins over 1920x1080 here.
            long score = Math.abs((long) size.width * size.height - (long) width * height)
                    + Math.abs(size.width * height - size.height * width);
            // The strict comparison keeps the earlier listed size when two scores tie.
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        parms.setPreviewSize(best.width, best.height);
    }

    /**
     * Sets the narrowest supported fps range that holds fpsx1000 (thousandths of a frame per
     * second) and returns the rate it gives, in thousandths; without one the current range
     * stays and its upper end is returned.
     */
    public static int chooseFps(Camera.Parameters parms, int fpsx1000) {
        List<int[]> ranges = parms.getSupportedPreviewFpsRange();
        int[] best = null;
        if (ranges != null) {
            for (int[] range : ranges) {
                // range[0] is the lowest rate and range[1] the highest, both in thousandths. For
                // 30000 with [15000,30000] and [30000,30000] offered, the second range wins
                // because its width is 0.
                if (range[0] <= fpsx1000 && fpsx1000 <= range[1]
                        && (best == null || range[1] - range[0] < best[1] - best[0])) {
                    best = range;
                }
            }
        }
        if (best != null) {
            parms.setPreviewFpsRange(best[0], best[1]);
            return fpsx1000;
        }
        // getPreviewFpsRange fills the current minimum and maximum. A maximum that is not positive
        // falls back to the requested value.
        int[] current = new int[2];
        parms.getPreviewFpsRange(current);
        return current[1] > 0 ? current[1] : fpsx1000;
    }
}
