package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * The student's score, sent by the teacher.
 */
public class MsgCredit extends Message2 {
    public int score;
}
