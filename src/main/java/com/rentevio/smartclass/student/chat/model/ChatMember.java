package com.rentevio.smartclass.student.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * A member of the class chat room (MsgChatRoom.Member) or the student himself; equal by id.
 */
public class ChatMember implements IUser, Parcelable {

    private final String id;
    private final String name;
    private final String avatar;
    private final boolean online;

    public ChatMember(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChatMember && String.valueOf(id).equals(((ChatMember) obj).id);
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(online ? 1 : 0);
    }

    public static final Creator<ChatMember> CREATOR = new Creator<ChatMember>() {
        @Override
        public ChatMember createFromParcel(Parcel in) {
            return new ChatMember(in.readString(), in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public ChatMember[] newArray(int size) {
            return new ChatMember[size];
        }
    };
}
