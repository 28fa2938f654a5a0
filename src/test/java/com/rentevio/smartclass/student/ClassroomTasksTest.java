/*
 * Drives each classroom task end to end. The local TeacherServer sends a task message and the
 * student's service reacts, by starting an activity, adding a window, capturing the screen or
 * downloading. The test then plays the student's part on the resulting screen, and receive returns
 * the reply the teacher got. Robolectric does not launch started activities, so helpers take their
 * intents from the application's shadow and build the activity from that intent. The answer-sheet
 * tests share question, row, tick and submit, which reach into the sheet fragment's view tree.
 */
package com.rentevio.smartclass.student;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;

import com.comm.net.msg.Message2;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.msg.MsgReviewPainter;
import com.rentevio.smartclass.msg.MsgScreenshot;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.msg.MsgVote;
import com.rentevio.smartclass.student.api.FileOpener;
import com.sun.net.httpserver.HttpServer;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import standin.FtpStandIn;

/** The teacher starts each classroom task and gets the student's answer, through the real service. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh fixture that has already joined, and tearDown closes it.
        classroom = new ClassroomFixture().joinClass();
    }

    @After
    public void tearDown() {
        classroom.close();
    }

    /** The next activity of this class the student's app started, waiting for it. */
    static Intent started(String activity) {
        // Reads Robolectric's record of startActivity calls. The activity itself does not run
        // until a test builds it.
        return next(activity, shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity);
    }

    /** The next intent for this class that the source gives, waiting for it. */
    static Intent next(String className, Supplier<Intent> source) {
        // A one-element array lets the lambda store the match, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        await(className + " started", () -> {
            Intent intent;
            // Drains the source each round and drops intents for other classes. Once a match is
            // held, the loop is skipped. A null means nothing new yet, so await idles the looper
            // and asks again.
            while (found[0] == null && (intent = source.get()) != null) {
                if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private <T extends Message2> T answer(Class<T> type) {
        return classroom.receive(type);
    }

    private List<View> windows() {
        // Views the student added through the WindowManager, as Robolectric's shadow recorded
        // them. The lock and race overlays show up here, not as activities.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void voteOpensTheScreenAndATapSendsTheTicket() throws Exception {
        MsgVote start = new MsgVote();
        start.action = MsgVote.ACTION_START;
        start.candidates = new MsgVote.Candidate[]{new MsgVote.Candidate("a", "Ann", null), new MsgVote.Candidate("b", "Bo", null)};
        classroom.teacher.send(start);
        // The grid gets one child per candidate, hence the count of 2.
        VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, started(VoteActivity.class.getName())).setup().get();
        GridLayout grid = vote.findViewById(R.id.gridLayout);
        assertEquals(2, grid.getChildCount());

        grid.getChildAt(0).performClick();
        MsgVote ticket = answer(MsgVote.class);
        assertEquals(2, ticket.action);
        assertArrayEquals(new String[]{"a"}, ticket.tickets);

        // Tapping Bo while Ann is chosen gives two messages: action 3 taking back "a", then one
        // carrying "b". Afterwards Bo's cell is activated.
        grid.getChildAt(1).performClick();
        MsgVote withdrawn = answer(MsgVote.class);
        assertEquals(3, withdrawn.action);
        assertArrayEquals(new String[]{"a"}, withdrawn.tickets);
        assertArrayEquals(new String[]{"b"}, answer(MsgVote.class).tickets);
        assertTrue(grid.getChildAt(1).isActivated());

        MsgVote stop = new MsgVote();
        stop.action = MsgVote.ACTION_STOP;
        classroom.teacher.send(stop);
        // Stop reaches the screen as a new start of VoteActivity with finish set, not as a direct
        // finish.
        assertTrue(started(VoteActivity.class.getName()).getBooleanExtra("finish", false));

        BaseActivity.launchClearingTask(vote, VoteActivity.class);
        assertTrue("closed from a screen, the screens above go too",
                (started(VoteActivity.class.getName()).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lockKeepsTheScreenCoveredUntilTheTeacherUnlocks() {
        classroom.teacher.send(new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_OPEN, MsgSwitchButton.TASK_LOCK_ALL));
        await("locked", () -> windows().size() == 1);
        View lock = windows().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lock.getLayoutParams().width);
        // A zero FLAG_NOT_FOCUSABLE bit means the full-width lock window can take focus and key
        // input.
        assertEquals(0, ((WindowManager.LayoutParams) lock.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        classroom.teacher.send(new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_CLOSE, MsgSwitchButton.TASK_LOCK_ALL));
        await("unlocked", () -> windows().isEmpty());

        MsgSwitchButtonState state = new MsgSwitchButtonState();
        state.taskLockAllActivated = true;
        classroom.teacher.send(state);
        // Checking the width in the same condition makes sure the full cover is what came back,
        // not just any single window.
        await("locked again by the tasks' state, and no race", () -> windows().size() == 1
                && windows().get(0).getLayoutParams().width == WindowManager.LayoutParams.MATCH_PARENT);
        // Closing the teacher ends the class, and the student must take the lock down by itself.
        classroom.teacher.close();
        await("unlocked when the class ends", () -> windows().isEmpty());
    }

    @Test
    public void raceButtonTellsTheTeacherOnce() throws Exception {
        classroom.teacher.send(new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_OPEN, MsgSwitchButton.TASK_RACE));
        await("race button shown", () -> windows().size() == 1);
        // The press sends REQ_OPEN with TASK_RACE back to the teacher and removes the button, so
        // it cannot be pressed a second time.
        windows().get(0).performClick();
        MsgSwitchButton pressed = answer(MsgSwitchButton.class);
        assertEquals(MsgSwitchButton.TASK_RACE, pressed.taskId);
        assertEquals(MsgSwitchButton.ACTION_REQ_OPEN, pressed.action);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void teacherGetsTheCanvasAndItsHistory() throws Exception {
        DrawingView canvas = new DrawingView(app);
        // Measured and laid out at 200×100 so the canvas has a size to draw. The review history
        // below reports that 200 as its width.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 200, 100);
        classroom.student.setDrawingView(canvas);

        MsgScreenshot request = new MsgScreenshot();
        request.action = MsgScreenshot.ACTION_OPEN;
        classroom.teacher.send(request);
        MsgScreenshot shot = answer(MsgScreenshot.class);
        // The image bytes start at dataOffset, not at index 0 of data.
        assertEquals(0xFF, shot.data[shot.dataOffset] & 0xFF);
        assertEquals(0xD8, shot.data[shot.dataOffset + 1] & 0xFF);

        MsgReviewPainter review = new MsgReviewPainter();
        review.action = MsgReviewPainter.ACTION_REQUEST;
        classroom.teacher.send(review);
        MsgReviewPainter drawings = answer(MsgReviewPainter.class);
        assertEquals(MsgReviewPainter.ACTION_RESPONSE, drawings.action);
        assertTrue(drawings.drawings, drawings.drawings.contains("\"width\":200"));
    }

    @Test
    public void withoutACanvasTheWholeScreenIsCapturedThroughTheGrantedProjection() {
        // No canvas is set in this test, so the screenshot must come from the projection. It shows
        // up as a virtual display named screenshot.
        classroom.grantScreenCapture();
        MsgScreenshot request = new MsgScreenshot();
        request.action = MsgScreenshot.ACTION_OPEN;
        classroom.teacher.send(request);
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        await("the capture's virtual display", () -> Arrays.stream(displays.getDisplays()).anyMatch(display -> "screenshot".equals(display.getName())));
    }

    @Test
    public void upgradeDownloadCompletesAndGoesToTheInstaller() throws Exception {
        byte[] body = "not really an apk".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress. Binding to
        // the fixture's host keeps the server on this test's own address.
        HttpServer server = HttpServer.create(new InetSocketAddress(classroom.host, 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File file = new File(FileOpener.downloadDir, "student-2.apk");
            // Deleting first stops a file left by an earlier run from passing the byte comparison.
            file.delete();
            classroom.student.requestUpgrade("http://" + classroom.host + ":" + server.getAddress().getPort() + "/student-2.apk");
            // The download task is queued within requestUpgrade itself, before any looper idling.
            assertEquals(1, classroom.student.getDownloadTasks().size());
            // The file is compared only after the installer's intent arrives, which is the point
            // the test treats as the end of the download.
            Intent install = started("com.rentevio.core.system.PackageInstallerActivity");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            server.stop(0);
        }
    }

    private ActivityController<QAActivity> question(int action, String content) {
        MsgQA msg = new MsgQA();
        msg.action = action;
        msg.content = content;
        classroom.teacher.send(msg);
        // setup runs create, start and resume, so the answer sheet exists before the helpers look
        // for it.
        return Robolectric.buildActivity(QAActivity.class, started(QAActivity.class.getName())).setup();
    }

    private static ViewGroup row(QAActivity qa, int index) {
        // Idling first lets pending fragment transactions commit. Only then can the sheet be found
        // by its class-name tag.
        ShadowLooper.idleMainLooper();
        Fragment sheet = qa.getSupportFragmentManager().findFragmentByTag(QaAnswerSheetFragment.class.getName());
        return (ViewGroup) ((ViewGroup) sheet.getView().findViewById(R.id.answerSheet)).getChildAt(index);
    }

    private static void tick(QAActivity qa, int index, int option) {
        ((ViewGroup) row(qa, index).findViewById(R.id.options)).getChildAt(option).performClick();
    }

    /**
     * The submit button is looked up three parents above the first row, so this depends on how the
     * sheet's layout is nested.
     */
    private static void submit(QAActivity qa) {
        ((View) row(qa, 0).getParent().getParent().getParent()).findViewById(R.id.submit).performClick();
    }

    @Test
    public void questionOpensTheSheetAndTheAnswerReachesTheTeacher() {
        // Type index 0 with 4 options and 2 questions gives two rows of four choices. The session
        // id 7 comes back as the answer's id.
        QAActivity qa = question(MsgQA.REQ_START, "{\"qa_session_id\":7,\"qa_type_index\":0,\"qa_option_count\":4,\"qa_question_count\":2}").get();
        MsgQA started = answer(MsgQA.class);
        assertEquals(MsgQA.RSP_START, started.action);
        assertEquals(null, started.err);
        // Single choice: row 1 gets option 2 and then option 3, and the second replaces the first.
        // The codes read "0100" for row 0 and "0001" for row 1, one digit per option.
        tick(qa, 0, 1);
        tick(qa, 1, 2);
        tick(qa, 1, 3);
        submit(qa);
        MsgHDQAAnswer answer = answer(MsgHDQAAnswer.class);
        assertEquals(7, answer.id);
        assertArrayEquals(new String[]{"0100", "0001"}, answer.keyCodes);

        MsgQA close = new MsgQA();
        close.action = MsgQA.REQ_CLOSE;
        classroom.teacher.send(close);
        assertTrue(started(QAActivity.class.getName()).getBooleanExtra("finish", false));
    }

    @Test
    public void stopSubmitsWhatTheYesNoSheetHolds() {
        ActivityController<QAActivity> qa = question(MsgQA.SET_CONTENT, "{\"qa_session_id\":8,\"qa_type_index\":2,\"qa_question_count\":2}");
        tick(qa.get(), 0, 1);
        MsgQA stop = new MsgQA();
        stop.action = MsgQA.STOP_ANSWER;
        classroom.teacher.send(stop);
        // Stop arrives as a new QAActivity intent. Handing that intent to the running activity
        // through newIntent is what makes it submit.
        qa.newIntent(started(QAActivity.class.getName()));
        // Yes/no rows have two options. Row 0 has option 1 ticked, giving "01", and the untouched
        // row 1 gives "00".
        assertArrayEquals(new String[]{"01", "00"}, answer(MsgHDQAAnswer.class).keyCodes);
    }

    @Test
    public void multipleChoiceThenBlankAnswers() {
        QAActivity qa = question(MsgQA.SET_CONTENT, "{\"qa_session_id\":9,\"qa_type_index\":1,\"qa_option_count\":3,\"qa_question_count\":1}").get();
        // Type 1 keeps several choices, so ticking options 0 and 2 of three gives "101".
        tick(qa, 0, 0);
        tick(qa, 0, 2);
        submit(qa);
        assertArrayEquals(new String[]{"101"}, answer(MsgHDQAAnswer.class).keyCodes);

        qa = question(MsgQA.SET_CONTENT, "{\"qa_session_id\":10,\"qa_type_index\":3,\"qa_question_count\":2}").get();
        ((EditText) row(qa, 1).getChildAt(1)).setText("  x = 4 ");
        submit(qa);
        MsgHDQAAnswer answer = answer(MsgHDQAAnswer.class);
        assertEquals(10, answer.id);
        assertArrayEquals(new String[]{"", "x = 4"}, answer.keyCodes);
    }

    @Test
    public void drawnAnswerIsUploadedByFtpAndItsUrlSent() throws Exception {
        File root = Files.createTempDirectory("ftp").toFile();
        FtpStandIn ftp = FtpStandIn.start(root, 0, 0, "student", "secret");
        try {
            classroom.teacher.session.ftpUrl = ftp.ftpUrl();
            classroom.teacher.session.httpUrl = ftp.httpUrl();
            classroom.teacher.send(classroom.teacher.session);
            // The session message carries both URLs. The test waits until the student holds the
            // FTP one before it asks the question.
            await("the session's FTP known", () -> ftp.ftpUrl().equals(classroom.student.getFtpUrl()));
            QAActivity qa = question(MsgQA.SET_CONTENT, "{\"qa_session_id\":11,\"qa_type_index\":5}").get();
            ViewGroup tools = qa.findViewById(R.id.tools);
            // The last tool button submits the drawing, which goes out as an upload and not inside
            // the answer message.
            tools.getChildAt(tools.getChildCount() - 1).performClick();
            Intent upload = next(UploadService.class.getName(), shadowOf(app)::getNextStartedService);
            // Robolectric only records started services, so the test builds the upload service
            // from the intent and runs its command here.
            Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);

            MsgHDQAAnswer answer = answer(MsgHDQAAnswer.class);
            assertEquals(11, answer.id);
            String name = Uri.parse(answer.imageUrl).getLastPathSegment();
            // The image URL is the HTTP base plus /.temp/public/ and the file name. The same
            // relative path under the FTP root holds the non-empty upload.
            assertEquals(ftp.httpUrl() + "/.temp/public/" + name, answer.imageUrl);
            assertTrue(new File(root, ".temp/public/" + name).length() > 0);
        } finally {
            ftp.stop();
        }
    }
}
