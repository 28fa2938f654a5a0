package com.rentevio.smartclass.student.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video of an album: its name, MIME type, where it is (uri), its thumbnail, date
 * and duration. Albums list the newest date first.
 */
public class AlbumItem implements Parcelable, Comparable<AlbumItem> {
    public final String name;
    public final String mimeType;
    public final String uri;
    public final String thumbnail;
    public final String date;
    public final String duration;

    public AlbumItem(String name, String mimeType, String uri, String thumbnail, String date, String duration) {
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
        this.thumbnail = thumbnail;
        this.date = date;
        this.duration = duration;
    }

    private AlbumItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int compareTo(AlbumItem other) {
        return String.valueOf(other.date).compareTo(String.valueOf(date));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(uri);
        dest.writeString(thumbnail);
        dest.writeString(date);
        dest.writeString(duration);
    }

    public static final Creator<AlbumItem> CREATOR = new Creator<AlbumItem>() {
        @Override
        public AlbumItem createFromParcel(Parcel source) {
            return new AlbumItem(source);
        }

        @Override
        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };
}
