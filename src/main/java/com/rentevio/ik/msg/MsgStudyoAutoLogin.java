package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Auto-login request of the remote-display peer.
 */
public class MsgStudyoAutoLogin extends Message2 {
}
