package com.dorrivan.aghani7;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file shipped with the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the track type arrays name it in lower case. */
    public enum Source {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            return type == null || type.length() == 0 ? FILE : valueOf(type.trim().toUpperCase());
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return source == Source.FILE && url != null && url.length() > 0;
    }

    /** An asset's url is a file name inside the app, so only remote urls are worth sharing. */
    public boolean shouldShowUrl() {
        return !isAsset() && url != null && url.length() > 0;
    }

    /** Trims the url and drops a trailing slash, so "http://a/b/" and "http://a/b" match. */
    public static String normalizeUrl(String url) {
        String u = url.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return source == other.source && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
