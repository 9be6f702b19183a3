package com.ralteza.schlagerantenne;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a remote file or an asset under the playlist folder.
 */
public class AudioItem implements Parcelable {
    /** The names are the values of R.array.Radio254204_track_types. */
    public enum TrackType {
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The same instance is returned by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    /**
     * album, artist and year start as null.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the address and drops a trailing slash, so "http://a/b/" and " http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Two items are the same when both are null or they point at the same address. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        // The scheme check is case-sensitive.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file's address is a link worth sharing; a stream or asset address is not. */
    public boolean hasWebLink() {
        // type must be non-null here.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // equals compares every field while hashCode uses only uri. Equal items have equal URIs,
        // so their hashes agree.
        return Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
            && Equality.equal(description, other.description) && Equality.equal(album, other.album)
            && Equality.equal(artist, other.artist) && Equality.equal(year, other.year)
            && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type is written by name and must be non-null.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them: uri, title, description,
            // album, artist, year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
