package com.android.grafika;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.comm.net.msg.Message2;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.AppResources.IdRes;
import com.rentevio.audio.ShadowMicrophone;
import com.rentevio.smartclass.student.ClassroomFixture;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import teacher.TeacherServer;

/**
 * The camera live stream reaches the peer (the session's other end, here the teacher stand-in):
 * MsgLiveOpen with the codec config, MsgLiveData with the config before each key frame, and
 * MsgLiveClose when the encoder stops; meanwhile the record button writes an MP4. The microphone
 * button sends the sound the same way, marked as audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class CameraLiveActivityTest {

    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE};
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The host's H.264 encoder: frames pass through, and the output format gets SPS and PPS.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
        classroom = ClassroomFixture.joinWithRemoteSession();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    /** What the GPU does when the activity draws into the encoder's surface: one frame a call. */
    private static void renderFrame(VideoEncoder encoder, byte[] frame, boolean keyFrame) throws Exception {
        drawFrame(encoder, frame, keyFrame);
        encoder.drainEncoder();
    }

    /** One frame drawn into the encoder's input surface, which nothing draws into in this host. */
    public static void drawFrame(VideoEncoder encoder, byte[] frame, boolean keyFrame) throws Exception {
        MediaCodec codec = (MediaCodec) field(encoder, "codec");
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(frame);
        codec.queueInputBuffer(index, 0, frame.length, 1000, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    private static byte[] tail(Message2 msg) {
        return Arrays.copyOf(msg.data, msg.dataLength);
    }

    @Test
    public void streamsToThePeerInOrderAndRecordsMp4() throws Exception {
        CameraLiveActivity activity = Robolectric.buildActivity(CameraLiveActivity.class).setup().get();
        // The session is connected: the camera is open and the controls show.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.recorder).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(IdRes.defaultView).getVisibility());

        // The encoder setupPreview makes once the preview surface is there.
        VideoEncoder encoder = new VideoEncoder(1280, 720, 2048 * 1000, 15, activity);
        byte[] key = {0, 0, 0, 1, 0x65, 1, 2};
        byte[] delta = {0, 0, 0, 1, 0x41, 3};
        renderFrame(encoder, key, true);
        activity.findViewById(IdRes.record).performClick();
        renderFrame(encoder, key, true);
        renderFrame(encoder, delta, false);
        activity.findViewById(IdRes.record).performClick();
        assertFalse("the recording time stops with the recording",
                ((Handler) field(activity, "handler")).hasCallbacks((Runnable) field(activity, "updateTimeTask")));
        encoder.release();

        MsgLiveOpen open = classroom.receive(MsgLiveOpen.class);
        assertNotNull(open);
        assertEquals(1280, open.width);
        assertEquals(720, open.height);
        assertEquals(15, open.frameRate);
        assertArrayEquals(concat(SPS, PPS), tail(open));
        for (int i = 0; i < 2; i++) {
            MsgLiveData frame = classroom.receive(MsgLiveData.class);
            assertTrue(frame.keyFrame);
            assertArrayEquals(concat(SPS, PPS, key), tail(frame));
        }
        MsgLiveData frame = classroom.receive(MsgLiveData.class);
        assertFalse(frame.keyFrame);
        assertArrayEquals(delta, tail(frame));
        assertNotNull(classroom.receive(MsgLiveClose.class));

        ShadowLooper.idleMainLooper();
        int index = AppGlobals.getPrefs().getInt("camera_records_last_index", 0);
        File movie = new File(AppGlobals.getAppDir(), "CameraRecords/" + index + ".mp4");
        assertEquals(key.length + delta.length, movie.length());
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
    }

    private static void tap(CameraLiveActivity activity, float x, float y) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapFocusesAgainAfterTheCameraStoppedBeforeTheFocusAnswer() {
        ActivityController<CameraLiveActivity> controller = Robolectric.buildActivity(CameraLiveActivity.class).setup();
        ImageView indicator = controller.get().findViewById(IdRes.focusIndicator);
        tap(controller.get(), 100, 100);
        assertNotNull("focusing", indicator.getDrawable());
        controller.pause().resume();
        indicator.setImageDrawable(null);
        tap(controller.get(), 100, 100);
        assertNotNull("focusing again", indicator.getDrawable());
    }

    /** A camera that opens but takes no parameters. */
    @Implements(Camera.class)
    public static class ShadowRefusingCamera extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = {ShadowMicrophone.class, ShadowRefusingCamera.class})
    public void aCameraThatTakesNoParametersShowsTheErrorAndCanBeRetriedAndLeft() {
        ActivityController<CameraLiveActivity> controller = Robolectric.buildActivity(CameraLiveActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("error_dialog"));
        controller.get().onPositiveButtonClicked(0);
        controller.pause().stop().destroy();
    }

    @Test
    public void theMicrophoneSendsAdtsFramesUntilItIsOff() throws Exception {
        ShadowMicrophone.signal = index -> (short) (index * 997);
        View microphone = Robolectric.buildActivity(CameraLiveActivity.class).setup().get().findViewById(IdRes.microphone);
        microphone.performClick();
        MsgLiveOpen open = classroom.receive(MsgLiveOpen.class);
        assertTrue(open.audio);
        assertEquals(44100, open.sampleRate);
        assertEquals(2, open.channelCount);
        MsgLiveData frame = classroom.receive(MsgLiveData.class);
        assertTrue(frame.audio);
        assertEquals("ADTS sync word", 0xFFF9, ((frame.data[0] & 0xFF) << 8) | (frame.data[1] & 0xFF));
        assertEquals("ADTS frame length", frame.dataLength, ((frame.data[3] & 3) << 11) | ((frame.data[4] & 0xFF) << 3) | ((frame.data[5] & 0xFF) >> 5));

        microphone.performClick();
        assertTrue(classroom.receive(MsgLiveClose.class).audio);
        assertNull("no sound after off", classroom.teacher.take(MsgLiveData.class, 500));
    }

    @Test
    public void aClosedCameraScreenStaysClosedWhenTheClassReconnects() throws Exception {
        ActivityController<CameraLiveActivity> controller = Robolectric.buildActivity(CameraLiveActivity.class).setup();
        View recorder = controller.get().findViewById(IdRes.recorder);
        controller.pause().stop().destroy();
        assertEquals(View.GONE, recorder.getVisibility());

        classroom.teacher.close();
        await("offline after the server went away", () -> !classroom.student.isConnected());
        try (TeacherServer again = new TeacherServer(classroom.host, TeacherServer.DEFAULT_PORT)) {
            await("joined again", () -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return classroom.student.isConnected();
            });
            assertEquals("the camera stays closed", View.GONE, recorder.getVisibility());
        }
    }
}
