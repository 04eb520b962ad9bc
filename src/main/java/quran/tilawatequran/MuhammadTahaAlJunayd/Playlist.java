package quran.tilawatequran.MuhammadTahaAlJunayd;

import java.util.List;

/**
 * The episodes of a feed, with the track the audio service is on.
 */
public class Playlist
{
    /**
     * Kept by AudioService while it holds this playlist.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Empty until parseFeed marks the playlist as this podcast's.
     */
    public String ownerClassName = "";
    public String ownerTag = "";

    /**
     * Kept as given, not copied, so later changes to the caller's list show here.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;

    public Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    public AudioItem getItem(int index)
    {
        // Null outside 0..size-1, so getCurrentItem is null while the index is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int size()
    {
        return items.size();
    }

    /**
     * -1 when the service is on no track of this playlist.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The same uris in the same order.
     */
    public boolean isSameAs(Playlist other)
    {
        // Null or a different length is never the same; two empty playlists are.
        if (other == null || other.size() != size())
            return false;

        // Compared pair by pair with AudioItem.isSameAs, in order.
        for (int i = 0; i < size(); ++i)
            if (!getItem(i).isSameAs(other.getItem(i)))
                return false;

        return true;
    }
}
