/*
 * Holds one playlist track's uri, titles, tag fields and type. The type decides how the track is
 * played or read: from the assets, downloaded, streamed or expanded. matches defines track
 * identity by uri, type and title. The Parcelable part carries items between components, writing
 * the fields in a fixed order that the parcel constructor reads back.
 */
package audia.rap.noizy.musk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the track-type string of the resource arrays.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types, keyed by the strings of the *_track_types resource arrays.
     */
    public enum TrackType {
        // a file bundled in the assets, under the playlist folder
        ASSET("asset"),
        // a remote file that can be downloaded into the cache
        FILE("file"),
        // a SHOUTcast live stream
        STREAM("stream"),
        // an RSS feed, expanded into its items when the playlist is expanded
        PODCAST("podcast");

        /**
         * The string the resource arrays use for this type.
         */
        public final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        // An unknown or missing string counts as a remote file.
        public static TrackType fromKey(String key) {
            for (TrackType type : values()) {
                // Compared after trimming and ignoring case. For example, " Stream " gives STREAM,
                // while "video" and null both give FILE.
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim()))
                    return type;
            }
            return FILE;
        }
    }

    /**
     * Its null uri already stops it from matching, on top of the explicit EMPTY checks in matches.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String artwork;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        artwork = in.readString();
        // The reads must follow writeToParcel's order exactly. The type travels by constant name,
        // so valueOf needs a name of this enum.
        type = TrackType.valueOf(in.readString());
    }

    // The "no item" value: it matches no item, itself included.
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything, and matches rejects a null second item.
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // Description and tag fields play no part. For example, the same uri and type with titles
        // "A" and null do not match, while two null titles do.
        return other != null && uri != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && type == other.type && same(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE && isWebLink();
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(artwork);
        dest.writeString(type.name());
    }

    /**
     * The Parcelable contract requires a static CREATOR, which rebuilds items through the parcel
     * constructor.
     */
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
}
