package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * The server's answer to MsgHDRegisterInfo: the class the student has joined. ftpUrl is
 * ftp://user:password@host:port/, httpUrl the web view of the same folder.
 */
public class MsgHDSessionInfo extends Message2 {
    public String className;
    public String teacherName;
    public String ftpUrl;
    public String httpUrl;

    @Override
    public String toString() {
        return className + " - " + teacherName + " (" + httpUrl + ")";
    }
}
