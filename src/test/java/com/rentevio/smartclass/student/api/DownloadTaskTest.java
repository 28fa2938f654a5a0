/*
 * Runs DownloadTask against local HTTP servers and records its callbacks as strings in events, so
 * the order and content of progress, completion and failure can be checked after await polls for
 * them. FtpStandIn serves a temporary root over HTTP for the normal and missing-file cases. A JDK
 * HttpServer covers a response that has no length. Each task downloads on its own thread, which is
 * why the checks wait on events rather than reading it straight after start().
 */
package com.rentevio.smartclass.student.api;

import static com.rentevio.smartclass.student.ClassroomFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.coolerfall.download.DownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.FtpStandIn;

/** A file fetched over HTTP into the download folder, with its progress and its end. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private File root;
    private FtpStandIn server;
    /**
     * Callbacks are appended in the order they arrive, so the last two entries show which event
     * came just before completion.
     */
    private final List<String> events = new ArrayList<>();
    private final DownloadTask.Callback callback = new DownloadTask.Callback() {
        @Override
        public void onFailed() {
            events.add("failed");
        }

        @Override
        public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onComplete(File file) {
            events.add("complete " + file.getName());
        }
    };

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("http").toFile();
        // Each test gets a fresh root, so files written by one test are never served to another.
        server = FtpStandIn.start(root, 0, 0, "student", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsIntoTheCategoryFolderAndReportsTheEnd() throws Exception {
        // Seeded random bytes give the same content on every run, so the comparison after download
        // is exact.
        byte[] content = new byte[200 * 1024];
        new Random(2).nextBytes(content);
        new File(root, "chat/s2").mkdirs();
        Files.write(new File(root, "chat/s2/notes one.pdf").toPath(), content);

        DownloadTask task = new DownloadTask(new DownloadManager(),
                server.httpUrl() + "/chat/s2/notes%20one.pdf", "chat/Bob", callback);
        assertEquals("notes one.pdf", task.getFileName());
        task.start();
        await("downloaded", () -> events.contains("complete notes one.pdf"));

        assertEquals(new File(FileOpener.downloadDir, "chat/Bob/notes one.pdf"), task.getFile());
        assertArrayEquals(content, Files.readAllBytes(task.getFile().toPath()));
        assertTrue(task.isComplete());
        // The last entry is the completion, so the one before it must be a progress report of 100.
        assertEquals("progress 100", events.get(events.size() - 2));
    }

    @Test
    public void fileSentWithoutItsLengthAlsoEnds() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // In the JDK HttpServer a length of 0 means a chunked response without Content-Length,
            // so the task cannot know the size in advance.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("page one".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        chunked.start();
        try {
            DownloadTask task = new DownloadTask(new DownloadManager(),
                    "http://127.0.0.1:" + chunked.getAddress().getPort() + "/notes.txt", null, callback);
            task.start();
            await("downloaded", () -> events.contains("complete notes.txt"));
            assertTrue(task.isUnknownLength());
            assertTrue(task.isComplete());
            assertEquals("page one", new String(Files.readAllBytes(task.getFile().toPath()), StandardCharsets.UTF_8));
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread do not
            // outlive the test.
            chunked.stop(0);
        }
    }

    @Test
    public void missingFileFails() {
        // No gone.pdf exists under root, so the request fails.
        DownloadTask task = new DownloadTask(new DownloadManager(), server.httpUrl() + "/gone.pdf", null, callback);
        task.start();
        await("failed", () -> events.contains("failed"));
        // A failed download leaves no partial file at the target path.
        assertTrue(!task.getFile().exists());
    }
}
