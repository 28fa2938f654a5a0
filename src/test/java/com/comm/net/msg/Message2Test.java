/*
 * Checks how Message2.fromBytes decodes a frame made of a 4-byte little-endian JSON length, that
 * many bytes of UTF-8 JSON, and an optional binary tail. A JSON that names an unknown class, a
 * class that is not a message, or a heartbeat must all decode to null. A JSON without a className
 * must come back as a Msg2 that holds both the parsed JSON and the tail.
 */
package com.comm.net.msg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rentevio.control.msg.Msg2;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** What Message2.fromBytes makes of payloads it cannot map to a message class. */
@RunWith(RobolectricTestRunner.class)
public class Message2Test {

    /**
     * The length prefix counts UTF-8 bytes, not characters. For example, "{}" with the tail {9, 8}
     * makes 4 + 2 + 2 = 8 bytes, beginning 2, 0, 0, 0.
     */
    private static byte[] payload(String json, byte[] tail) {
        byte[] bytes = json.getBytes(UTF_8);
        return ByteBuffer.allocate(4 + bytes.length + tail.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(bytes.length).put(bytes).put(tail).array();
    }

    /** A class that is not a message. */
    public static class Note {
        /**
         * Counts constructor calls, so the test can prove that fromBytes rejects Note without ever
         * building one.
         */
        static int made;

        public Note() {
            made++;
        }
    }

    @Test
    public void unknownClassAndHeartbeatsDecodeToNothing() {
        byte[] unknown = payload("{\"className\":\"com.example.Nope\",\"msgJson\":\"{}\"}", new byte[0]);
        assertNull(Message2.fromBytes(unknown, 0, unknown.length));
        byte[] note = payload("{\"className\":\"" + Note.class.getName() + "\",\"msgJson\":\"{}\"}", new byte[0]);
        assertNull(Message2.fromBytes(note, 0, note.length));
        // The count must still be 0, so the class has to be refused before it is instantiated, not
        // after.
        assertEquals("a class that is not a message is not made", 0, Note.made);
        // The heartbeat is built by its own toBytes, so the test follows whatever layout that
        // class writes.
        byte[] heartbeat = new MsgHDHeartbeat().toBytes();
        assertNull(Message2.fromBytes(heartbeat, 0, heartbeat.length));
    }

    @Test
    public void jsonWithoutClassNameBecomesMsg2WithItsTail() throws Exception {
        // The JSON has no className, and the two tail bytes must reach Msg2.data unchanged.
        byte[] bytes = payload("{\"type\":\"ping\"}", new byte[]{9, 8});
        Msg2 msg = (Msg2) Message2.fromBytes(bytes, 0, bytes.length);
        assertEquals("ping", msg.json.getString("type"));
        assertArrayEquals(new byte[]{9, 8}, msg.data);
    }
}
