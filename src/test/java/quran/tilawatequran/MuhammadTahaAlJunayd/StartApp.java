/*
 * Starts the episode list on a phone with both services and prints its title and episodes. It then
 * opens the chosen episode and prints the text of its main fields.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the phone's stand-in: lists the podcast's episodes and shows the one chosen
 * with -Depisode=N (default 1). Named so that the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Phone phone = new Phone(true);
        Activity list = Robolectric.buildActivity(Podcast33081.class).setup().get();
        ListView listView = list.findViewById(R.id.episode_list);
        // The feed loads on real background threads, so the adapter appears only after some
        // polling.
        phone.waitFor(() -> listView.getAdapter() != null);

        System.out.println(list.getTitle());
        for (int i = 0; i < listView.getAdapter().getCount(); ++i)
            System.out.println("  " + (i + 1) + ". " + listView.getAdapter().getItem(i));

        // The episode number is counted from 1, so the default picks position 0.
        int position = Integer.getInteger("episode", 1) - 1;
        listView.performItemClick(null, position, position);
        // The click only records the intent for the episode screen, and the screen is then built
        // from that intent by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast33081_Episode.class, intent).setup().get();
        // Hands the services the intents that the new screen started, so the printed fields show
        // the state that follows.
        phone.run();

        System.out.println();
        for (int id : new int[] { R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
            R.id.time_current, R.id.time_total, R.id.status_text })
        {
            String name = episode.getResources().getResourceEntryName(id);
            System.out.println(name + ": " + ((TextView) episode.findViewById(id)).getText());
        }
    }
}
