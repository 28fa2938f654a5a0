/*
 * Voting message: action says whether a vote stops, starts, takes a ticket or adds or removes an
 * option, tickets carries string entries, and candidates lists who can be voted for. Candidate is
 * Parcelable, so it can travel in Android Intents and Bundles.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.comm.net.msg.Message2;

public class MsgVote extends Message2 {
    /**
     * 停止投票
     */
    public static final int ACTION_STOP = 0;
    /**
     * 开始投票
     */
    public static final int ACTION_START = 1;
    /**
     * 投票
     */
    public static final int ACTION_TICKET = 2;
    /**
     * 增加选项
     */
    public static final int ACTION_ADD = 2;
    /**
     * 减少选项
     */
    public static final int ACTION_MINUS = 3;

    public int action;
    public String[] tickets;
    public Candidate[] candidates;

    public MsgVote() {
    }

    public static class Candidate implements Parcelable {
        public long sessionId;
        public String uniqueId;
        public String name;
        public String icon;

        public Candidate() {
        }

        public Candidate(String uniqueId, String name, String icon) {
            this.uniqueId = uniqueId;
            this.name = name;
            this.icon = icon;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, the long first and then
         * three strings; changing one order without the other scrambles every field.
         */
        private Candidate(Parcel in) {
            sessionId = in.readLong();
            uniqueId = in.readString();
            name = in.readString();
            icon = in.readString();
        }

        @Override
        public int describeContents() {
            // Returning 0 declares that the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(sessionId);
            dest.writeString(uniqueId);
            dest.writeString(name);
            dest.writeString(icon);
        }

        /**
         * Android uses CREATOR to rebuild single candidates and arrays of them from a Parcel.
         */
        public static final Creator<Candidate> CREATOR = new Creator<Candidate>() {
            @Override
            public Candidate createFromParcel(Parcel in) {
                return new Candidate(in);
            }

            @Override
            public Candidate[] newArray(int size) {
                return new Candidate[size];
            }
        };
    }
}
