/*
 * Question-and-answer message: action holds one of the six codes 0 to 5 declared here, with err
 * and content as optional text.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgQA extends Message2 {
    public static final int REQ_START = 0, RSP_START = 1, SET_CONTENT = 2;
    public static final int STOP_ANSWER = 3;
    public static final int RSP_ANSWERS = 4;
    public static final int REQ_CLOSE = 5;

    public int action;
    public String err;
    public String content;

    public MsgQA() {
    }
}
