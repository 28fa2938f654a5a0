/*
 * Encodes messages as a 4-byte little-endian length, a UTF-8 JSON envelope of that length, then
 * optional raw trailing bytes. toBytes builds the envelope from the runtime class name and the
 * Gson form of this object. fromBytes reverses it, creating the named subclass through Gson and
 * copying the trailing bytes into data, or hands envelopes without a class name to Msg2.fromBytes.
 * The data, dataOffset and dataLength fields describe a slice of a caller's array.
 */
package com.comm.net.msg;

import android.util.JsonWriter;
import android.util.Log;

import com.rentevio.control.msg.Msg2;
import com.rentevio.ik.msg.MsgHeartbeat;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings(value = "unchecked")
public abstract class Message2 {
    /**
     * Names whose frames fromBytes drops by returning null: two heartbeat message classes and the
     * string mouse-event.
     */
    private static final List<String> ExcludeMessages = new ArrayList<>();

    static {
        ExcludeMessages.add(MsgHeartbeat.class.getName());
        ExcludeMessages.add(MsgHDHeartbeat.class.getName());
        ExcludeMessages.add("mouse-event");
    }

    public static final int OFF = 0;
    public static final int ON = 1;

    private static final String KEY_MSG = "msgJson";

    private static final String KEY_CLASS_NAME = "className";

    private static final String TAG = "Msg";

    /**
     * transient, like dataOffset and temp, so Gson leaves it out of msgJson; the payload travels
     * only as trailing bytes.
     */
    public transient byte[] data;

    public transient int dataOffset;

    /**
     * Not transient, so Gson also writes it into msgJson; toBytes uses it to size the trailing
     * payload.
     */
    public int dataLength;

    /**
     * 临时变量，暂时存一下而已
     */
    public transient Object temp;


    public Message2() {
        this(null);
    }

    public Message2(byte[] data) {
        setData(data);
    }

    /**
     * Expects the slice to begin with the JSON length. wrap keeps absolute indices, so after
     * getInt the position is offset+4 and indexes bytes directly: offset 10 puts the JSON at index
     * 14.
     */
    public static Message2 fromBytes(byte[] bytes, int offset, int length) {
        Message2 msg = null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int jsonLen = buffer.getInt();
        if (jsonLen > 0) {
            try {
                String json = new String(bytes, buffer.position(), jsonLen, StandardCharsets.UTF_8);

                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has(KEY_CLASS_NAME)) {
                    String clsName = jsonObj.getString(KEY_CLASS_NAME);
                    if (ExcludeMessages.contains(clsName)) {
                        return null;
                    }

                    // get java field data
                    json = jsonObj.getString(KEY_MSG);
                    // 只加载不初始化，且须是 Message2 的子类，才交给 Gson 创建和填充
                    Class cls = Class.forName(clsName, false, Message2.class.getClassLoader()).asSubclass(Message2.class);
                    msg = (Message2) new Gson().fromJson(json, cls);

                    // Skips past the JSON so that what remains is the payload, copied into a fresh
                    // array starting at 0.
                    buffer.position(buffer.position() + jsonLen);

                    if (buffer.hasRemaining()) {
                        // 后面剩下的全部设置为外部数据
                        msg.data = new byte[buffer.remaining()];
                        msg.dataOffset = 0;
                        msg.dataLength = msg.data.length;
                        buffer.get(msg.data);
                    }

                    return msg;
                } else {
                    buffer.position(buffer.position() + jsonLen);

                    byte[] data = null;
                    if (buffer.hasRemaining()) {
                        // 后面剩下的全部设置为外部数据
                        data = new byte[buffer.remaining()];
                        buffer.get(data);
                    }
                    // Envelopes without className are passed whole, with any trailing bytes, to
                    // Msg2.fromBytes.
                    return Msg2.fromBytes(jsonObj, data);
                }
            } catch (Exception ex) {
                Log.e(TAG, "\u6d88\u606f\u53cd\u5e8f\u5217\u5316\u51fa\u9519");
                ex.printStackTrace();
            }
        } else if (offset < 0 || length <= 0 || offset + length > bytes.length) {
            Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d", bytes.length, offset, length));
        } else {
            Log.e(TAG, new String(bytes, offset, length));
        }
        return null;
    }


    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Keeps a reference to the caller's array rather than a copy, so later changes to it appear in
     * toBytes.
     */
    public void setBuffer(byte[] data, int offset, int count) {
        this.data = data;
        this.dataOffset = offset;
        this.dataLength = count;
    }

    public void setData(byte[] data) {
        if (data != null) {
            setBuffer(data, 0, data.length);
        } else {
            setBuffer(null, 0, 0);
        }
    }

    /**
     * 转码成二进制字节
     */
    public byte[] toBytes() {
        // Returns null if encoding fails. Example: a 20-byte envelope and dataLength 5 give a
        // 29-byte array holding the length 20, the JSON, then data[dataOffset..dataOffset+5).
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        OutputStreamWriter osw = null;
        JsonWriter writer = null;
        try {
            baos = new ByteArrayOutputStream();
            osw = new OutputStreamWriter(baos, "utf-8");
            writer = new JsonWriter(osw);

            writer.beginObject();
            writer.name(KEY_CLASS_NAME).value(getClass().getName());
            // msgJson holds this object's Gson JSON as a string value, so it is escaped inside the
            // envelope and fromBytes parses it a second time.
            writer.name(KEY_MSG).value(new Gson().toJson(this));
            writer.endObject();
            writer.flush();

            byte[] json = baos.toByteArray();

            bytes = new byte[4 + json.length + dataLength];

            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putInt(json.length);
            buffer.put(json);

            if (dataLength > 0) {
                buffer.put(data, dataOffset, dataLength);
            }

        } catch (Exception ex) {
            bytes = null;
            Log.e(TAG, "\u6d88\u606f\u5e8f\u5217\u5316\u51fa\u9519");
            ex.printStackTrace();
        } finally {
            close(writer);
            close(osw);
            close(baos);
        }
        return bytes;
    }
}
