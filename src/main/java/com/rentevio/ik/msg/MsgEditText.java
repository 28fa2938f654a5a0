/*
 * Message whose single field, content, carries the whole replacement text.
 */
package com.rentevio.ik.msg;

import com.comm.net.msg.Message2;

/**
 * Text edited on this device, to replace the peer's focused text.
 */
public class MsgEditText extends Message2 {
    public String content;
}
