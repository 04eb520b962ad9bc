/*
 * A plain record kept by AudioCacheService, which maps uris to these entries and saves them. Each
 * state carries a string resource for display.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.content.Context;

/**
 * One entry of the audio cache: a uri's state and bookmark, and the cache file it is saved in.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        /**
         * Resolved only in getLabel, through the context given there.
         */
        private final int labelResId;

        CacheState(int labelResId)
        {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context)
        {
            return context.getString(labelResId);
        }
    }

    public final String uri;
    /**
     * Starts as NONE. When loaded from disk, only DOWNLOADED is kept.
     */
    public CacheState state = CacheState.NONE;
    /**
     * The bookmark, in milliseconds.
     */
    public int position;
    /**
     * Null for entries first seen at run time. AudioCacheService saves those in the feed's cache
     * file.
     */
    public final String cacheFile;

    public CacheItem(String uri, String cacheFile)
    {
        this.uri = uri;
        this.cacheFile = cacheFile;
    }
}
