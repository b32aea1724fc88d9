package com.lorvivex.ghostsoundsuarahantu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (inside the playlist's asset folder), a file
 * path, or an http(s) URL of a sound file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        FILE,
        URL,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track types array, such as "asset" or "stream". */
        static Type fromName(String name) {
            // trim and Locale.US upper-casing let " stream " match STREAM in any device locale. An
            // unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * A single shared instance with public fields, so changing one changes every empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem item) {
        // Items are the same by type, uri and title; album, artist and year are ignored.
        return item != null && type == item.type && equal(uri, item.uri) && equal(title, item.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for an http or https address, which can be shared as it is. */
    public boolean hasShareableUri() {
        // An asset never counts, whatever its uri holds.
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote sound file that the audio cache can download; live streams never end. */
    public boolean isDownloadable() {
        return hasShareableUri() && !type.isLiveStream();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(year);
        parcel.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            String title = parcel.readString();
            String description = parcel.readString();
            String uri = parcel.readString();
            String album = parcel.readString();
            String artist = parcel.readString();
            String year = parcel.readString();
            // Read in the written order. album, artist and year are set after the constructor,
            // which does not take them.
            AudioItem item = new AudioItem(title, description, uri, Type.valueOf(parcel.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
