/*
 * Value object for one track, passed between components as a Parcelable. The uri text decides the
 * source: isAsset, isUrl and isRemote classify it by its scheme. Sameness looks at uri, title and
 * type only, so the tags never affect it.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, or a URL of a
 * remote file or live stream. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /** The track type; the resource arrays name it by the constant's name. */
    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance returned by every empty() call, so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String album;
    public String artist;
    public String trackNumber;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for no track; it is the same as no playlist item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        return uri != null && uri.contains("://");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Anything without "://" is an asset name, for example "a.mp3". A null uri is neither an
        // asset nor a URL.
        return uri != null && !isUrl();
    }

    /** True if other is the same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and a non-null are not, whichever side is null.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes must match the reads in createFromParcel exactly, since a Parcel
        // keeps no field names.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type travels by its constant name and is read back with valueOf, so type must not be
        // null.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(trackNumber);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three strings fill title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.trackNumber = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
