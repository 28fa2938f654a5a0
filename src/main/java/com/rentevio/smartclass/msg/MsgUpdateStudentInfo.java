/*
 * Message updating one student's name, photo and online state, matched by its id string.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgUpdateStudentInfo extends Message2 {
    public String id;
    public String name;
    public String photo;
    public boolean online;

    public MsgUpdateStudentInfo() {
    }
}
