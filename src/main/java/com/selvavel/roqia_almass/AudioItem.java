/*
 * A track's identity (uri, title, description, type) is fixed, while its tags can change. The
 * constructor and setTags turn every null into "" and a null type into ASSET, so no getter returns
 * null. The item round-trips through JSON with toJson and fromJson, and through a Parcel with
 * writeToParcel and CREATOR. Both paths carry all seven fields.
 */
package com.selvavel.roqia_almass;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: made from the four track arrays (file or uri, title, description,
 * type); album, artist and year are the tags read for it by the track info dialog.
 */
public class AudioItem implements Parcelable
{
    private final String uri;
    private final String title;
    private final String description;
    private final AudioType type;
    private String album = "";
    private String artist = "";
    private String year = "";

    public AudioItem(String uri, String title, String description, AudioType type)
    {
        // Because of this normalisation, hasLink and isSameTrack can call String methods on the
        // fields without null checks.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type == null ? AudioType.ASSET : type;
    }

    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public AudioType getType()
    {
        return type;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getYear()
    {
        return year;
    }

    /**
     * Package-private, so only code in this package changes tags; null becomes "".
     */
    void setTags(String album, String artist, String year)
    {
        this.album = album == null ? "" : album;
        this.artist = artist == null ? "" : artist;
        this.year = year == null ? "" : year;
    }

    public boolean isAsset()
    {
        return type == AudioType.ASSET;
    }

    /**
     * True for a track on the web, whose uri is worth sharing.
     */
    public boolean hasLink()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDownloadable()
    {
        // A live stream is never downloadable, even when it has a link.
        return hasLink() && !type.isLiveStream();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Either argument being null gives false, even when both are null. Description and tags
        // are not compared, so a re-tagged copy still counts as the same track.
        return a != null && b != null && a.type == b.type && a.uri.equals(b.uri)
                && a.title.equals(b.title);
    }

    JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("uri", uri).put("title", title)
                .put("description", description).put("type", type.name())
                .put("album", album).put("artist", artist).put("year", year);
    }

    static AudioItem fromJson(JSONObject o)
    {
        // optString gives "" for a missing key, and a missing type falls back to "ASSET". An
        // unknown type name makes valueOf throw IllegalArgumentException.
        AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                o.optString("description"), AudioType.valueOf(o.optString("type", "ASSET")));
        item.setTags(o.optString("album"), o.optString("artist"), o.optString("year"));
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match createFromParcel: uri, title, description, type name, album,
        // artist, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three readString calls fill uri,
            // title and description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioType.valueOf(in.readString()));
            item.setTags(in.readString(), in.readString(), in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
