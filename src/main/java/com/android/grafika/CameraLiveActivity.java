package com.android.grafika;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.TextureRenderer;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.ik.filemanager.FileUtils;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.AppResources.DrawableRes;
import com.rentevio.remote.AppResources.IdRes;
import com.rentevio.remote.AppResources.LayoutRes;
import com.rentevio.remote.AppResources.StringRes;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.CompletionCallback;
import com.rentevio.remote.LiveListener;
import com.rentevio.remote.MediaControllerFragment;
import com.rentevio.remote.RemoteSession;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头实时画面播放
 */
public class CameraLiveActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback, VideoEncoder.Callback, IPositiveButtonDialogListener,
        ISimpleDialogCancelListener, LiveListener {
    /**
     * Shows the camera preview, feeds the same frames to a 1280x720 encoder, and sends the encoded
     * stream to the remote session. It can also record MP4 files and save still photos.
     */
    private static final String TAG = CameraLiveActivity.class.getSimpleName();

    private SurfaceView surfaceView;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private SurfaceTexture surfaceTexture;
    private TextureRenderer textureRenderer;
    private int textureId;
    /**
     * Holds the SurfaceTexture transform. It is refilled on every frame and used for both the
     * display and the encoder draws.
     */
    private final float[] texMatrix = new float[16];

    private MovieRecorder recorder;

    /**
     * Stays -1 whenever no camera is open. releaseCamera resets it.
     */
    private int cameraId = -1;
    private Camera camera;
    private VideoEncoder encoder;
    /**
     * Stored in thousandths of a frame per second, as the Camera API reports it. For example,
     * 15000 means 15 fps.
     */
    private int previewFps;
    private WindowSurface encoderWindowSurface;
    private int rotation;
    private View microphoneButton;
    private View cameraButton;
    /**
     * Holds csd-0 followed by csd-1 from the encoder format. It is prepended to every key frame,
     * and stays null until the format arrives or after the encoder stops.
     */
    private byte[] codecConfig;
    private MediaFormat format;
    private View controlsView;
    private TextView timeView;
    private View recordButton;
    /**
     * Set by the camera button. drawFrame consumes it on the next frame so the photo is read from
     * the display surface.
     */
    private boolean takePhotoRequested;
    private Handler handler;
    /**
     * Once posted, reposts itself every second while a recorder exists, showing the elapsed time.
     * Without a recorder it clears the UI and stops.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                recordButton.setActivated(true);
                timeView.setText(MediaControllerFragment.formatTime(recorder.getElapsedTime()));
                handler.postDelayed(this, 1000);
            } else {
                recordButton.setActivated(false);
                timeView.setText("");
            }
        }
    };
    private File outputFile;
    private View placeholderView;
    private SharedPreferences preferences;
    private ImageView focusIndicator;
    private float touchDownX;
    private float touchDownY;
    private float touchSlop;
    /**
     * True from the autoFocus request until its callback, or until the camera is released (the
     * callback then never comes). While it is set, new taps are ignored.
     */
    private boolean focusing;


    /**
     * Maps a view point to the camera area space of -1000..1000, giving a square of 300*factor
     * centred on the point. Each edge is clamped on its own, so the square shrinks at the borders.
     * For example, x at the right edge gives left≈850 and right=1000. At the left edge, left=-1000
     * and right=-700.
     */
    private Rect computeFocusRect(float x, float y, float factor) {
        final int FOCUS_SIZE = 300;
        final int FOCUS_AREA_MAX = 1000;
        int focusSize = Float.valueOf(FOCUS_SIZE * factor).intValue();
        // The +1 keeps the divisor non-zero before layout. It also keeps x/width below 1 for a
        // touch on the last pixel.
        int width = surfaceView.getWidth() + 1;
        int height = surfaceView.getHeight() + 1;
        int left, top;
        left = clamp((int) ((x / width) * 2000 - 1000) - focusSize / 2, -FOCUS_AREA_MAX, FOCUS_AREA_MAX);
        int right = clamp(left + focusSize, -FOCUS_AREA_MAX, FOCUS_AREA_MAX);
        top = clamp((int) ((y / height) * 2000 - 1000) - focusSize / 2, -FOCUS_AREA_MAX, FOCUS_AREA_MAX);
        int bottom = clamp(top + focusSize, -FOCUS_AREA_MAX, FOCUS_AREA_MAX);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Centres the indicator on the touch point and grows it to 1.2. showFocusResult shrinks it
     * back.
     */
    private void showFocusIndicator(float x, float y) {
        focusIndicator.setX(x - focusIndicator.getWidth() / 2);
        focusIndicator.setY(y - focusIndicator.getHeight() / 2);
        focusIndicator.setImageResource(DrawableRes.ic_focus_focusing);
        ObjectAnimator anim = ObjectAnimator.ofFloat(focusIndicator, "xxx", focusIndicator.getScaleX(), 1.2f).setDuration(300);
        // The scale is applied here rather than through the animated property name.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                focusIndicator.setScaleX(scale);
                focusIndicator.setScaleY(scale);
            }
        });
        anim.start();
    }

    /**
     * Prefers the first back-facing camera and falls back to the first front-facing one. It throws
     * if neither opens, and startCamera turns that into an error dialog.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int desiredFps) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras;
        if (CameraUtils.hasBackCamera()) {
            // Try to find a back-facing camera.
            numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(i);
                    cameraId = i;
                    break;
                }
            }
        } else if (CameraUtils.hasFrontCamera()) {
            numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    cameraId = i;
                    break;
                }
            }
        }
        if (camera == null) {
            throw new RuntimeException("No available camera");
        }
        Camera.Parameters parms = camera.getParameters();

        CameraUtils.chooseSize(parms, desiredWidth, desiredHeight);
        // The Camera API takes frame rates in thousandths, so 15 becomes 15000.
        previewFps = CameraUtils.chooseFps(parms, desiredFps * 1000);
        parms.setRecordingHint(true);

        camera.setParameters(parms);

        Camera.Size previewSize = parms.getPreviewSize();
        String previewFacts = previewSize.width + "x" + previewSize.height;
        previewFacts += " @" + (previewFps / 1000.0f) + "fps";
        Log.i(TAG, "Camera config: " + previewFacts);

        // setupPreview runs again from surfaceCreated if the surface was not valid yet when
        // startCamera called it.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Swaps in the result icon, scales back to 1.0, and clears the image when the animation ends.
     */
    private void showFocusResult(boolean succeed) {
        focusIndicator.setImageResource(succeed ?
                DrawableRes.ic_focus_focused :
                DrawableRes.ic_focus_failed);
        ObjectAnimator anim = ObjectAnimator.ofFloat(focusIndicator, "xxx", focusIndicator.getScaleX(), 1.0f).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                focusIndicator.setScaleX(scale);
                focusIndicator.setScaleY(scale);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                focusIndicator.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    private int clamp(int focus, int min, int max) {
        if (focus > max) {
            return max;
        } else if (focus < min) {
            return min;
        }
        return focus;
    }

    /**
     * Tap to focus. It is skipped when no camera is open or a previous request is still pending.
     */
    private void focusAt(float x, float y) {
        Camera cam = camera;
        if (cam == null || focusing) {
            return;
        }
        final Rect targetFocusRect = computeFocusRect(x, y, 1.0f);
        // The metering area is 1.5 times the focus area, so 450 units instead of 300.
        final Rect meteringRect = computeFocusRect(x, y, 1.5f);

        // Any running focus is cancelled before the parameters change.
        cam.cancelAutoFocus();

        Camera.Parameters params = cam.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusMap = new ArrayList<>();
            // 1000 is the highest weight a Camera.Area accepts.
            focusMap.add(new Camera.Area(targetFocusRect, 1000));
            params.setFocusAreas(focusMap);
        }

        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            params.setMeteringAreas(meteringAreas);
        }

        // If setParameters or autoFocus throws, focusing stays false, so the next tap can try
        // again.
        try {
            cam.setParameters(params);
            cam.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (focusing) {
                        focusing = false;
                        showFocusResult(success);
                    }
                }
            });
            // This is set after the request. The callback arrives later on this thread's looper,
            // so it still sees the flag as true.
            focusing = true;

            showFocusIndicator(x, y);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the field once so a concurrent stopRecording cannot null it between the check and the
     * write.
     */
    private void writeToRecorder(ByteBuffer data, MediaCodec.BufferInfo info) {
        MovieRecorder current = recorder;
        if (current != null) {
            current.writeSample(data, info);
        }
    }

    private boolean isMicrophoneEnabled() {
        return preferences.getBoolean("microphone_state", false);
    }

    private void toggleMicrophone() {
        preferences.edit().putBoolean("microphone_state", !isMicrophoneEnabled()).commit();
        if (isMicrophoneEnabled()) {
            microphoneButton.setActivated(true);
            RemoteSession session = AppGlobals.getRemoteService();
            if (session != null) {
                session.startRecording();
            }
        } else {
            microphoneButton.setActivated(false);
            RemoteSession session = AppGlobals.getRemoteService();
            if (session != null) {
                session.stopRecording();
            }
        }
    }

    private void showCameraError(int errorCode) {
        hideFragments("error_dialog");
        SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager());
        builder.setTitle(StringRes.error_alert)
                .setMessage(StringRes.open_camera_error)
                .setPositiveButtonText(StringRes.action_retry)
                .setTag("error_dialog")
                .show();
    }

    /**
     * Returns the degrees to pass to setDisplayOrientation. For the front camera the result is
     * mirrored. For example, orientation 270 at ROTATION_0 gives (360-270)%360 = 90. For a back
     * camera, orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0. An unknown rotation counts
     * as 0.
     */
    private int getDisplayRotation(int cameraId) {
        int degrees = 0;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Does nothing if a camera is already open or the device has none. The error codes passed to
     * showCameraError tell the two failure points apart.
     */
    private void startCamera() {
        if (camera != null || !CameraUtils.hasCamera()) {
            return;
        }
        try {
            openCamera(1280, 720, 15);     // set the params
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A camera that opened but took no parameters is closed again, so a retry opens it anew.
            releaseCamera();
            showCameraError(-107);
            return;
        }
        setupPreview();
        setupRecordingUi();

        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            session.setMuted(false);
            if (isMicrophoneEnabled()) {
                session.startRecording();
            }
        }
    }

    /**
     * Releases the camera first, then the GL and encoder objects, then the recording UI.
     * teardownRecordingUi also stops any running recording.
     */
    private void stopCamera() {
        if (camera == null) {
            return;
        }
        releaseCamera();
        releaseEncoder();
        teardownRecordingUi();

        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            session.setMuted(true);
            if (isMicrophoneEnabled()) {
                session.stopRecording();
            }
        }
    }

    private void releaseCamera() {
        surfaceView.getHolder().removeCallback(this);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraId = -1;
            focusing = false;
        }
    }

    /**
     * Returns early when the surface is not ready yet. The EGL context must be current before the
     * texture is created, because the texture belongs to that context.
     */
    private void setupPreview() {
        Surface surface = surfaceView.getHolder().getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }

        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        windowSurface = new WindowSurface(eglCore, surface, false);
        windowSurface.makeCurrent();

        textureRenderer = new TextureRenderer(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        textureId = textureRenderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        try {
            // The bitrate and frame rate here must match the values sent in MsgLiveOpen.
            encoder = new VideoEncoder(1280, 720, 2048 * 1000, previewFps / 1000, this);
        } catch (Exception e) {
            e.printStackTrace();
            showCameraError(-108);
            return;
        }

        // The true flag makes this window surface release the encoder's input surface with it.
        encoderWindowSurface = new WindowSurface(eglCore, encoder.getInputSurface(), true);

        cameraButton.setVisibility(View.VISIBLE);

        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.setDisplayOrientation(getDisplayRotation(cameraId));
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * eglCore is released last, because the surfaces and the program were created on it.
     */
    private void releaseEncoder() {
        cameraButton.setVisibility(View.GONE);

        if (encoder != null) {
            encoder.release();
            encoder = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if (encoderWindowSurface != null) {
            encoderWindowSurface.release();
            encoderWindowSurface = null;
        }

        if (textureRenderer != null) {
            textureRenderer.release(false);
            textureRenderer = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Runs on every camera frame. It draws to the display, then draws the same texture to the
     * encoder surface.
     */
    private void drawFrame() {
        if (eglCore == null || encoderWindowSurface == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }
        // Latch the next frame from the camera.
        windowSurface.makeCurrent();
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // Blit to display.
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        textureRenderer.draw(textureId, texMatrix);
        windowSurface.swapBuffers();

        // Taken while the display surface is still current, before switching to the encoder
        // surface.
        if (takePhotoRequested) {
            takePhotoRequested = false;
            takePhoto();
        }
        // Blit to encoder.
        encoderWindowSurface.makeCurrent();
        if (viewWidth > viewHeight) {  // horizontal
            GLES20.glViewport(0, 0, 1280, 720);
        } else {
            // Portrait views are pillarboxed into the 1280x720 frame. For example, a 1080x1920
            // view gives width = 720*1080/1920 = 405 at x = (1280-405)/2 = 437. The clear blanks
            // the side bars.
            int width = 720 * viewWidth / viewHeight;
            if (width > 1280) {
                width = 1280;
            }
            GLES20.glViewport((1280 - width) / 2, 0, width, 720);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        textureRenderer.draw(textureId, texMatrix);

        // Pending encoder output is drained before the next frame is submitted. The camera
        // timestamp becomes the frame's presentation time.
        encoder.drainEncoder();
        encoderWindowSurface.setPresentationTime(surfaceTexture.getTimestamp());
        encoderWindowSurface.swapBuffers();
    }

    /**
     * Saves the current display frame to a fixed cache file, which is overwritten each time. It
     * then flips the image top to bottom and stores it as a JPEG under the Camera folder.
     */
    private void takePhoto() {
        File f = new File(AppGlobals.getApplication().getCacheDir(), "frame");
        try {
            windowSurface.saveFrame(f);
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null) {
                Matrix m = new Matrix();
                m.postScale(1, -1);
                Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                bitmap.recycle();
                if (flipped != null) {
                    File folder = new File(AppGlobals.getAppDir(), "Camera");
                    String name = PasswordEncoder.newFileName("Photo_");
                    File output = ImageUtils.saveBitmap(flipped, folder, name, Bitmap.CompressFormat.JPEG);
                    if (output != null) {
                        Toast.makeText(surfaceView.getContext(), StringRes.take_photo_completed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Handler is created here so updateTimeTask runs on this thread.
     */
    private void setupRecordingUi() {
        handler = new Handler();

        controlsView = findViewById(IdRes.recorder);
        recordButton = controlsView.findViewById(IdRes.record);
        timeView = controlsView.findViewById(IdRes.time);
        controlsView.setVisibility(View.VISIBLE);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder != null) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
    }

    private void teardownRecordingUi() {
        controlsView.setVisibility(View.GONE);
        recordButton.setOnClickListener(null);

        stopRecording();
    }

    /**
     * Does nothing until the encoder has reported a format. The index is saved before the recorder
     * opens, so a failed start still uses up its number.
     */
    private void startRecording() {
        if (format == null) {
            return;
        }
        File recordsDir = new File(AppGlobals.getAppDir(), "CameraRecords");
        if (recordsDir.exists() || recordsDir.mkdirs()) {
            int index = AppGlobals.getPrefs().getInt("camera_records_last_index", 0);
            index++;
            AppGlobals.getPrefs().edit().putInt("camera_records_last_index", index).commit();
            outputFile = new File(recordsDir, index + ".mp4");
            // An existing file with the same index is replaced.
            if (outputFile.exists() && outputFile.delete()) {
                Log.w("删除文件", outputFile.getAbsolutePath());
            }
            if (recorder == null) {
                try {
                    recorder = new MovieRecorder(outputFile);
                    recorder.setFormat(format);
                    recorder.start();
                    handler.post(updateTimeTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs updateTimeTask right away so the button and time show the stopped state.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
            handler.removeCallbacks(updateTimeTask);
            updateTimeTask.run();
            if (outputFile.exists()) {
                FileUtils.scanFile(this, outputFile);

                Toast.makeText(surfaceView.getContext(), StringRes.cut_video_completed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 摄像头被停止
     */
    @Override
    public void onEncoderStopped() {
        // Clearing format makes startRecording refuse until the encoder reports a new format.
        sendRequest(new MsgLiveClose());
        codecConfig = null;
        format = null;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Restarts the whole camera and encoder pipeline.
        stopCamera();
        startCamera();
    }

    /**
     * 摄像头初始化完毕
     *
     * @param newFormat 视频格式[MediaFormat]
     */
    @Override
    public void onEncoderFormatChanged(MediaFormat newFormat) {
        format = newFormat;

        int size = 0;
        ByteBuffer csd0 = null;
        if (format.containsKey("csd-0")) { // SPS or PPS
            csd0 = format.getByteBuffer("csd-0");
            size += csd0.remaining();
        }
        ByteBuffer csd1 = null;
        if (format.containsKey("csd-1")) { // SPS or PPS
            csd1 = format.getByteBuffer("csd-1");
            size += csd1.remaining();
        }
        byte[] data = null;
        if (size > 0) {
            data = new byte[size];
            int offset = 0;
            if (csd0 != null) {
                int count = csd0.remaining();
                System.arraycopy(csd0.array(), csd0.position(), data, offset, count);
                offset += count;
            }
            if (csd1 != null) {
                int count = csd1.remaining();
                System.arraycopy(csd1.array(), csd1.position(), data, offset, count);
            }
        }
        MsgLiveOpen msg = new MsgLiveOpen();
        msg.width = format.getInteger(MediaFormat.KEY_WIDTH);
        msg.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Must match the bitrate given to the VideoEncoder constructor.
        msg.bitrate = 2048 * 1000;
        msg.frameRate = previewFps / 1000;
        msg.pixelFormat = 1;
        codecConfig = data;
        msg.setData(data);
        sendRequest(msg);
    }

    /**
     * 移动端连接成功
     *
     * @param session 会话对象
     */
    @Override
    public void onRemoteConnected(RemoteSession session) {
        placeholderView.setVisibility(View.INVISIBLE);
        startCamera();
    }

    /**
     * 收到摄像头编码后的视频数据
     *
     * @param buffer 视频数据
     * @param info   缓冲区信息
     */
    @Override
    public void onEncodedData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The recorder gets the buffer before the get calls below move its position to the limit.
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;

        writeToRecorder(buffer, info);

        byte[] newData;
        // Key frames carry the config bytes in front, so each key frame message is decodable with
        // its parameter sets.
        if (keyFrame && codecConfig != null) {
            newData = new byte[codecConfig.length + buffer.remaining()];
            System.arraycopy(codecConfig, 0, newData, 0, codecConfig.length);
            buffer.get(newData, codecConfig.length, buffer.remaining());
        } else {
            newData = new byte[buffer.remaining()];
            buffer.get(newData, 0, buffer.remaining());
        }

        MsgLiveData msg = new MsgLiveData(newData, keyFrame);
        sendRequest(msg);
    }

    @Override
    public void onCancelled(int requestCode) {
        finish();
    }

    /**
     * 移动端断开连接
     *
     * @param session 会话对象
     */
    @Override
    public void onRemoteDisconnected(RemoteSession session) {
        placeholderView.setVisibility(View.VISIBLE);
        stopCamera();
    }

    /**
     * 监听当前屏幕方向的变化，只有变化才会触发。
     *
     * @param newConfig configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int newRotation = wm != null ? wm.getDefaultDisplay().getRotation() : 0;
        // Acts only on an actual rotation change, and restarts the preview only when the pipeline
        // is fully set up.
        if (rotation != newRotation) {
            rotation = newRotation;
            if (eglCore != null && encoderWindowSurface != null) {
                camera.stopPreview();
                camera.setDisplayOrientation(getDisplayRotation(cameraId));
                camera.startPreview();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(LayoutRes.activity_live);

        preferences = getPreferences(MODE_PRIVATE);

        surfaceView = findViewById(IdRes.surface);
        focusIndicator = findViewById(IdRes.focusIndicator);
        placeholderView = findViewById(IdRes.defaultView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rotation = wm != null ? wm.getDefaultDisplay().getRotation() : 0;

        microphoneButton = findViewById(IdRes.microphone);
        microphoneButton.setVisibility(View.VISIBLE);
        microphoneButton.setActivated(isMicrophoneEnabled());
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMicrophone();
            }
        });

        cameraButton = findViewById(IdRes.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoRequested = true;
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        drawFrame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            // Listeners are detached on pause and reattached in onPostResume.
            session.setConnectionListener(null);
            session.setCompletionCallback(null);
        }
        stopCamera();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        RemoteSession session = AppGlobals.getRemoteService();
        if (session != null) {
            session.setConnectionListener(this);
            session.setCompletionCallback(new CompletionCallback() {
                @Override
                public void onComplete() {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                break;
            // Only taps that moved less than the touch slop trigger focus. Drags are ignored.
            case MotionEvent.ACTION_UP:
                float moveX = event.getX() - touchDownX;
                float moveY = event.getY() - touchDownY;
                double deltaMove = Math.sqrt(moveX * moveX + moveY * moveY);
                if (deltaMove < touchSlop) {
                    focusAt(event.getX(), event.getY());
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Callback invoked when the Surface has been created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder=" + holder);
        setupPreview();
    }

    /**
     * Callback invoked when the surface dimensions change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);
    }

    /**
     * Callback invoked when the Surface has been destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed holder=" + holder);
    }
}
