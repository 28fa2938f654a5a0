/*
 * Message pairing an action, request (2) or response (1), with a drawings string payload.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgReviewPainter extends Message2 {
    public static final int ACTION_RESPONSE = 1;
    public static final int ACTION_REQUEST = 2;

    public int action;
    public String drawings;

    public MsgReviewPainter() {
    }
}
