package quran.tilawatequran.MuhammadTahaAlJunayd;

/**
 * Holds the playlist that the podcast's list screen loaded, for the episode screen.
 */
public final class Podcast33081_PlaylistManager
{
    /**
     * One slot for the whole process: null until the first load, then replaced by each successful
     * load.
     */
    private static Playlist playlist;

    private Podcast33081_PlaylistManager()
    {
    }

    public static Playlist getPlaylist()
    {
        return playlist;
    }

    public static void setPlaylist(Playlist playlist)
    {
        Podcast33081_PlaylistManager.playlist = playlist;
    }
}
