package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * Discovery datagram of a classroom server; classId FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF is for
 * every class.
 */
public class MsgHDServerInfo extends Message2 {
    public String classId;
    public String className;
    public String teacherName;
    public String webUrl;

    @Override
    public String toString() {
        return className + " - " + teacherName + " [" + classId + "] " + webUrl;
    }
}
