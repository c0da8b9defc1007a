/*
 * Describes one playlist track as plain public fields and decides from its URI how it is played. A
 * URI with no scheme is an asset, and one with http or https is a remote track that can be
 * downloaded. Equality and hashing cover all seven fields, so the same URI with a different title
 * counts as a different track for indexOf. It moves between components as a Parcelable, and
 * writeToParcel and createFromParcel must keep the same field order.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a file in the app's assets, or a remote URL (a recorded track or a live
 * stream). Items are compared by value.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are what R.array.Audio544824_track_types holds.
     */
    public enum TrackType {
        RECORDED, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared and mutable: a change to its public fields would be seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.RECORDED);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectEquality.equal(a, b);
    }

    /**
     * The form in which the screen compares two URIs ignoring case: trimmed, percent-decoded and
     * without a trailing slash.
     */
    public static String normalizeUri(String uri) {
        String s = Uri.decode(uri.trim());
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * An http or https URI.
     */
    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A file in the app's assets: a path with no scheme, under the playlist's folder.
     */
    public boolean isAsset() {
        // A URI with any other scheme, such as file or content, is neither an asset nor remote.
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectEquality.equal(uri, other.uri) && ObjectEquality.equal(title, other.title)
                && ObjectEquality.equal(description, other.description)
                && ObjectEquality.equal(album, other.album) && ObjectEquality.equal(artist, other.artist)
                && ObjectEquality.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items always have equal hash
        // codes.
        return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written as its name, or null; createFromParcel reads the strings in exactly
        // this order.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill the constructor's uri, title and description, matching
            // the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A name that is not a TrackType constant makes valueOf throw
            // IllegalArgumentException.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        public AudioItem build() {
            // album, artist and year stay null on a built item.
            return new AudioItem(uri, title, description, type);
        }
    }
}
