/*
 * Describes one playlist track and can be passed between components as a Parcelable. Builder sets
 * only uri, title, description and type, with FILE as the default type; artist, album and year get
 * values only from a parcel. equals compares type, uri, title and description, while hashCode uses
 * only the uri, which stays consistent because equal items have equal uris.
 */
package com.mivorio.dev385961.app374169;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a downloadable URL or a live stream.
 */
public final class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built with every field null except the type, which is FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    String title;
    String artist;
    String album;
    String year;
    String description;
    String uri;
    TrackType type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        type = builder.type != null ? builder.type : TrackType.FILE;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two methods must change
     * together.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        // valueOf throws when the parcel holds a name that is not a TrackType.
        type = TrackType.valueOf(in.readString());
    }

    /** An item with no uri, which matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Gives false when a is null, even if b is null too.
        return a != null && a.equals(b);
    }

    /** The uri without its query or fragment, so two addresses of one file compare equal. */
    static String normalizedKey(String uri) {
        // The uri must not be null. The value is trimmed, cut at the first '#', then cut at the
        // first '?'; for example " a.mp3?t=1#x " gives "a.mp3".
        String key = uri.trim();
        int cut = key.indexOf('#');
        if (cut >= 0) {
            key = key.substring(0, cut);
        }
        cut = key.indexOf('?');
        return cut >= 0 ? key.substring(0, cut) : key;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web address, which a share can carry. */
    boolean isLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that the audio cache can download. */
    boolean isDownloadable() {
        // Needs both the URL type and a web address; a STREAM with an http address is a link but
        // cannot be downloaded.
        return type == TrackType.URL && isLink();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equality.equal handles null fields; artist, album and year do not take part.
        return type == other.type && Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
                && Equality.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        // Uses only the uri, which equal items always share, so equal items have equal hashes.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // type.name() needs a non-null type, and both constructors set one.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        String uri;
        String title;
        String description;
        TrackType type;

        public Builder() {
        }

        AudioItem build() {
            return new AudioItem(this);
        }
    }
}
