package com.mivorio.dev672877.app1011889;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri, read according to its type) and what is known about
 * it. An asset uri is relative to the playlist's folder; the other types hold a full URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the playlist arrays as "asset", "remote", "live" or "m3u".
     */
    public enum Type {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A remote file fetched over http; it may be cached. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** A remote M3U list; expansion replaces it by the tracks it lists. */
        M3U;

        /**
         * Parses a track-type word, ignoring case. An unknown word throws IllegalArgumentException.
         */
        public static Type of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that stands for no track: its uri is empty and it is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** True when the uri is a URL, which is worth adding to a shared text. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** True when the track is a remote file that may be kept in the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when other is the same track: the same type at the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    /** Like {@link #isSameAs}, with a null on either side never the same. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
