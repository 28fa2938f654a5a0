/*
 * Message naming a student to remove by its id string.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgRemoveStudent extends Message2 {
    public String id;

    public MsgRemoveStudent() {
    }
}
