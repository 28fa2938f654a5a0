package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Asks the peer to take a screenshot of its screen.
 */
public class MsgScreenshot extends Message2 {
}
