package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Asks the peer to open its e-book view.
 */
public class MsgOpenEbook extends Message2 {
}
