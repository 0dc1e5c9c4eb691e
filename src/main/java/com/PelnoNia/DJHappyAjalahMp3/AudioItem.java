package com.PelnoNia.DJHappyAjalahMp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: its texts, its uri and its kind (the track_types array: asset, url or
 * live; playlist entries are expanded into their tracks). Album, artist and year are filled in
 * from the track's tags.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET,
        URL,
        LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * The track_types entry ("asset", "url", "live"); anything else is a remote file.
         */
        public static TrackType fromName(String name)
        {
            for(TrackType type : values())
            {
                if(type.name().equalsIgnoreCase(name))
                {
                    return type;
                }
            }

            return URL;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType source;

    public AudioItem(String title, String description, String uri, TrackType source)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * A remote file, the one kind that can be downloaded for offline play.
     */
    public boolean isPlayable()
    {
        return this.source == TrackType.URL;
    }

    public boolean isAsset()
    {
        return this.source == TrackType.ASSET;
    }

    /**
     * Remote tracks show their uri next to the title; asset files do not.
     */
    public boolean showsUri()
    {
        return (this.source != TrackType.ASSET) && (this.uri != null) && (this.uri.length() > 0);
    }

    public boolean isSameAs(AudioItem other)
    {
        return (other != null) && Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title) && (this.source == other.source);
    }

    public static boolean areSame(AudioItem first, AudioItem second)
    {
        return (first == null) ? (second == null) : first.isSameAs(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
        out.writeString(this.uri);
        out.writeString(this.source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));

            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
