package com.comm.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comm.net.msg.Message2;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** TcpClient frames on a loopback connection: what goes on the wire, and back. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    private final BlockingQueue<Message2> inbox = new LinkedBlockingQueue<>();

    private TcpClient connect(int port) throws InterruptedException {
        TcpClient client = new TcpClient("127.0.0.1", port);
        client.setReceiver((ip, data, offset, length) -> inbox.add(Message2.fromBytes(data, offset, length)));
        client.start();
        for (int i = 0; i < 1000 && !client.isConnected(); i++) {
            Thread.sleep(5);
        }
        assertTrue(client.isConnected());
        return client;
    }

    private static void send(TcpClient client, Message2 msg) {
        byte[] bytes = msg.toBytes();
        assertEquals(bytes.length, client.sendBytes(bytes, 0, bytes.length, null));
    }

    @Test
    public void messageWithTailGoesOutInOneFrameAndComesBack() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = connect(server.getLocalPort());
            Socket socket = server.accept();
            MsgHDStudentInfo sent = new MsgHDStudentInfo();
            sent.name = "Zoë 张";
            sent.setData(new byte[]{1, 2, 3});
            send(client, sent);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length;
            do { // empty frames are heartbeats
                length = Integer.reverseBytes(in.readInt());
            } while (length == 0);
            byte[] body = new byte[length];
            in.readFully(body);
            int jsonLength = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
            JSONObject json = new JSONObject(new String(body, 4, jsonLength, UTF_8));
            assertEquals(MsgHDStudentInfo.class.getName(), json.getString("className"));
            assertEquals("Zoë 张", new JSONObject(json.getString("msgJson")).getString("name"));
            assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(body, 4 + jsonLength, length));
            socket.setSoTimeout(5000);
            assertEquals("then heartbeats: empty frames", 0, Integer.reverseBytes(in.readInt()));

            ByteBuffer frame = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
            socket.getOutputStream().write(frame.putInt(length).put(body).array());
            MsgHDStudentInfo back = (MsgHDStudentInfo) inbox.poll(5, SECONDS);
            assertEquals("Zoë 张", back.name);
            assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(back.data, back.dataOffset, back.dataLength));
            client.close();
        }
    }

    @Test
    public void aClosedClientConnectsAgainAndTakesAFrameOverOneMiB() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            TcpClient client = connect(server.getLocalPort());
            Socket first = server.accept();
            client.close();
            first.close();

            client.start();
            for (int i = 0; i < 1000 && !client.isConnected(); i++) {
                Thread.sleep(5);
            }
            assertTrue("connected again", client.isConnected());
            Socket socket = server.accept();
            // a key frame of a large desktop, bigger than the first read buffer
            MsgHDStudentInfo sent = new MsgHDStudentInfo();
            byte[] tail = new byte[3 << 20];
            Arrays.fill(tail, (byte) 7);
            sent.setData(tail);
            byte[] body = sent.toBytes();
            ByteBuffer frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            socket.getOutputStream().write(frame.putInt(body.length).put(body).array());
            Message2 back = inbox.poll(5, SECONDS);
            assertArrayEquals(tail, Arrays.copyOfRange(back.data, back.dataOffset, back.dataLength));
            client.close();
            socket.close();
        }
    }
}
