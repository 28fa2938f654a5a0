/*
 * Messages from the teacher, sent through ClassroomFixture, start two flows on this device. A
 * MsgEditText opens TextEditorActivity, whose completed text goes back as MsgEditText. A
 * startCapture command asks for screen-capture consent and then mirrors the screen through an
 * H.264 encoder. The peer receives a connect command, MsgLiveOpen and key frames, until
 * stopCapture brings MsgLiveClose and a disconnect. Private fields of the student's handler are
 * read by reflection to push a frame into the encoder.
 */
package com.rentevio.remote;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.widget.EditText;

import com.android.grafika.CameraLiveActivityTest;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.smartclass.student.ClassroomFixture;
import com.rentevio.smartclass.student.ScreenshotActivity;
import com.rentevio.smartclass.student.handler.MiracastHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the teacher asks of this device's screen and text: mirroring it to a host, and editing the
 * peer's text here (against the teacher stand-in, the peer).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorAndTextEditorTest {
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        classroom = ClassroomFixture.joinWithRemoteSession();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    private Intent started(String what) {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda keep the first started intent across polls; once
        // one is found, later starts are not read.
        await(what, () -> intent[0] != null || (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void thePeersTextIsEditedHereAndSentBack() throws Exception {
        MsgEditText request = new MsgEditText();
        request.content = "draft";
        classroom.teacher.send(request);
        Intent intent = started("the editor opens");
        // The editor is built from the captured intent, as Android would start it.
        ActivityController<TextEditorActivity> editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup();
        EditText text = editor.get().findViewById(R.id.editText);
        assertEquals("draft", text.getText().toString());
        text.setText("final text");
        // The complete action sends the edited text back to the peer as MsgEditText.
        shadowOf(editor.get()).clickMenuItem(R.id.action_complete);
        assertEquals("final text", classroom.receive(MsgEditText.class).content);
        editor.pause().stop().destroy();
    }

    @Test
    public void theTeacherMirrorsThisScreenToAHost() throws Exception {
        // the host's H.264 encoder
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        MsgSessionCommand start = new MsgSessionCommand("startCapture", 0);
        // The first URI is the address of the host to mirror to, and the connect command must
        // carry it back.
        start.uris = new String[]{"10.0.0.9"};
        classroom.teacher.send(start);
        // Two seconds of main-looper time let delayed work run before the consent activity's start
        // is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the student is asked for the screen capture and agrees: the platform's projection
        assertEquals(ScreenshotActivity.class.getName(), started("the consent is asked").getComponent().getClassName());
        classroom.grantScreenCapture();

        MsgSessionCommand connect;
        // Other session commands are skipped until connect arrives.
        do {
            connect = classroom.receive(MsgSessionCommand.class);
        } while (!"connect".equals(connect.command));
        assertEquals("10.0.0.9", connect.uris[0]);
        assertEquals(1, connect.value);
        // the screen goes into the encoder, whose stream goes to the peer
        MsgLiveOpen open = classroom.receive(MsgLiveOpen.class);
        // The width of the opened stream must be a multiple of 16.
        assertEquals(0, open.width % 16);
        // a frame the virtual display draws (in this host it draws nothing)
        List<?> modules = ReflectionHelpers.getField(classroom.student, "services");
        Object mirror = ReflectionHelpers.getField(modules.stream().filter(m -> m instanceof MiracastHandler).findFirst().get(), "mirror");
        assertNotNull("the mirror runs", mirror);
        // A frame is pushed into the encoder by hand, flagged as a key frame; the MsgLiveData the
        // peer receives must keep that flag.
        CameraLiveActivityTest.drawFrame(ReflectionHelpers.getField(mirror, "encoder"), new byte[]{0, 0, 0, 1, 0x65, 1}, true);
        assertTrue("frames reach the peer", classroom.receive(MsgLiveData.class).keyFrame);

        // stopCapture must end the stream with MsgLiveClose, and then a disconnect command
        // follows.
        classroom.teacher.send(new MsgSessionCommand("stopCapture", 0));
        assertNotNull("the stream ends", classroom.receive(MsgLiveClose.class));
        // and the peer is told
        MsgSessionCommand disconnect;
        do {
            disconnect = classroom.receive(MsgSessionCommand.class);
        } while (!"disconnect".equals(disconnect.command));
    }
}
