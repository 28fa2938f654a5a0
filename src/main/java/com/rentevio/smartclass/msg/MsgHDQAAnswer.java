package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * A student's answer to a question: the chosen keys, or the URL of an uploaded drawing.
 */
public class MsgHDQAAnswer extends Message2 {
    public long id;
    public String[] keyCodes;
    public String imageUrl;
    public String uploadTaskId;
}
