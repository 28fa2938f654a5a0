package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * The class chat room; roomId null deletes it.
 */
public class MsgChatRoom extends Message2 {
    public String roomId;
    public String roomName;
    public Member[] members;

    public static class Member {
        public String id;
        public String name;
        public String photo;
    }
}
