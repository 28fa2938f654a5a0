package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * Keep-alive from the classroom server; Message2.fromBytes drops it.
 */
public class MsgHDHeartbeat extends Message2 {
}
