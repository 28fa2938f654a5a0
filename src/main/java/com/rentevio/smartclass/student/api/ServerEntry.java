/*
 * A named server URL with a timestamp taken at creation or at the last setName. Equality goes by
 * url alone, and ordering puts the newest timestamp first. The Parcelable form writes timestamp,
 * name and url in the same order the private constructor reads them.
 */
package com.rentevio.smartclass.student.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerEntry implements Parcelable, Comparable {

    public String name;
    public String url;

    private long timestamp;

    public ServerEntry(String name, String url) {
        timestamp = System.currentTimeMillis();
        this.name = name;
        this.url = url;
    }

    public int compareByTime(ServerEntry other) {
        // Descending order: a timestamp of 200 against one of 100 gives -1, so the newer entry
        // sorts first.
        return (this.timestamp > other.timestamp) ? -1 : ((this.timestamp < other.timestamp) ? 1 : 0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.timestamp = System.currentTimeMillis();
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(Object other) {
        // Throws ClassCastException for anything that is not a ServerEntry.
        return this.compareByTime((ServerEntry) other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServerEntry) {
            ServerEntry other = (ServerEntry) o;
            // Only url counts, so entries for the same address are equal even with different
            // names.
            return this.url.equals(other.url);
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return name + " " + url;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp);
        out.writeString(name);
        out.writeString(url);
    }

    public static final Creator<ServerEntry> CREATOR = new Creator<ServerEntry>() {
        @Override
        public ServerEntry createFromParcel(Parcel in) {
            return new ServerEntry(in);
        }

        @Override
        public ServerEntry[] newArray(int size) {
            return new ServerEntry[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes.
     */
    private ServerEntry(Parcel in) {
        timestamp = in.readLong();
        name = in.readString();
        url = in.readString();
    }
}
