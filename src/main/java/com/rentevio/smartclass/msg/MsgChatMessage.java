package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

/**
 * One chat message: text, or the URL of an image or of a file; toMember null is for the whole
 * room.
 */
public class MsgChatMessage extends Message2 {
    public long timestamp;
    public String id;
    public String fromRoom;
    public String fromMember;
    public String toMember;
    public String text;
    public String image;
    public String file;
    public long fileSize;
}
