/*
 * Starts FileHttpServer on a random loopback address set through NetUtils.PROPERTY_LOCAL_IP. It
 * checks that toUrl gives a URL on port 8009 of that address, which serves the file's bytes as
 * text/plain. A wrong file name or a folder answers 404. tearDown clears the property so that
 * later tests don't inherit the address.
 */
package com.rentevio.ik.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comm.net.NetUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** The file server the peer fetches shared files from, on this device's address (a loopback one here). */
@RunWith(RobolectricTestRunner.class)
public class FileHttpServerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty(NetUtils.PROPERTY_LOCAL_IP);
    }

    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Test
    public void servesAFileAtItsUrlAndNothingElse() throws IOException {
        // An address of its own, so builds running side by side don't meet on port 8009.
        Random random = new Random();
        String ip = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
        System.setProperty(NetUtils.PROPERTY_LOCAL_IP, ip);
        // The space and the plus in the names require the URL to encode them for the request to
        // reach the file.
        File file = new File(temp.newFolder("class 1"), "notes +1.txt");
        byte[] bytes = "the lesson's notes".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);

        FileHttpServer server = new FileHttpServer();
        server.start();
        try {
            String url = FileHttpServer.toUrl(file);
            assertTrue(url, url.startsWith("http://" + ip + ":8009/"));
            HttpURLConnection connection = get(url);
            assertEquals(200, connection.getResponseCode());
            assertEquals("text/plain", connection.getContentType());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                // Reads until -1, because a single read may return only part of the body.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                assertArrayEquals(bytes, out.toByteArray());
            }
            // Only the file name contains "notes", so the replacement points at a file that
            // doesn't exist in the same folder.
            assertEquals(404, get(url.replace("notes", "nothing")).getResponseCode());
            assertEquals("a folder is not served", 404, get(FileHttpServer.toUrl(file.getParentFile())).getResponseCode());
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            server.stop();
        }
    }
}
