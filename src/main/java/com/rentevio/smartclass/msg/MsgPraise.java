/*
 * Message whose only payload is a uniqueId string, set after construction.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgPraise extends Message2 {
    public String uniqueId;

    public MsgPraise() {
    }
}
