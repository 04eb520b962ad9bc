/*
 * Runs the app tests on a phone whose cache service can't be bound. A remote item then fails to
 * play with a toast, while a local file plays without the cache.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class WithoutCacheTest extends AppTest
{
    @Override
    boolean withCache()
    {
        return false;
    }

    @Test
    public void aRemoteItemNeedsTheCache() throws Exception
    {
        open(0);
        click(R.id.play);
        assertEquals("Unable to access the audio cache", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsALocalFile() throws Exception
    {
        AudioItem item = new AudioItem();
        File file = new File(phone.app.getFilesDir(), "recitation.wav");
        Files.copy(Paths.get("stubs/podcast/episode1.wav"), file.toPath());
        item.uri = Uri.fromFile(file).toString();
        item.duration = 60;
        Podcast33081_PlaylistManager.setPlaylist(new Playlist(Arrays.asList(item)));

        open(0);
        play();
        assertTrue(phone.audioService.isPlaying());
        assertEquals("Playing", text(R.id.status_text));
    }
}
