/*
 * Message with an open (1) or close (0) action code and a url string.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgScreenshot extends Message2 {
    public static final int ACTION_CLOSE = 0, ACTION_OPEN = 1;

    public int action;
    public String url;

    public MsgScreenshot() {
    }
}
