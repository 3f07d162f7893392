/*
 * Describes one playlist track with public fields that travel between components as a Parcelable.
 * The Type decides how the uri is read: ASSET makes it a file name inside the playlist folder, and
 * STREAM marks a live stream. isShareable and isDownloadable classify the item by its uri scheme
 * and type. equals compares all seven fields and hashCode is computed from the same seven, so two
 * items with the same uri but different titles count as different tracks.
 */
package com.mivorio.dev241278.app329489;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a {@link Playlist}: where the audio is and how to describe it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of source; the names are the values of the track types arrays.
     */
    public enum Type {
        /** A live stream (e.g. a radio station). */
        STREAM,
        /** A file inside the playlist's asset folder; the uri is its file name there. */
        ASSET,
        /** A file: a remote address or a local path. */
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    /**
     * album, artist and year are left null here and are set separately.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that stands for no track: empty texts, no address.
     */
    public static AudioItem empty() {
        // Uses empty strings rather than nulls, so callers can read the texts without null checks;
        // with no scheme, the item is neither shareable nor downloadable.
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Null-safe: two nulls are the same, a null is never the same as an item.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Trims the uri and drops one trailing slash, so "http://host:8000/ " and "http://host:8000"
     * compare equal. Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for a web address (http or https), which can be handed on to others.
     */
    public boolean isShareable() {
        if (uri == null) {
            return false;
        }
        String s = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * True for a remote file: a web address that is not a live stream.
     */
    public boolean isDownloadable() {
        // For example, an http uri of type STREAM is shareable but not downloadable, and a local
        // path of type FILE is neither.
        return isShareable() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // AudioItem, which keeps equals symmetric.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AudioItem o = (AudioItem) obj;
        return ObjectUtils.equal(uri, o.uri) && ObjectUtils.equal(title, o.title)
                && ObjectUtils.equal(description, o.description) && ObjectUtils.equal(album, o.album)
                && ObjectUtils.equal(artist, o.artist) && ObjectUtils.equal(year, o.year) && type == o.type;
    }

    @Override
    public int hashCode() {
        // Takes the same seven fields that equals compares.
        return HashCodeUtil.hash(17, new Object[]{uri, title, description, album, artist, year, type});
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
        // The type is written by its constant name, which createFromParcel turns back into a
        // constant with valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // The read order must match writeToParcel: uri, title, description, album, artist,
            // year, type. The type is passed as null and set last, once its string has been read.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
