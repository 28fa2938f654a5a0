package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * The student's answer to MsgHDSessionInfo; the avatar file, when local, is the binary tail.
 */
public class MsgHDStudentInfo extends Message2 {
    public String classId;
    public String className;
    public String name;
    public String avatar;
}
