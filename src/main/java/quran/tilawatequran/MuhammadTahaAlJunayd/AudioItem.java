/*
 * A value object for one episode that can cross process and intent boundaries as a Parcel. Its uri
 * prefix decides which of the asset, local-file or remote paths AudioService takes to open it.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode: where its audio is and what the screens show of it. The duration is in seconds.
 */
public class AudioItem implements Parcelable
{
    static final String ASSET_PREFIX = "file:///android_asset/";

    public String uri;
    public String title;
    public String description;
    public String pubDate;
    public String artist;
    public String album;
    public int duration;

    public AudioItem()
    {
    }

    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return uri != null && uri.startsWith(ASSET_PREFIX);
    }

    public boolean isLocalFile()
    {
        return uri != null && !isAsset() && (uri.startsWith("file://") || uri.startsWith("/"));
    }

    /**
     * Nothing MediaPlayer can take: no uri, or one that is neither remote, a file nor an asset.
     */
    public boolean isUnsupported()
    {
        return !isRemote() && !isLocalFile() && !isAsset();
    }

    public boolean isSameAs(AudioItem other)
    {
        // Only the uris are compared, so two items with the same uri but different titles count as
        // the same. An item without a uri never matches.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in createFromParcel exactly. A new field has
        // to be added to both in the same place.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
