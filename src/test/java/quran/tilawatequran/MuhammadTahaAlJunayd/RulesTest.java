/*
 * Checks the plain rules of parsing, formatting and classifying that the rest of the app rests on,
 * one test per group of rules, with worked inputs. Only the cache test builds services, to follow
 * which save file each cache entry lands in across a restart.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules that the screens and services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Builds an item with only its uri set, so each check depends on the uri alone.
     */
    private static AudioItem item(String uri)
    {
        AudioItem item = new AudioItem();
        item.uri = uri;
        return item;
    }

    @Test
    public void datesParseWithANumericZoneOrAZoneName()
    {
        assertEquals(1796378400000L, DateParser.parse("Fri, 04 Dec 2026 10:00:00 +0000").getTime());
        // The two expected values lie 14,400,000 ms, four hours, apart: 09:00 EST is 14:00 at UTC,
        // so the zone name must shift the time just as the numeric offset does. Text that is no
        // date gives null rather than throwing.
        assertEquals(1796392800000L, DateParser.parse("04 Dec 2026 09:00 EST").getTime());
        assertNull(DateParser.parse("Sometime last spring"));
    }

    @Test
    public void timesAndSizesFormat()
    {
        assertEquals("0:00", TimeFormat.formatSeconds(0));
        // 245999 ms is 245.999 s and shows as 4:05, so the fraction is cut off, not rounded. 3723
        // s is one hour, two minutes and three seconds, and hours appear only when there are any.
        assertEquals("4:05", TimeFormat.formatMillis(245999));
        assertEquals("1:02:03", TimeFormat.formatSeconds(3723));
        Application app = RuntimeEnvironment.getApplication();
        // 2000 bytes shows as 2.00 kB, so a kB here is 1000 bytes.
        assertEquals("Downloading 2.00 kB of 4.00 kB", TimeFormat.formatProgress(app, 2000, 4000,
            app.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals(3, TimeFormat.toProgress(4044));
    }

    @Test
    public void itemsKnowTheirKind()
    {
        assertTrue(item("https://host/a.mp3").isRemote());
        assertTrue(item("/sdcard/a.mp3").isLocalFile());
        assertTrue(item("file:///sdcard/a.mp3").isLocalFile());
        assertTrue(item("file:///android_asset/a.mp3").isAsset());
        assertFalse(item("file:///android_asset/a.mp3").isLocalFile());
        assertTrue(item(null).isUnsupported());
        assertTrue(item("content://media/1").isUnsupported());
        assertFalse(item("/a").isSameAs(null));
    }

    @Test
    public void playlistsAreTheSameWithTheSameUrisInOrder()
    {
        Playlist playlist = new Playlist(Arrays.asList(item("/a"), item("/b")));
        assertTrue(playlist.isSameAs(new Playlist(Arrays.asList(item("/a"), item("/b")))));
        assertFalse(playlist.isSameAs(new Playlist(Arrays.asList(item("/b"), item("/a")))));
        assertFalse(playlist.isSameAs(new Playlist(Arrays.asList(item("/a")))));
        assertFalse(playlist.isSameAs(null));
        // Order and length both matter, and an index past the end gives null.
        assertNull(playlist.getItem(2));
    }

    @Test
    public void feedDurationsReadAsSeconds()
    {
        assertEquals(3723, Podcast33081.parseDuration("1:02:03"));
        assertEquals(245, Podcast33081.parseDuration("04:05"));
        assertEquals(95, Podcast33081.parseDuration("95"));
        // Unreadable text reads as zero seconds.
        assertEquals(0, Podcast33081.parseDuration("soon"));
    }

    @Test
    public void cacheEntriesGoBackToTheirOwnFiles()
    {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.loadFeedCache("audio_cache.dat");
        other.setPositionAndState("/shared", 1000, CacheItem.CacheState.DOWNLOADED);
        other.setPositionAndState("/paused", 2000, CacheItem.CacheState.PAUSED);
        AudioCacheService.saveState(app, other);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.loadCache("audio_cache.dat");
        service.loadFeedCache("Podcast33081_cache.dat");
        // A paused entry saved by another instance comes back with no state.
        assertEquals(CacheItem.CacheState.NONE, service.getState("/paused"));
        service.setPosition("/shared", 3000);
        service.setPositionAndState("/new", 4000, CacheItem.CacheState.DOWNLOADED);
        // Loading the file again keeps the newer position, 3000, that is set in memory.
        service.loadCache("audio_cache.dat");
        assertEquals(3000, service.getPosition("/shared"));
        AudioCacheService.saveState(app, service);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.loadCache("audio_cache.dat");
        assertEquals(3000, restarted.getPosition("/shared"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getState("/shared"));
        // The entry made here lands in the feed cache file, not in the file that /shared came
        // from, so its position reads 0 until that file is loaded.
        assertEquals(0, restarted.getPosition("/new"));
        restarted.loadFeedCache("Podcast33081_cache.dat");
        assertEquals(4000, restarted.getPosition("/new"));
    }
}
