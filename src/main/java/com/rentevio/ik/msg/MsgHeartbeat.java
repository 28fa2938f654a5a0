package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Keep-alive of the remote-display peer; Message2.fromBytes drops it.
 */
public class MsgHeartbeat extends Message2 {
}
