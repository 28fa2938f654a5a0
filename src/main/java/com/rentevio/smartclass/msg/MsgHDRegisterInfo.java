package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * The first message a client sends after connecting: who it is.
 */
public class MsgHDRegisterInfo extends Message2 {
    public static final int USER_TYPE_STUDENT = 1;

    public int userType;
    public String uniqueId;
}
