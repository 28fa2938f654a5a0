/*
 * Drives the student's desktop-live screen from the teacher's side: the classroom fixture joins a
 * class, the teacher sends a switch message, and the test catches the screen launch, builds it
 * with Robolectric and hands it a surface. Frames come from either a ScreenStream or a hand-framed
 * socket and reach a shadow H.264 decoder, which records every input buffer in decoded for the
 * tests to poll. tearDown destroys the screen before it closes the stream and the classroom.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.comm.net.msg.Message2;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.remote.AppGlobals;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.student.api.FileOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import peer.ScreenStream;

/**
 * The teacher's desktop live, through the service, its handler and the screen: the teacher opens
 * and closes it, the stream's frames reach the decoder, Save keeps the captured picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopLiveTest {
    /**
     * Written by the decoder callback and polled by await, so it is a thread-safe list; each test
     * gets a new instance and so starts empty.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private ClassroomFixture classroom;
    private ActivityController<DesktopLiveActivity> controller;
    /** The teacher's desktop stream, closed after the screen (a stream lost earlier restarts it). */
    private Closeable desktop;

    @Before
    public void setUp() throws Exception {
        classroom = new ClassroomFixture().joinClass();
        // Robolectric's decoder passes each input through: the test sees what reaches it
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            // Copies only the bytes between position and limit, so each entry is exactly one
            // queued input; the 1 << 20 (1,048,576-byte) sizes bound one buffer.
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decoded.add(frame);
        }));
    }

    @After
    public void tearDown() throws IOException {
        // controller stays null if a test fails before open(), and the guard keeps an exception
        // here from skipping the stream and classroom cleanup.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (desktop != null) {
            desktop.close();
        }
        classroom.close();
    }

    /**
     * Sends the teacher's desktop-live switch and asserts that the launch that follows targets
     * DesktopLiveActivity; open and close both go through it, so a close must also send an intent
     * to that screen.
     */
    private Intent teacherSwitches(int action) {
        classroom.teacher.send(new MsgSwitchButton(action, MsgSwitchButton.TASK_DESKTOP_LIVE));
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes what it returns, so the array carries the intent out of
        // the lambda and the short-circuit keeps it once found.
        await("the live screen is started", () -> started[0] != null
                || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(DesktopLiveActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The teacher opens the live view; the screen starts as Android would, with its surface. */
    private DesktopLiveActivity open() {
        Intent intent = teacherSwitches(MsgSwitchButton.ACTION_REQ_OPEN);
        // The port extra defaults to 0 here, so a missing extra fails the check.
        assertEquals(classroom.host, intent.getStringExtra("host"));
        assertEquals(AppGlobals.portMain, intent.getIntExtra("port", 0));
        controller = Robolectric.buildActivity(DesktopLiveActivity.class, intent).setup();
        final Surface surface = new Surface(new SurfaceTexture(0));
        controller.get().surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        return controller.get();
    }

    @Test
    public void theTeacherOpensTheLiveViewOnItsStreamAndClosesIt() throws Exception {
        // Takes the place at classroom.host and portMain that the second test fills with a bare
        // ServerSocket, and exists before open() so the screen has something to connect to.
        desktop = new ScreenStream(classroom.host, AppGlobals.portMain, 320, 192, 20);
        DesktopLiveActivity activity = open();
        await("frames reach the decoder", () -> decoded.size() >= 2);
        // The fifth byte of the first buffer must be 0x67, the SPS marker the message names, so
        // parameter data reaches the decoder ahead of the first key frame.
        assertEquals("SPS in front of the key frame", 0x67, decoded.get(0)[4]);
        controller.newIntent(teacherSwitches(MsgSwitchButton.ACTION_REQ_CLOSE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesReachTheDecoderInOrderFromTheFirstKeyFrame() throws Exception {
        // The test itself serves the stream here, with a backlog of 1; keeping it in desktop lets
        // tearDown close it.
        ServerSocket server = new ServerSocket(AppGlobals.portMain, 1, InetAddress.getByName(classroom.host));
        desktop = server;
        open();
        MsgLiveOpen live = new MsgLiveOpen();
        live.width = 320;
        live.height = 192;
        // no frame rate announced; a frame before the stream opens, a delta before the key frame
        Message2[] stream = {new MsgLiveData(new byte[]{1}, true), live, new MsgLiveData(new byte[]{2}, false),
                new MsgLiveData(new byte[]{3}, true), new MsgLiveData(new byte[]{4}, false)};
        // accept() blocks until the opened screen connects.
        OutputStream out = server.accept().getOutputStream();
        for (Message2 msg : stream) {
            byte[] body = msg.toBytes();
            // Each message goes out as a 4-byte little-endian length and then its body; a 10-byte
            // body is preceded by 0A 00 00 00.
            out.write(ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array());
        }
        await("frames reach the decoder", () -> decoded.size() >= 2);
        // {1} came before MsgLiveOpen and {2} is a delta before any key frame, so both are dropped
        // and {3}, then {4}, are the first inputs.
        assertArrayEquals(new byte[]{3}, decoded.get(0));
        assertArrayEquals(new byte[]{4}, decoded.get(1));
    }

    @Test
    public void saveKeepsTheCapturedPictureInTheDrawingsFolder() {
        DesktopLiveActivity activity = open();
        // The folder may keep pictures from earlier tests, so the check is on growth by one.
        int before = pictures().size();
        activity.findViewById(R.id.save).performClick();
        String saved = activity.getString(R.string.drawing_screenshot_successful);
        await("the picture is saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, pictures().size());
        assertTrue(pictures().get(0).length() > 0);
    }

    private static List<File> pictures() {
        // Only .jpg names count; listFiles gives null when the folder is absent or unreadable,
        // which becomes an empty list.
        File[] files = FileOpener.drawingsDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }
}
