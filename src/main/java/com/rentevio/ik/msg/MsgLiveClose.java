package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Ends a camera live stream.
 */
public class MsgLiveClose extends Message2 {
}
