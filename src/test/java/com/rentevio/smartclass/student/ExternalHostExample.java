/*
 * Prints a walk-through of the host launcher's calls instead of asserting: each step calls
 * ExternalControlService through ExternalHost, waits for the effect, and show prints the call, the
 * state it left and any callbacks since the last print. The system helper and the control service
 * are registered with Robolectric's shadow application before bindService, so both answer with
 * real binders. The order is fixed: bind, listen, join, log in, change the alias and photo,
 * receive chat, reset, install an APK, log out and stop.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.rentevio.core.system.SystemControlService;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.rentevio.smartclass.student.custom.PackageInstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

/**
 * README example, not a test (surefire's patterns leave it out): the host launcher's part. The
 * student app runs in Robolectric with a teacher stand-in found by discovery on loopback and the
 * system helper stand-in; the host binds ExternalControlService, logs a student in, reads the
 * state and unread count, gets the listener callbacks and logs out. An APK opened on the tablet
 * meanwhile goes through the install screen and the helper.
 * Run: mvn -B -q test -Dtest=ExternalHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalHostExample {
    private ExternalHost host;
    /**
     * Index into host.events of the first callback not yet printed; show advances it, and the
     * awaits count new events from it.
     */
    private int seen;

    private void show(String call, String effect) {
        // Drains events from seen onward, so each callback is printed once; when there are none,
        // the suffix is left off.
        StringBuilder events = new StringBuilder();
        while (seen < host.events.size()) {
            events.append(' ').append(host.events.get(seen++));
        }
        System.out.println("[host] " + call + " -> " + effect + (events.length() > 0 ? "; callbacks:" + events : ""));
    }

    private String state() throws Exception {
        // Four separate transactions; GET_STATUS gives the unread chat count.
        return "isConnected " + host.call(ExternalHost.IS_CONNECTED) + ", isScreenOn " + host.call(ExternalHost.IS_SCREEN_ON)
                + ", isMicOn " + host.call(ExternalHost.IS_MIC_ON) + ", getStatus " + host.call(ExternalHost.GET_STATUS);
    }

    /** The next student info the teacher got that matches, skipping older ones. */
    private static MsgHDStudentInfo infoWhere(ClassroomFixture classroom, Predicate<MsgHDStudentInfo> match) throws Exception {
        MsgHDStudentInfo info;
        // Returns null once the teacher has no more messages, and then the caller's .name or
        // .avatar throws.
        do {
            info = classroom.receive(MsgHDStudentInfo.class);
        } while (info != null && !match.test(info));
        return info;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmartClassApi api = SmartClassApi.getInstance();
        // Android's part: the helper app and the exported service answer bindService with their binders.
        Intent helper = new Intent().setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        // Registered first, so any later bindService for the helper's component gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(helper, helper.getComponent(),
                Robolectric.buildService(SystemControlService.class).create().get().onBind(helper));
        // try-with-resources closes the classroom whether the walk-through ends or fails.
        try (ClassroomFixture classroom = new ClassroomFixture("class-3")) {
            Intent intent = new Intent().setClassName(app.getPackageName(), ExternalControlService.class.getName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(ExternalControlService.class, intent).create().get().onBind(intent));

            // host is assigned only in the connection callback, so the await below holds every
            // call until it is set.
            app.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    host = new ExternalHost(binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            await("bound", () -> host != null);
            // Both listeners are added before the join, so its onConnected shows in the first
            // printed callbacks.
            host.call(ExternalHost.ADD_CONNECTION_STATE_LISTENER, host.connectionListener);
            host.call(ExternalHost.ADD_CHAT_UNREAD_MESSAGE_LISTENER, host.unreadListener);
            show("bindService " + intent.getComponent().flattenToShortString() + ", add both listeners", state());
            classroom.joinClass();
            show("(tablet user " + api.getUserId() + " joins the class by discovery)", state());

            host.call(ExternalHost.LOGIN, "s7", "Wang Fang", "http://portal.test/s7.png", "class-3", "Class 3");
            // Logging in while in class gives two callbacks past seen, a disconnect and a
            // reconnect, before the student is connected again.
            await("in class again", () -> host.events.size() - seen == 2 && classroom.student.isConnected());
            show("login(s7, Wang Fang, http://portal.test/s7.png, class-3, Class 3)", "portal user " + api.getUserId()
                    + " " + api.getAlias() + " " + api.getAvatar() + " " + api.getClassName() + " rejoins; " + state());

            host.call(ExternalHost.SEND_MESSAGE, "Fang");
            // The alias is awaited in the API first, and then infoWhere skips student infos sent
            // before the change.
            await("alias sent", () -> "Fang".equals(api.getAlias()));
            show("sendMessage(Fang)", "alias " + api.getAlias() + ", teacher gets MsgHDStudentInfo name "
                    + infoWhere(classroom, info -> "Fang".equals(info.name)).name);
            host.call(ExternalHost.SEND_COMMAND, "http://portal.test/fang.png");
            await("photo sent", () -> "http://portal.test/fang.png".equals(api.getAvatar()));
            show("sendCommand(http://portal.test/fang.png)", "teacher gets MsgHDStudentInfo avatar "
                    + infoWhere(classroom, info -> "http://portal.test/fang.png".equals(info.avatar)).avatar);

            ExternalControlServiceTest.teacherWrites(classroom, "s7", "Hello class");
            // Any new callback past seen is taken as the unread report.
            await("unread", () -> host.events.size() > seen);
            show("(teacher writes in the class chat)", state());
            host.call(ExternalHost.RESET);
            show("reset()", state());

            // pushed.apk must be on the test classpath; otherwise getResource returns null and
            // getPath throws.
            File apk = new File(getClass().getResource("/pushed.apk").getPath());
            Activity screen = Robolectric.buildActivity(PackageInstallerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk))).setup().get();
            // The install screen finishes on its own; the helper's recorded calls and the last
            // toast are then printed.
            await("install screen closed", screen::isFinishing);
            System.out.println("[tablet] install screen on " + apk.getName() + ": helper got " + SystemControlService.calls
                    + ", toast '" + ShadowToast.getTextOfLatestToast() + "', screen closed");

            // IS_PLAYING logs out, which takes the student out of class and adds a callback.
            host.call(ExternalHost.IS_PLAYING);
            await("out of class", () -> !classroom.student.isConnected() && host.events.size() > seen);
            show("isPlaying() (log out)", state());
            host.call(ExternalHost.STOP);
            // STOP clears the saved session, which shows here as a null user id.
            await("session cleared", () -> api.getUserId() == null);
            show("stop()", state());
        }
    }
}
