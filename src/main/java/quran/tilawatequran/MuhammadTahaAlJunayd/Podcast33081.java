/*
 * Loads the podcast feed on a background thread, parses its RSS items into a Playlist, and back on
 * the UI thread stores it in Podcast33081_PlaylistManager and lists the episode titles. Tapping a
 * row starts Podcast33081_Episode with the row position as TRACK_INDEX, an index into that shared
 * playlist, so the list has to load before an episode screen can find its track. The static
 * helpers build AudioService play intents and parse feed durations. The overrides set the toolbar,
 * analytics names and navigation of the base activity.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's list screen: loads the feed, lists its episodes and opens one.
 */
public class Podcast33081 extends AndromoActivity implements AdapterView.OnItemClickListener
{
    /**
     * Namespace URI of the iTunes podcast tags; parseFeed prefixes elements in it with "itunes:"
     * so they can be matched by plain strings.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * A PendingIntent that has AudioService play that track of its playlist.
     */
    public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
        int requestCode)
    {
        // Delegates with seekTo 0, so playback starts at the beginning of the track.
        return createPlayIntent(context, trackIndex, 0, requestCode);
    }

    /**
     * The same from seekTo milliseconds into the track.
     */
    static PendingIntent createPlayIntent(Context context, int trackIndex, int seekTo, int requestCode)
    {
        // The action names the play command, and naming AudioService as the component makes this
        // an explicit intent to it.
        Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 2);
        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.SEEK_TO", seekTo);

        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and an
        // equal intent (extras aside) gets these extras, so distinct request codes are needed to
        // keep several tracks' intents alive at once; FLAG_IMMUTABLE stops the sender from filling
        // in the intent.
        return PendingIntent.getService(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Blocking network read that must stay off the UI thread, which is why onCreate calls it from
     * a new Thread; connection and read failures come out as IOException.
     */
    static Playlist loadFeed(String feedUrl) throws IOException, XmlPullParserException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        // try-with-resources closes the stream before the finally block disconnects the
        // connection.
        try (InputStream in = connection.getInputStream())
        {
            return parseFeed(in);
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The feed's items, each with the channel's title as its album.
     */
    static Playlist parseFeed(InputStream in) throws IOException, XmlPullParserException
    {
        // A null encoding lets the parser take it from the XML declaration; Android's pull parser
        // has namespace processing on, so getName gives local names.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);

        List<AudioItem> items = new ArrayList<AudioItem>();
        // item is the episode being filled and is null outside any <item>; album holds the first
        // channel title seen.
        AudioItem item = null;
        String album = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            // Only tags in the iTunes namespace get the prefix, so <itunes:author> matches
            // "itunes:author" whatever prefix the feed declares, while a plain <title> stays
            // "title".
            String name = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : "") + parser.getName();
            // Closing an item clears it, so later channel-level tags can't land in the previous
            // episode; past this branch only start tags are handled.
            if (event == XmlPullParser.END_TAG && "item".equals(name))
                item = null;
            else if (event != XmlPullParser.START_TAG)
                continue;
            else if ("item".equals(name))
            {
                // The item is added at once and filled as its child tags arrive; it takes the
                // channel title seen so far, so items that come before the channel title keep a
                // null album.
                item = new AudioItem();
                item.album = album;
                items.add(item);
            }
            else if (item == null)
            {
                // Only the first title outside any item becomes the album; later ones, such as an
                // image title, are ignored.
                if ("title".equals(name) && album == null)
                    album = parser.nextText();
            }
            else if ("enclosure".equals(name))
                item.uri = parser.getAttributeValue(null, "url");
            else if ("title".equals(name))
                item.title = parser.nextText();
            else if ("pubDate".equals(name))
                item.pubDate = parser.nextText();
            else if ("description".equals(name))
                item.description = parser.nextText();
            else if ("itunes:author".equals(name))
                item.artist = parser.nextText();
            else if ("itunes:duration".equals(name))
                item.duration = parseDuration(parser.nextText());
        }

        // Every parsed playlist is marked with the episode screen's class name and this podcast's
        // tag before it is returned.
        Playlist playlist = new Playlist(items);
        playlist.ownerClassName = Podcast33081_Episode.class.getName();
        playlist.ownerTag = "Podcast33081";
        return playlist;
    }

    /**
     * h:mm:ss, mm:ss or seconds, as seconds; 0 when it doesn't parse.
     */
    static int parseDuration(String text)
    {
        // Each part shifts the total one base-60 place: "1:02:03" gives ((1)*60+2)*60+3 = 3723,
        // "4:05" gives 245 and "245" stays 245.
        int seconds = 0;
        try
        {
            for (String part : text.trim().split(":"))
                seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        catch (NumberFormatException e)
        {
            // Any bad part, including the empty string from an empty tag or "1::2", gives 0 rather
            // than a partial sum.
            return 0;
        }

        return seconds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // findViewById below needs the layout in place after super.onCreate; nothing in this
        // method inflates it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast33081_activity_title);

        ((ListView) findViewById(R.id.episode_list)).setOnItemClickListener(this);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Final so the anonymous Runnable can capture it.
        final String feedUrl = getString(R.string.Podcast33081_feed_url);
        // Each onCreate starts its own thread, so a recreated screen loads the feed again.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays null when loading or parsing fails, which showPlaylist turns into a toast.
                Playlist loaded = null;
                try
                {
                    loaded = loadFeed(feedUrl);
                }
                catch (IOException | XmlPullParserException e)
                {
                    // Told on the screen below
                }

                // Copied into a final local because the inner Runnable can only capture
                // effectively final variables and loaded is assigned twice.
                final Playlist playlist = loaded;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread, where the list view may be touched.
                        showPlaylist(playlist);
                    }
                });
            }
        }).start();
    }

    private void showPlaylist(Playlist playlist)
    {
        // Null means the feed failed; nothing is listed and the manager keeps whatever playlist it
        // held before.
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_feed_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }

        // Stored before the adapter is set, so any row that can be tapped refers to a track
        // already held by the manager.
        Podcast33081_PlaylistManager.setPlaylist(playlist);

        // Titles go in playlist order, so a list position is the same number as a track index.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); ++i)
            titles.add(playlist.getItem(i).title);

        ((ListView) findViewById(R.id.episode_list)).setAdapter(
            new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position is passed as the track index, which holds because rows follow playlist
        // order.
        startActivity(new Intent(this, Podcast33081_Episode.class).putExtra("TRACK_INDEX", position));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast33081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // No parent screens; together with isParentReachable returning false, this screen has no
        // up target.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Inflates podcast_list, which must hold episode_list and contentAdLayout for onCreate.
        setContentView(R.layout.podcast_list);
    }
}
