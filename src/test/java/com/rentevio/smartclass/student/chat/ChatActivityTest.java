/*
 * Drives the class chat end to end: the test plays the teacher through ClassroomFixture, sending
 * rooms and messages and receiving what the student sends, while FtpStandIn stores uploads and
 * serves them back over HTTP. Each test opens a room with openRoom, opens ChatActivity from
 * MainActivity the way a student does, then acts through views and checks what the teacher
 * received or what the list shows. Uploads run only when runUploads starts the recorded
 * UploadService intents, so attach must be followed by uploaded. Work arrives asynchronously,
 * which is why checks poll with await.
 */
package com.rentevio.smartclass.student.chat;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.msg.MsgChatMessage;
import com.rentevio.smartclass.msg.MsgChatRoom;
import com.rentevio.smartclass.student.ClassroomFixture;
import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.api.FileOpener;
import com.rentevio.smartclass.student.api.SmartClassApi;
import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;

import net.gotev.uploadservice.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;

import standin.FtpStandIn;

/** The class chat, from ChatActivity through the service to the teacher and FTP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File ftpRoot;
    private FtpStandIn ftp;
    private ClassroomFixture classroom;

    @Before
    public void setUp() throws Exception {
        ftpRoot = Files.createTempDirectory("ftp").toFile();
        // FtpStandIn must be running before the classroom starts, because the teacher's session
        // gives its URLs as the upload and download addresses.
        ftp = FtpStandIn.start(ftpRoot, 0, 0, "student", "secret");
        // The student is saved as s1, which is the member id the sent messages carry and the
        // folder its uploads go to.
        SmartClassApi.getInstance().saveUser("s1", "Me", null, "c1", "Class 1");
        classroom = new ClassroomFixture();
        classroom.teacher.session.ftpUrl = ftp.ftpUrl();
        classroom.teacher.session.httpUrl = ftp.httpUrl();
        classroom.joinClass();
    }

    @After
    public void tearDown() {
        classroom.close();
        ftp.stop();
    }

    private void openRoom() {
        MsgChatRoom room = new MsgChatRoom();
        room.roomId = "r1";
        room.roomName = "Class 1";
        // s1 is the student, so the room has the student and two others, and the title later
        // counts 3.
        room.members = new MsgChatRoom.Member[]{member("s1", "Me"), member("s2", "Bob"), member("s3", "Amy")};
        classroom.teacher.send(room);
    }

    private static MsgChatRoom.Member member(String id, String name) {
        MsgChatRoom.Member m = new MsgChatRoom.Member();
        m.id = id;
        m.name = name;
        return m;
    }

    private void receive(String id, String from, String text) {
        MsgChatMessage msg = new MsgChatMessage();
        msg.id = id;
        msg.fromRoom = "r1";
        msg.fromMember = from;
        msg.text = text;
        classroom.teacher.send(msg);
    }

    /** Opens the chat as the student does, from the main screen. */
    private ChatActivity openChat() {
        // Starting from MainActivity also checks that its chat button launches the chat.
        return openChat(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private ChatActivity openChat(MainActivity main) {
        main.findViewById(R.id.main_chat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The room reaches the chat asynchronously, so the title is polled; the member count
        // follows the room name.
        await("the room is shown", () -> title(chat).startsWith("Class 1"));
        return chat;
    }

    private static String title(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.title)).getText().toString();
    }

    private static RecyclerView.Adapter<?> messages(ChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter();
    }

    /** Runs the uploads handed to uploadservice's UploadService, as Android would start it. */
    private void runUploads() {
        Intent intent;
        // Robolectric records started services without running them, so every recorded intent is
        // drained here and only UploadService intents are created and given a start command.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (UploadService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * type is the index of the choice in the attachment dialog (0 image, 1 file in these tests);
     * result is delivered as if the picker it started had returned it.
     */
    private void attach(ChatActivity chat, int type, Intent result) {
        chat.findViewById(R.id.attachmentButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void roomArrivesAndMembersShow() {
        openRoom();
        ChatActivity chat = openChat();
        // 3 is the number of members in the room.
        assertEquals("Class 1(3)", title(chat));

        chat.findViewById(R.id.members).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        assertEquals(3, list.getAdapter().getCount());
        // Members are listed in the order the room sent them, so index 1 is s2, Bob.
        assertEquals("Bob", ((ChatMember) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void textSentReachesTheTeacher() throws Exception {
        openRoom();
        ChatActivity chat = openChat();
        TextView input = chat.findViewById(R.id.messageInput);
        input.setText("hello class");
        chat.findViewById(R.id.messageSendButton).performClick();

        MsgChatMessage sent = classroom.receive(MsgChatMessage.class);
        assertEquals("hello class", sent.text);
        assertEquals("r1", sent.fromRoom);
        assertEquals("s1", sent.fromMember);
        // A null toMember means the message is meant for the whole room.
        assertNull("to the whole room", sent.toMember);
        // Sending clears the input and lists the message locally at once.
        assertEquals("", input.getText().toString());
        assertEquals(1, messages(chat).getItemCount());
    }

    @Test
    public void incomingMessageIsUnreadUntilTheChatOpens() {
        openRoom();
        // The room must be stored before MainActivity starts, so that its chat button counts
        // unread messages.
        await("room", () -> classroom.student.getMessageHistory(null) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView chatButton = main.findViewById(R.id.main_chat);
        assertEquals("Class chat", chatButton.getText().toString());
        receive("m1", "s2", "hi from Bob");
        await("one unread message shown", () -> chatButton.getText().toString().equals("Class chat (1 new)"));

        ChatActivity chat = openChat(main);
        await("shown", () -> messages(chat).getItemCount() == 1);
        // Opening the chat marks its messages as read.
        assertEquals(0, classroom.student.getRoomUnreadCount());

        receive("m2", "s3", "and Amy");
        await("shown at once", () -> messages(chat).getItemCount() == 2);
        // A message that arrives while the chat is on screen is counted as read at once.
        assertEquals("read while the chat shows it", 0, classroom.student.getRoomUnreadCount());
    }

    @Test
    public void imageAndFileAreUploadedByFtpAndAnnounced() throws Exception {
        openRoom();
        ChatActivity chat = openChat();
        File image = new File(app.getCacheDir(), "photo.png");
        // Random pixels compress badly as a PNG, so a smaller file on the server shows that the
        // app re-encoded the image before upload.
        BufferedImage noise = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 600; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(noise, "png", image);
        attach(chat, 0, new Intent().setData(Uri.fromFile(image)));
        MsgChatMessage announced = uploaded();
        // Images go under .temp/chat/s1/ with a name chosen by the app, so only the prefix is
        // checked.
        assertTrue(announced.image, announced.image.startsWith(ftp.httpUrl() + "/.temp/chat/s1/"));
        byte[] served = fetch(announced.image);
        assertTrue("compressed before upload: " + served.length, served.length < image.length());

        File document = new File(app.getCacheDir(), "notes.pdf");
        byte[] content = new byte[300 * 1024];
        random.nextBytes(content);
        Files.write(document.toPath(), content);
        // For files, the picker's result carries the URI in the "uri" extra, not in the intent's
        // data.
        attach(chat, 1, new Intent().putExtra("uri", Uri.fromFile(document)));
        announced = uploaded();
        // Unlike the image, the file keeps its own name on the server.
        assertEquals(ftp.httpUrl() + "/.temp/chat/s1/notes.pdf", announced.file);
        assertEquals(content.length, announced.fileSize);
        assertTrue(Arrays.equals(content, fetch(announced.file)));
        assertEquals(2, messages(chat).getItemCount());
    }

    /** Runs the upload the chat started and returns the chat message announcing it. */
    private MsgChatMessage uploaded() throws Exception {
        // One-element array so the lambda can keep the message once it has been found.
        MsgChatMessage[] announced = new MsgChatMessage[1];
        await("uploaded and announced", () -> {
            runUploads();
            try {
                // Each poll first runs any uploads now queued, then waits briefly for the teacher
                // to receive an announcement; once one is found it is kept.
                return announced[0] != null || (announced[0] = classroom.teacher.take(MsgChatMessage.class, 10)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("r1", announced[0].fromRoom);
        return announced[0];
    }

    @Test
    public void anotherStudentsFileIsDownloadedWhenTapped() throws Exception {
        byte[] content = new byte[120 * 1024];
        new Random(3).nextBytes(content);
        // Placed where an upload from student s2 would be stored, so the URL below points at real
        // content.
        File shared = new File(ftpRoot, ".temp/chat/s2/report.pdf");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), content);
        openRoom();
        ChatActivity chat = openChat();
        MsgChatMessage msg = new MsgChatMessage();
        msg.id = "f1";
        msg.fromRoom = "r1";
        msg.fromMember = "s2";
        msg.file = ftp.httpUrl() + "/.temp/chat/s2/report.pdf";
        msg.fileSize = content.length;
        classroom.teacher.send(msg);
        RecyclerView list = chat.findViewById(R.id.messagesList);
        await("listed", () -> list.getChildCount() == 1);

        // The first tap starts the download; it does not open anything.
        list.getChildAt(0).performClick();
        // The newest single message before now is the file message just received.
        ChatMessage received = classroom.student.loadMessages(null, new Date(), 1).get(0);
        await("downloaded", () -> received.getAttachment().getFile() != null);
        File downloaded = received.getAttachment().getFile();
        // Saved under the sender's name, Bob, resolved from member s2.
        assertEquals(new File(FileOpener.downloadDir, "chat/Bob/report.pdf"), downloaded);
        assertTrue(Arrays.equals(content, Files.readAllBytes(downloaded.toPath())));

        // Once the file is present, a second tap opens it with a viewer.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void fileOver20MiBAndApkAreRefused() throws Exception {
        openRoom();
        ChatActivity chat = openChat();
        File big = new File(app.getCacheDir(), "big.zip");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // One byte over 20 MiB, the smallest size that is refused; setLength sets the size
            // without writing the bytes.
            f.setLength(20 * 1024 * 1024 + 1);
        }
        attach(chat, 1, new Intent().putExtra("uri", Uri.fromFile(big)));
        assertEquals(app.getString(R.string.file_size_limit), ShadowToast.getTextOfLatestToast());

        File apk = new File(app.getCacheDir(), "game.apk");
        // Only 10 bytes, so the refusal comes from the .apk type, not from the size.
        Files.write(apk.toPath(), new byte[10]);
        attach(chat, 1, new Intent().putExtra("uri", Uri.fromFile(apk)));
        assertEquals(app.getString(R.string.toast_limit_send), ShadowToast.getTextOfLatestToast());

        assertEquals(0, messages(chat).getItemCount());
        Intent started;
        // Drains the services started during the test and fails if any of them is an upload.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals("nothing uploaded", UploadService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void historyLoadsOlderMessages() throws Exception {
        openRoom();
        await("room", () -> classroom.student.getMessageHistory(null) != null);
        for (int i = 0; i < 15; i++) {
            receive("m" + i, "s2", "message " + i); // at once: several come in within one millisecond
        }
        // All 15 counted as unread, because the chat is not open.
        await("received", () -> classroom.student.getRoomUnreadCount() == 15);

        ChatActivity chat = openChat();
        // Opening lists only the newest 10, and the banner counts the other 5 (15 - 10).
        await("the newest 10 listed", () -> messages(chat).getItemCount() == 10);
        TextView banner = chat.findViewById(R.id.unreadMessage);
        assertEquals("5 new messages", banner.getText().toString());

        // Tapping the banner loads the older five, marks all as read and hides the banner.
        banner.performClick();
        await("all 15 listed", () -> messages(chat).getItemCount() == 15);
        assertEquals(0, classroom.student.getRoomUnreadCount());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
