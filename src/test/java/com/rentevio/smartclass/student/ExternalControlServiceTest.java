/*
 * Plays another app against ExternalControlService's binder: setUp builds the service directly and
 * wraps its onBind result in ExternalHost, and ClassroomFixture supplies the teacher's side. Each
 * test sends transaction codes and then checks the permission screen it leads to, the listener
 * events, the register and student-info messages the teacher receives, and the user saved in the
 * SmartClassApi singleton. The singleton and the class id last across the tests of one run, so
 * each test sets up what it relies on.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.rentevio.smartclass.msg.MsgChatMessage;
import com.rentevio.smartclass.msg.MsgChatRoom;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.student.api.SmartClassApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.UUID;

/** Another app logs the student in and out and watches the state through ExternalControlService's binder. */
@RunWith(RobolectricTestRunner.class)
public class ExternalControlServiceTest {
    /**
     * Random, and shared by every test in the class, so this run's class differs from any other
     * run's.
     */
    private static final String CLASS_ID = "c3-" + UUID.randomUUID();
    private final SmartClassApi api = SmartClassApi.getInstance();
    private ClassroomFixture classroom;
    private ExternalHost host;

    /** The student joins by discovery, so a new login joins again under the new user. */
    @Before
    public void setUp() throws Exception {
        classroom = new ClassroomFixture(CLASS_ID);
        // onBind is called on a created service instead of going through bindService, so calls and
        // callbacks stay in-process.
        host = new ExternalHost(Robolectric.buildService(ExternalControlService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    @Test
    public void startAsksForTheMissingPermissions() throws Exception {
        // START does not ask by itself: after the main looper idles, the service has started
        // ExternalRequestPermissions, and that screen makes the request.
        host.call(ExternalHost.START);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExternalRequestPermissions.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ExternalRequestPermissions.class, started).setup().get();
        // Compared as lists, so the three permissions must be requested in this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void logsInAndOutAndReportsTheClass() throws Exception {
        // The listener is added before the join, so the join gives the first onConnected.
        host.call(ExternalHost.ADD_CONNECTION_STATE_LISTENER, host.connectionListener);
        classroom.joinClass();
        assertEquals(1, host.call(ExternalHost.IS_MIC_ON));

        host.call(ExternalHost.LOGIN, "s7", "Wang Fang", "http://portal.test/s7.png", CLASS_ID, "Class 3");
        // A login while in class leaves and rejoins as the new user, which gives three events; the
        // await also waits for the connection to return.
        await("out of class and in again", () -> host.events.size() == 3 && classroom.student.isConnected());
        assertEquals(Arrays.asList("onConnected", "onDisconnected", "onConnected"), host.events);
        MsgHDRegisterInfo register;
        // Register messages from the first join may still be queued and are skipped until s7's
        // arrives; a null receive ends the loop and fails the next check.
        do {
            register = classroom.receive(MsgHDRegisterInfo.class);
        } while (register != null && !"s7".equals(register.uniqueId));
        assertEquals("the new user joins", "s7", register.uniqueId);
        // The account doubles as the user id.
        assertEquals(Arrays.asList("s7", "s7", "Wang Fang", "http://portal.test/s7.png", CLASS_ID, "Class 3"), Arrays.asList(
                api.getAccount(), api.getUserId(), api.getAlias(), api.getAvatar(), api.getClassId(), api.getClassName()));
        assertEquals(1, host.call(ExternalHost.IS_SCREEN_ON));

        // IS_PLAYING and IS_LOCKED are called for their effects, and their replies are not
        // checked.
        host.call(ExternalHost.IS_PLAYING);
        await("logged out, out of class", () -> !classroom.student.isConnected() && host.events.size() == 4);
        assertEquals(0, host.call(ExternalHost.IS_SCREEN_ON));
        host.call(ExternalHost.IS_LOCKED);
        await("logged in, back in class", () -> classroom.student.isConnected());
        assertEquals(1, host.call(ExternalHost.IS_SCREEN_ON));

        host.call(ExternalHost.STOP);
        await("session cleared, out of class", () -> !classroom.student.isConnected());
        assertEquals(0, host.call(ExternalHost.IS_CONNECTED));
        assertEquals(0, host.call(ExternalHost.IS_MIC_ON));
    }

    @Test
    public void aliasAndPhotoReachTheTeacherAndUnreadChatTheHost() throws Exception {
        // The user is saved before the join, so the join already carries s7; the student info sent
        // at the join is read and dropped, leaving the next two to come from the alias and photo
        // calls.
        api.saveUser("s7", "Wang Fang", null, CLASS_ID, "Class 3");
        host.call(ExternalHost.ADD_CHAT_UNREAD_MESSAGE_LISTENER, host.unreadListener);
        classroom.joinClass();
        classroom.receive(MsgHDStudentInfo.class);

        host.call(ExternalHost.SEND_MESSAGE, "Fang");
        ShadowLooper.idleMainLooper();
        assertEquals("Fang", classroom.receive(MsgHDStudentInfo.class).name);
        host.call(ExternalHost.SEND_COMMAND, "http://portal.test/fang.png");
        ShadowLooper.idleMainLooper();
        assertEquals("http://portal.test/fang.png", classroom.receive(MsgHDStudentInfo.class).avatar);

        teacherWrites(classroom, "s7", "Hello");
        await("unread count reported", () -> host.events.contains("onUnreadMessage(1)"));
        assertEquals(1, host.call(ExternalHost.GET_STATUS));

        host.call(ExternalHost.RESET);
        // Checked without a wait, so the reset callback arrives before the transaction returns.
        assertEquals("onUnreadMessage(0)", host.events.get(host.events.size() - 1));
        assertEquals(0, host.call(ExternalHost.GET_STATUS));
    }

    /** The teacher opens a chat room with the student and writes in it. */
    static void teacherWrites(ClassroomFixture classroom, String studentId, String text) {
        // Room r1, with t1 and the given student as members, is sent before a message whose sender
        // t1 belongs to it.
        MsgChatRoom room = new MsgChatRoom();
        room.roomId = "r1";
        room.members = new MsgChatRoom.Member[]{new MsgChatRoom.Member(), new MsgChatRoom.Member()};
        room.members[0].id = "t1";
        room.members[1].id = studentId;
        classroom.teacher.send(room);
        MsgChatMessage message = new MsgChatMessage();
        message.id = "m1";
        message.fromMember = "t1";
        message.text = text;
        classroom.teacher.send(message);
    }
}
