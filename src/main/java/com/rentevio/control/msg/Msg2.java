/*
 * Wraps a JSON object and a byte payload in a Message2 subtype. fromBytes fills both and stores
 * the bytes through setData.
 */
package com.rentevio.control.msg;

import com.comm.net.msg.Message2;

import org.json.JSONObject;

/**
 * A message whose JSON names no Java class (a peer's own format): the JSON object as it came, and
 * its binary tail.
 */
public class Msg2 extends Message2 {
    public transient JSONObject json;

    public static Message2 fromBytes(JSONObject json, byte[] data) {
        Msg2 msg = new Msg2();
        msg.json = json;
        msg.setData(data);
        return msg;
    }
}
