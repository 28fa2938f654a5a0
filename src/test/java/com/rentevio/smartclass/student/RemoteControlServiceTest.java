/*
 * Runs a student through a ClassroomFixture, whose teacher server talks to the real
 * RemoteControlService. Each test joins the class, has the teacher send one kind of message or
 * change the connection, and then waits until the student side shows the effect. The effects
 * checked are the main screen's texts, the service's state, stored preferences, overlay windows
 * and notifications. The fixture is rebuilt before and closed after every test, so no session
 * carries over.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import teacher.TeacherServer;

/** The student joins the teacher's class and follows the session, through the real service. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        classroom = new ClassroomFixture();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private String notificationText() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Reads the text of the last notification in the shadow's list, which is the one the
        // status checks rely on.
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void joinsTheClassAndShowsTheSession() throws Exception {
        // The teacher's name is set before joining so the session info the student receives
        // already carries it.
        classroom.teacher.session.teacherName = "Ms Li";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        classroom.joinClass();

        // Joining sends a register message typed as a student, then student info in reply to the
        // session info.
        assertEquals(MsgHDRegisterInfo.USER_TYPE_STUDENT, classroom.receive(MsgHDRegisterInfo.class).userType);
        assertNotNull("student info answers the session info", classroom.receive(MsgHDStudentInfo.class));
        assertEquals(app.getString(R.string.student_notification_online), text(main.findViewById(R.id.main_status)));
        assertEquals("Teacher: Ms Li", text(main.findViewById(R.id.main_teacher)));
        assertEquals("Class: Class 1", text(main.findViewById(R.id.main_class)));
        assertEquals(app.getString(R.string.student_notification_online), notificationText());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Tapping the status notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scoreReachesTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        classroom.joinClass();
        MsgCredit credit = new MsgCredit();
        credit.score = 42;
        classroom.teacher.send(credit);
        // The score travels from the teacher's MsgCredit to both the main screen text and the
        // service's getScore.
        await("score shown", () -> "Score: 42".equals(text(main.findViewById(R.id.main_score))));
        assertEquals(42, classroom.student.getScore());
    }

    @Test
    public void settingsKeepThePlatformUrl() {
        classroom.joinClass();
        MsgSettings settings = new MsgSettings();
        settings.platformUrl = "http://portal.test/";
        classroom.teacher.send(settings);
        await("platform url saved", () -> "http://portal.test/".equals(PlatformPrefs.getPlatformUrl()));
    }

    @Test
    public void reviewShowsPraiseForFiveSeconds() {
        classroom.joinClass();
        MsgReview review = new MsgReview();
        review.category = MsgReview.CATEGORY_PRAISE;
        review.optionTag = "Well answered";
        classroom.teacher.send(review);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        await("praise shown", () -> shownText(windows, "Well answered") != null);
        assertEquals(app.getColor(R.color.review_praise),
                ((android.graphics.drawable.ColorDrawable) shownText(windows, "Well answered").getBackground()).getColor());
        // Advances the looper clock by five seconds; by then the praise window is gone.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(null, shownText(windows, "Well answered"));
    }

    private static View shownText(WindowManager windows, String text) {
        // Only the window manager's top-level views are checked, so this finds overlays that are a
        // TextView themselves.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void reconnectsAfterTheServerWentAway() throws Exception {
        classroom.joinClass();
        classroom.teacher.close();
        // Closing the teacher's server makes the student drop to offline and switch the
        // notification text.
        await("offline after the server went away", () -> !classroom.student.isConnected());
        assertEquals(app.getString(R.string.student_notification_offline), notificationText());

        // A new server on the same host and default port must be found again by the student's own
        // retry. The try block closes it after the check.
        try (TeacherServer again = new TeacherServer(classroom.host, TeacherServer.DEFAULT_PORT)) {
            await("joined again 15 s later", () -> {
                // Each poll advances the looper clock by one second, so retries scheduled on the
                // main looper come due without waiting in real time.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return classroom.student.isConnected();
            });
            assertNotNull(again.take(MsgHDStudentInfo.class, 5000));
        }
    }

    @Test
    public void findsTheTeacherByDiscovery() throws Exception {
        // The default fixture is closed before the second is built, so the two never run at once.
        // The second is built from a fresh random UUID string.
        classroom.close();
        classroom = new ClassroomFixture(UUID.randomUUID().toString());
        classroom.joinClass();
        assertEquals("Class 1", classroom.student.getClassName());
    }

    @Test
    public void shutdownLeavesTheClass() {
        classroom.joinClass();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // After ACTION_SHUTDOWN the student must be offline and the teacher must count no
        // students.
        await("disconnected on shutdown", () -> !classroom.student.isConnected()
                && classroom.teacher.getStudentCount() == 0);
    }
}
