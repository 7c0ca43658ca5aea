package com.ixlerel.dev364091.app614400;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from, what it is called, and its track type.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the screens' _track_types arrays. A podcast feed is never played
     * itself: the playlist builder turns it into its episodes, which are remote files.
     */
    public enum TrackType {
        ASSET, FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a name from a _track_types array; a blank name is an asset. */
        static TrackType parse(String name) {
            // Locale.US keeps "i" upper-casing to "I" in any device language. An unknown name
            // throws IllegalArgumentException.
            return name == null || name.trim().length() == 0
                    ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri, title, artist, album, year, description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no row of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null on either side is never the same.
        return a != null && a.isSameAs(b);
    }

    /** Two items are the same track when they play from the same uri. */
    public boolean isSameAs(AudioItem other) {
        // A null or empty uri never matches, so empty() items match nothing, not even each other.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** Played from the APK's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** Only a remote uri means something to the one a track is shared with. */
    public boolean shouldShowUri() {
        return !isAsset();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Change both together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // type has to be non-null here. The constructor reads it back with valueOf.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
}
