/*
 * Hosts MediaRecordFragment in a bare FragmentActivity and clicks its record and pause buttons,
 * checking the session commands the peer receives. It also applies a recording state directly
 * through RemoteSessionBinder.applyState, bypassing the network, and checks the button label, the
 * time text and the disabled audio-source control.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.ik.msg.MsgSessionState;
import com.rentevio.remote.AppResources.IdRes;
import com.rentevio.smartclass.student.ClassroomFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The recorder panel asks the peer to record and follows the state the peer reports. */
@RunWith(RobolectricTestRunner.class)
public class MediaRecordFragmentTest {

    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        classroom = ClassroomFixture.joinWithRemoteSession();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    /**
     * Skips other session commands until one with this name arrives, and returns it so its value
     * can be checked.
     */
    private MsgSessionCommand command(String name) throws InterruptedException {
        MsgSessionCommand command;
        do {
            command = classroom.receive(MsgSessionCommand.class);
        } while (!name.equals(command.command));
        return command;
    }

    @Test
    public void recordAsksThePeerWithTheTabletMicAndShowsItsState() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MediaRecordFragment fragment = new MediaRecordFragment();
        // commitNow attaches the fragment synchronously, so getView below already has the view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        View view = fragment.getView();

        view.findViewById(IdRes.record).performClick();
        // The startRecord command must carry value 1.
        assertEquals(1, command("startRecord").value);

        MsgSessionState state = new MsgSessionState();
        state.recording = true;
        // 65 000 ms is 65 s, that is 1 min 5 s, which the panel shows as "01:05" in
        // minutes:seconds.
        state.recordTime = 65_000;
        ((RemoteSessionBinder) classroom.student).applyState(state);
        // Runs the UI updates that the state change posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("Pause", ((TextView) view.findViewById(IdRes.pauseAndResume)).getText().toString());
        assertEquals("01:05", ((TextView) view.findViewById(IdRes.time)).getText().toString());
        // While recording, the audio source can't be changed.
        assertFalse(view.findViewById(IdRes.audioSource).isEnabled());

        // While recording, the button reads "Pause", so a click must send pauseRecord.
        view.findViewById(IdRes.pauseAndResume).performClick();
        command("pauseRecord");
    }
}
