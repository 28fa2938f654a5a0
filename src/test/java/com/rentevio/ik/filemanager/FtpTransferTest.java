/*
 * Drives FileViewer against a local FTP server whose root is a temporary folder, after the teacher
 * peer reports a session state that carries that server's URL. setUp first builds the peer's tree:
 * a Snapshot folder holding shot.png, and a readme.txt file. It also builds one local album image
 * that FileViewerTest's media provider lists, then starts the FTP server, joins the classroom and
 * waits until the remote service runs. The tests browse folders, download into the app's Download
 * folder and upload into the peer's Upload folder. They also check that a shared local file is
 * announced with a FileHttpServer URL that serves its bytes.
 */
package com.rentevio.ik.filemanager;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.comm.net.NetUtils;
import com.rentevio.ik.http.FileHttpServer;
import com.rentevio.ik.msg.MsgSessionCommand;
import com.rentevio.ik.msg.MsgSessionState;
import com.rentevio.remote.AppGlobals;
import com.rentevio.remote.R;
import com.rentevio.smartclass.student.ClassroomFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FtpStandIn;

/**
 * The peer's FTP folders in FileViewer: the session the teacher's peer reports names the FTP
 * stand-in; a folder lists, a file downloads and a local file uploads. A local file shared with
 * the peer reaches it as a URL of this device's file server.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest {

    /**
     * TemporaryFolder deletes both the peer root and the album after each test, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ClassroomFixture classroom;
    private FtpStandIn ftp;
    private File peerRoot;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is started, so the views FileViewer creates later begin in touch
        // mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        peerRoot = temp.newFolder("peer");
        // The result of mkdir is asserted so that a failed folder shows up here rather than as a
        // listing that never arrives.
        assertTrue(new File(peerRoot, "Snapshot").mkdir());
        // The contents fix the lengths the waits compare against: "README" is 6 bytes and "JPEG"
        // is 4.
        Files.write(new File(peerRoot, "Snapshot/shot.png").toPath(), "SHOT".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(peerRoot, "readme.txt").toPath(), "README".getBytes(StandardCharsets.UTF_8));
        File album = temp.newFolder("Album1");
        Files.write(new File(album, "a.jpg").toPath(), "JPEG".getBytes(StandardCharsets.UTF_8));
        // The provider's image list is static and outlives a test, so it is cleared before this
        // test's single path is added.
        FileViewerTest.MediaStoreProvider.images.clear();
        FileViewerTest.MediaStoreProvider.images.add(new File(album, "a.jpg").getPath());
        // Registered under the "media" authority that MediaStore queries use, so the image
        // category lists just a.jpg.
        Robolectric.setupContentProvider(FileViewerTest.MediaStoreProvider.class, "media");

        // Started before the state is built, because the state needs this server's ftpUrl.
        ftp = FtpStandIn.start(peerRoot, 0, 0, "student", "student");
        classroom = ClassroomFixture.joinWithRemoteSession();
        MsgSessionState state = new MsgSessionState();
        state.host = classroom.host;
        state.ftpUrl = ftp.ftpUrl();
        // Sent from the teacher's side, this state is what makes the peer's session, and with it
        // the FTP folders, known to the app.
        classroom.teacher.send(state);
        // Without this wait a test could open FileViewer before the state has been applied.
        await("the peer's session runs", () -> AppGlobals.getRemoteService().isRunning());
    }

    @After
    public void tearDown() {
        // The classroom closes first, so the session ends before its FTP server goes away.
        classroom.close();
        ftp.stop();
    }

    /** Runs the main looper, its clock included (the progress dialog polls), until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds. Each round advances the main looper's clock by 100 ms (50 s
        // of simulated time in all) and sleeps 10 ms of real time so that background transfer
        // threads can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked one last time so that a timeout fails with the given
        // description.
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void ftpFolderListsAndFilesDownloadAndUpload() throws Exception {
        FileViewer activity = FileViewerTest.start(false).get();
        FileViewerTest.openCategory(activity, R.id.computer);
        waitFor("the peer's root is listed", () -> FileViewerTest.names(activity).contains("readme.txt"));
        // By character code 'S' sorts before 'r', but ignoring case readme.txt would come first;
        // the folder sitting at index 0 is what this assertion checks.
        assertEquals("folders first", "Snapshot", FileViewerTest.names(activity).get(0));
        FileViewerTest.tap(activity, "Snapshot");
        waitFor("into the folder", () -> FileViewerTest.names(activity).contains("shot.png"));
        // Back must return to the parent folder rather than finish the activity, so the root
        // listing appears again.
        FileViewerTest.back(activity);
        waitFor("back at the root", () -> FileViewerTest.names(activity).contains("readme.txt"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_multi_select).isVisible());
        // In multi-select mode a tap selects readme.txt, and the fab then downloads the selection
        // into Download under the app directory.
        toolbar.getMenu().performIdentifierAction(R.id.action_multi_select, 0);
        FileViewerTest.tap(activity, "readme.txt");
        activity.findViewById(R.id.fab).performClick();
        File downloaded = new File(AppGlobals.getAppDir(), "Download/readme.txt");
        waitFor("downloaded", () -> downloaded.length() == 6);

        // Multi-select is turned on again after switching to the image category; the fab now
        // uploads the selected a.jpg into Upload under the peer's root.
        FileViewerTest.openCategory(activity, R.id.image);
        toolbar.getMenu().performIdentifierAction(R.id.action_multi_select, 0);
        FileViewerTest.tap(activity, "a.jpg");
        activity.findViewById(R.id.fab).performClick();
        File uploaded = new File(peerRoot, "Upload/a.jpg");
        waitFor("uploaded to the peer's Upload folder", () -> uploaded.length() == 4);
    }

    @Test
    public void backWhileAFolderStillLoadsKeepsTheWayBack() throws Exception {
        FileViewer activity = FileViewerTest.start(false).get();
        FileViewerTest.openCategory(activity, R.id.computer);
        waitFor("the peer's root is listed", () -> FileViewerTest.names(activity).contains("readme.txt"));
        // The row is clicked and back is pressed at once, while Snapshot is still loading. The
        // listing still arrives, and a second back must return to the root without finishing the
        // activity.
        FileViewerTest.row(activity, "Snapshot").performClick();
        FileViewerTest.back(activity);
        waitFor("the folder is listed", () -> FileViewerTest.names(activity).contains("shot.png"));
        FileViewerTest.back(activity);
        waitFor("back at the root", () -> FileViewerTest.names(activity).contains("readme.txt"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSharedLocalFileReachesThePeerAsAUrlOfThisDevice() throws Exception {
        // The local-IP property decides the address in FileHttpServer URLs; it is set to the
        // classroom host so that the URL below can be opened from here.
        System.setProperty(NetUtils.PROPERTY_LOCAL_IP, classroom.host);
        File notes = temp.newFile("notes.txt");
        Files.write(notes.toPath(), "NOTES".getBytes(StandardCharsets.UTF_8));

        FileViewer.sendUriAuto(Uri.fromFile(notes));
        MsgSessionCommand shown;
        // Other session commands are skipped until setThumbnailUri arrives; a null from receive
        // ends the loop so that the assertion reports it.
        do {
            shown = classroom.receive(MsgSessionCommand.class);
        } while (shown != null && !"setThumbnailUri".equals(shown.command));
        assertNotNull("a document is shown on the peer", shown);
        assertEquals(FileHttpServer.toUrl(notes), shown.uris[0]);
        // The 5-byte file is read with a single read into a 16-byte buffer, and its text must be
        // "NOTES".
        try (InputStream in = new URL(shown.uris[0]).openStream()) {
            byte[] bytes = new byte[16];
            assertEquals("NOTES", new String(bytes, 0, in.read(bytes), StandardCharsets.UTF_8));
        }
    }
}
