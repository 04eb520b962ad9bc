/*
 * End-to-end tests of the list and episode screens with a cache-enabled Phone: feed loading and
 * row clicks, shown episode fields, streaming, download mode, bookmarks across pause, seeking and
 * restart, options and context menu commands, cancelling and deleting downloads, following the
 * next track, error text and navigation. Time moves through phone.advance, and background work is
 * awaited with phone.waitFor.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class EpisodeTest extends AppTest
{
    @Override
    boolean withCache()
    {
        return true;
    }

    /**
     * Downloads count as finished once no thread named FileDownloader remains.
     */
    private void waitForDownloads() throws Exception
    {
        phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().equals("FileDownloader")));
    }

    /**
     * The mode changes before the click so play downloads rather than streams; the wait is on the
     * cache state, not on playback.
     */
    private void download(int track) throws Exception
    {
        playerMode(PlayerMode.DOWNLOAD);
        click(R.id.play);
        phone.waitFor(() -> phone.cacheService.getState(uri(track)) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void listLoadsTheFeedAndOpensAnEpisode() throws Exception
    {
        // The launcher entry must be the list screen.
        Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        assertEquals(Podcast33081.class.getName(), launch.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(Podcast33081.class).setup().get();
        ListView listView = list.findViewById(R.id.episode_list);
        phone.waitFor(() -> listView.getAdapter() != null);
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Surah Yasin", listView.getAdapter().getItem(1));

        // Clicking row 1 must start the episode screen with TRACK_INDEX 1.
        listView.performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast33081_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void showsTheEpisodeWithItsBookmarkAndCacheState() throws Exception
    {
        feed();
        // Set before the screen opens, so the screen must read them when it opens: 61000 ms goes
        // through formatMillis to 61 s, shown as "1:01".
        phone.cacheService.setPositionAndState(uri(0), 61000, CacheItem.CacheState.DOWNLOADED);

        open(0);
        assertEquals("Surah Al-Fatiha", text(R.id.title_text));
        // Track index 0 is shown one-based out of the 3 feed items.
        assertEquals("1 of 3", text(R.id.track_text));
        // The date is shown, and must not start with "Fri".
        assertNotEquals("", text(R.id.date_text));
        assertFalse(text(R.id.date_text).startsWith("Fri"));
        assertEquals("The opening chapter of the Quran.", text(R.id.description_text));
        // "4:05" is 245 s, the length that advance(245000) runs out in the later tests.
        assertEquals("4:05", text(R.id.time_total));
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(61000, seekBar().getProgress());
        assertEquals("1:01", text(R.id.time_current));

        open(1);
        // Track 1 has no description, so the placeholder shows; "1:02:03" is 3723 s and takes the
        // hour branch of formatSeconds.
        assertEquals("No description", text(R.id.description_text));
        assertEquals("1:02:03", text(R.id.time_total));

        open(2);
        // Track 2's date text is expected exactly as written.
        assertEquals("Sometime last spring", text(R.id.date_text));
    }

    @Test
    public void streamsARemoteItem() throws Exception
    {
        open(0);
        click(R.id.play);
        // Until PREPARE_MS has passed, the status reads Buffering.
        assertEquals("Buffering…", text(R.id.status_text));

        phone.advance(Phone.PREPARE_MS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(phone.audioService.isStreaming());

        // After 3000 ms more, progress lies between 2000 and 2999 ms, which formatMillis shows as
        // "0:02".
        phone.advance(3000);
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void downloadModeDownloadsThenPlaysTheFile() throws Exception
    {
        // Track 1 is playing, so dragging on track 0 only stores a bookmark, which must survive
        // the download of track 0.
        open(1);
        play();
        phone.advance(5000);
        open(0);
        drag(30000);
        download(0);
        assertEquals(30000, phone.cacheService.getPosition(uri(0)));
        // The bar's max equals toProgress(4044), which is 3.
        assertEquals(TimeFormat.toProgress(4044), ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        assertTrue(AudioCacheService.getCacheFile(phone.app, uri(0)).isFile());

        phone.advance(Phone.PREPARE_MS);
        assertTrue(phone.audioService.isPlayingCachedFile());
        // Playback of the downloaded file starts from the 30000 ms bookmark.
        assertTrue(phone.audioService.getCurrentPosition() >= 30000);
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void pauseKeepsTheBookmarkAndPlayResumesThere() throws Exception
    {
        open(0);
        play();
        phone.advance(5000);

        // Pausing must save a bookmark of at least the 5000 ms played.
        click(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        int bookmark = phone.cacheService.getPosition(uri(0));
        assertTrue(bookmark >= 5000);
        // While paused, the current time label must change visibility within 500 ms.
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        phone.advance(500);
        assertNotEquals(visibility, time.getVisibility());

        // Play resumes at or after the bookmark and streams again.
        click(R.id.play);
        assertTrue(phone.audioService.isPlaying());
        assertTrue(phone.audioService.getCurrentPosition() >= bookmark);
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void stopAndRewindFromTheOptionsMenu() throws Exception
    {
        open(0);
        play();
        phone.advance(4000);

        // Rewind resets the bar, label and player; under 1000 ms allows for the clock moving on.
        clickMenuItem(R.id.rewind);
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(phone.audioService.getCurrentPosition() < 1000);

        clickMenuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, phone.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheBarSeeksThisTrackAndAlwaysKeepsTheBookmark() throws Exception
    {
        open(0);
        play();
        // Dragging while this track plays seeks it and stores the bookmark, shown as "0:30".
        drag(30000);
        assertTrue(phone.audioService.getCurrentPosition() >= 30000);
        assertEquals(30000, phone.cacheService.getPosition(uri(0)));
        assertEquals("0:30", text(R.id.time_current));

        // newIntent switches the shown track to 1 without recreating the screen; the drag then
        // bookmarks track 1.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        drag(10000);
        assertEquals(10000, phone.cacheService.getPosition(uri(1)));
        assertTrue(phone.audioService.getCurrentPosition() < 31000);
    }

    @Test
    public void contextMenuOffersWhatEachStateAllows() throws Exception
    {
        open(0);
        // A stopped track in stream mode offers only Stream; PREPARE_MS plus 2000 ms gets it
        // playing.
        assertEquals(Arrays.asList("Stream"), contextMenu());
        choose("Stream");
        phone.advance(Phone.PREPARE_MS + 2000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), contextMenu());

        choose("Pause");
        assertEquals(AudioService.PlaybackState.Paused, phone.audioService.getPlaybackState());
        // Once paused, Pause drops out of the menu.
        assertEquals(Arrays.asList("Stop", "Rewind"), contextMenu());

        choose("Rewind");
        assertEquals(0, seekBar().getProgress());
        choose("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, phone.audioService.getPlaybackState());
    }

    @Test
    public void cancelsADownloadAndDeletesADownloadedFile() throws Exception
    {
        open(0);
        playerMode(PlayerMode.DOWNLOAD);
        Phone.holdAudio = true;
        click(R.id.play);
        // Waits for DOWNLOADING so the menu offers Cancel download.
        phone.waitFor(() -> phone.cacheService.getState(uri(0)) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextMenu().contains("Cancel download"));
        choose("Cancel download");
        Phone.holdAudio = false;
        waitForDownloads();
        assertEquals("Download cancelled", text(R.id.status_text));
        File file = AudioCacheService.getCacheFile(phone.app, uri(0));
        // A cancelled download must leave the cache folder empty, with no partial file.
        assertEquals(0, file.getParentFile().list().length);

        download(0);
        // A downloaded, stopped track offers Play and Delete.
        assertEquals(Arrays.asList("Play", "Delete"), contextMenu());
        choose("Play");
        phone.advance(Phone.PREPARE_MS);
        assertTrue(phone.audioService.isPlayingCachedFile());
        choose("Stop");
        choose("Delete");
        assertFalse(file.exists());
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // The Deleted status clears to "" within 4500 ms.
        phone.advance(4500);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception
    {
        open(0);
        // With nothing playing, going to the current track only toasts.
        clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        play();
        // Track 2 is shown while track 0 plays, and the menu item brings back track 0.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals("Surah Al-Mulk", text(R.id.title_text));
        clickMenuItem(R.id.goto_current_track);
        assertEquals("Surah Al-Fatiha", text(R.id.title_text));
    }

    @Test
    public void preferencesChangeThePlayerModeOnReturn() throws Exception
    {
        open(0);
        clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        // The screen is paused and stopped as when the preferences screen covers it.
        controller.pause().stop();

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        ((ListPreference) preferences.findPreference("player_mode")).setValue("DOWNLOAD");
        controller.restart().start().resume();
        phone.run();

        click(R.id.play);
        phone.waitFor(() -> phone.cacheService.getState(uri(0)) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void followsTheNextTrackAndShowsErrors() throws Exception
    {
        open(0);
        play();
        // 245000 ms is track 0's full length, so playback moves on to track 1 and the screen
        // follows it.
        phone.advance(245000);
        assertEquals("Surah Yasin", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals(1, phone.audioService.trackIndex);

        AudioItem missing = new AudioItem();
        missing.uri = "http://127.0.0.1:33081/missing.wav";
        // A one-item playlist whose uri the server answers with HTTP 404.
        Podcast33081_PlaylistManager.setPlaylist(new Playlist(Arrays.asList(missing)));
        open(0);
        click(R.id.play);
        // A stream failure shows "Error"; a download failure adds the HTTP status.
        assertEquals("Error", text(R.id.status_text));

        playerMode(PlayerMode.DOWNLOAD);
        click(R.id.play);
        phone.waitFor(() -> phone.cacheService.getState(missing.uri) == CacheItem.CacheState.ERROR);
        assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
    }

    @Test
    public void bookmarksAndDownloadsSurviveARestart() throws Exception
    {
        open(0);
        download(0);
        drag(42000);
        // The screen is destroyed and phone.newServices rebuilds the services, so the reopened
        // screen's Downloaded status and 42000 ms bookmark must come from stored state.
        controller.pause().stop().destroy();

        phone.newServices(true);
        open(0);
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(42000, seekBar().getProgress());
    }

    @Test
    public void aRecreatedScreenKeepsItsTrackAndBackOrUpLeave() throws Exception
    {
        open(0);
        play();
        phone.advance(245000);
        // Playback has moved to track 1, and the recreated screen must show it even though it was
        // launched with TRACK_INDEX 0.
        controller.recreate();
        screen = controller.get();
        assertEquals("Surah Yasin", text(R.id.title_text));

        int options = screen.getActionBar().getDisplayOptions();
        // Up is shown in the action bar, and both it and back must finish the screen.
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        open(1);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toastsTheHarmlessMistakes() throws Exception
    {
        // With feedMissing set, the feed load fails and the list screen toasts.
        Phone.feedMissing = true;
        Robolectric.buildActivity(Podcast33081.class).setup();
        phone.waitFor(() -> "Unable to load the podcast feed".equals(ShadowToast.getTextOfLatestToast()));
        Phone.feedMissing = false;

        open(0);
        playerMode(PlayerMode.DOWNLOAD);
        // With storage removed, download mode refuses with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = phone.app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // Replacing the podcasts folder with a plain file makes the download unable to start;
        // delete succeeds only because the folder is empty.
        assertTrue(folder.delete() && folder.createNewFile());
        click(R.id.play);
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
    }
}
