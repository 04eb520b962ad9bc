/*
 * Base for Robolectric tests of the podcast screens. Each test gets a fresh Phone from boot, and
 * the subclass chooses whether it has a cache. open shows the episode screen for a track, loading
 * the feed through the list screen first when the shared playlist is empty. Other helpers drive
 * the shown screen through clicks, options menu items, seek bar drags and context menu choices,
 * and then call phone.run before returning.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's screens on the phone's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /**
     * controller and screen refer to the episode screen opened last, which text, click and the
     * other helpers act on.
     */
    Phone phone;
    ActivityController<Podcast33081_Episode> controller;
    Podcast33081_Episode screen;
    private ContextMenuBuilder menu;

    abstract boolean withCache();

    /**
     * Runs before each test, so no test sees another's Phone.
     */
    @Before
    public void boot() throws Exception
    {
        phone = new Phone(withCache());
    }

    /**
     * The playlist that the list screen loads from the feed.
     */
    Playlist feed() throws Exception
    {
        // setup takes the list screen through create, start and resume, which starts the feed
        // thread; the wait is on the manager because the load finishes asynchronously.
        Robolectric.buildActivity(Podcast33081.class).setup();
        phone.waitFor(() -> Podcast33081_PlaylistManager.getPlaylist() != null);
        return Podcast33081_PlaylistManager.getPlaylist();
    }

    Podcast33081_Episode open(int track) throws Exception
    {
        // The playlist is static, so within a test the feed is loaded only once, and a playlist a
        // test put there itself is kept.
        if (Podcast33081_PlaylistManager.getPlaylist() == null)
            feed();
        // The track index goes in the launch intent the same way a row click on the list screen
        // sends it.
        controller = Robolectric.buildActivity(Podcast33081_Episode.class,
            new Intent(phone.app, Podcast33081_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        phone.run();
        return screen;
    }

    /**
     * Sets the player mode as the preferences screen does, and returns to the shown screen.
     */
    void playerMode(PlayerMode mode)
    {
        // commit writes synchronously, so the value is stored before the screen resumes; cycling
        // pause to resume makes the shown screen come back as if from the preferences screen.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("player_mode", mode.name()).commit();
        if (controller != null)
            controller.pause().stop().restart().start().resume();
        phone.run();
    }

    String uri(int track)
    {
        // Needs a loaded playlist; otherwise getPlaylist returns null and this throws.
        return Podcast33081_PlaylistManager.getPlaylist().getItem(track).uri;
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    SeekBar seekBar()
    {
        return screen.findViewById(R.id.seekbar);
    }

    void click(int id)
    {
        screen.findViewById(id).performClick();
        phone.run();
    }

    void clickMenuItem(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        phone.run();
    }

    /**
     * Plays the shown track and lets it prepare.
     */
    void play()
    {
        click(R.id.play);
        // Advancing by PREPARE_MS lets the player finish preparing before the test reads the
        // screen.
        phone.advance(Phone.PREPARE_MS);
    }

    void drag(int position)
    {
        // Calls the listener directly with fromUser true, as a user's drag would report it,
        // instead of moving the bar.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), position, true);
        phone.run();
    }

    /**
     * The titles of the context menu of the play button.
     */
    List<String> contextMenu()
    {
        // A new builder each call keeps items from an earlier menu from piling up; choose relies
        // on menu holding the one built last.
        menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    void choose(String title)
    {
        // Rebuilds the menu so its items match the current state; every item with that title is
        // selected, and an unknown title selects nothing.
        contextMenu();
        for (int i = 0; i < menu.size(); ++i)
        {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title))
                screen.onContextItemSelected(item);
        }
        phone.run();
    }
}
