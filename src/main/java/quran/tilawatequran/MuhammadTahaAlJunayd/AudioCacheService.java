package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads episodes to external storage and keeps each uri's cache state and bookmark. The
 * entries are saved in the cache files they were loaded from; new entries go to the podcast's own
 * file.
 */
public class AudioCacheService extends Service
{
    private static final String PREFIX = "quran.tilawatequran.MuhammadTahaAlJunayd.";

    /**
     * Keyed by uri. Insertion order is kept, so a save writes entries in the order they were first
     * seen.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only these files are written by saveState. An entry whose file is not in this list is kept
     * in memory but never saved.
     */
    private final List<String> loadedFiles = new ArrayList<String>();
    /**
     * At most one downloader per uri. The onDownload callbacks compare against this map, so a
     * removed downloader's late callback is ignored.
     */
    private final Map<String, FileDownloader> downloads = new HashMap<String, FileDownloader>();
    private String feedCacheFile;
    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps the state of the item that AudioService plays in step with the player.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
            if (item == null || item.uri == null)
                return;

            boolean cached = isCached(item.uri);
            String state = intent.getStringExtra(PREFIX + "extra.STATE");

            // An error wins over any state extra. Playing a remote uri with no downloaded file
            // shows as STREAMING. Stopping a cached uri falls back to DOWNLOADED, so the finished
            // download stays visible.
            if ((PREFIX + "broadcast.ERROR").equals(intent.getAction()))
                setState(item.uri, CacheItem.CacheState.ERROR);
            else if (AudioService.PlaybackState.Playing.name().equals(state))
                setState(item.uri, (item.isRemote() && !cached) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            else if (AudioService.PlaybackState.Paused.name().equals(state))
                setState(item.uri, CacheItem.CacheState.PAUSED);
            else if (AudioService.PlaybackState.Stopped.name().equals(state))
                setState(item.uri, cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
        }
    };

    /**
     * Where a uri's downloaded file lives: the Podcasts folder of the app's external files. Null
     * when there is no such folder.
     */
    public static File getCacheFile(Context context, String uri)
    {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (folder == null || !folder.isDirectory() || uri == null)
            return null;

        return new File(folder, uri.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * Writes each loaded cache file with its entries. Nothing for a null service.
     */
    public static void saveState(Context context, AudioCacheService service)
    {
        if (service == null)
            return;

        for (String fileName : service.loadedFiles)
        {
            // An entry with no cache file of its own belongs to the feed's file.
            List<CacheItem> owned = new ArrayList<CacheItem>();
            for (CacheItem item : service.items.values())
                if (fileName.equals((item.cacheFile != null) ? item.cacheFile : service.feedCacheFile))
                    owned.add(item);

            // MODE_PRIVATE replaces the file, so each save writes its whole list anew.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))))
            {
                // load reads back this exact layout: a count, then for each entry its uri, state
                // name and position. Change both together.
                out.writeInt(owned.size());
                for (CacheItem item : owned)
                {
                    out.writeUTF(item.uri);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.position);
                }
            }
            catch (IOException e)
            {
                // The entries stay in memory for the next save
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Mirrors AudioService's state changes and errors into the cache states.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        broadcastManager.registerReceiver(playerReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before super, so no player broadcast reaches a service being torn down.
        broadcastManager.unregisterReceiver(playerReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound screens reach this service through the binder's weak reference.
        return new BinderHolder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        // Only DOWNLOAD and DELETE are handled. Any other action, or a null intent after a
        // restart, does nothing.
        if ((PREFIX + "AudioCache.action.DOWNLOAD").equals(action))
            downloadAndPlay(intent.getStringExtra(PREFIX + "extra.FROM_URI"), false,
                intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        else if ((PREFIX + "AudioCache.action.DELETE").equals(action))
            delete(intent.getStringExtra(PREFIX + "extra.FROM_URI"));

        // The system does not recreate the service by itself once it is killed.
        return START_NOT_STICKY;
    }

    public void loadCache(String fileName)
    {
        load(fileName);
    }

    public void loadFeedCache(String fileName)
    {
        // Entries created without a cache file are saved to this file.
        feedCacheFile = fileName;
        load(fileName);
    }

    /**
     * A file already loaded keeps what is in memory. Only a finished download outlives the
     * service: the other states belonged to a player or downloader that is gone.
     */
    private void load(String fileName)
    {
        // A second load of the same file is skipped; reading it again would bring back states
        // already changed in memory.
        if (loadedFiles.contains(fileName))
            return;

        loadedFiles.add(fileName);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))))
        {
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; --count)
            {
                CacheItem item = new CacheItem(in.readUTF(), fileName);
                // valueOf throws IllegalArgumentException on an unknown state name; it is caught
                // below. Entries read before that point stay.
                if (CacheItem.CacheState.valueOf(in.readUTF()) == CacheItem.CacheState.DOWNLOADED)
                    item.state = CacheItem.CacheState.DOWNLOADED;
                item.position = in.readInt();

                // When a uri appears in two files, the first loaded file wins. The entry keeps
                // that file and is saved back to it.
                if (!items.containsKey(item.uri))
                    items.put(item.uri, item);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // No file yet, or an unreadable one: the cache goes on with what it has
        }
    }

    private CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            // A null cache file means the entry is saved with the feed's cache file.
            item = new CacheItem(uri, null);
            items.put(uri, item);
        }

        return item;
    }

    public CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri reads as NONE (and as position 0) without creating an entry; only the
        // setters create one.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The downloaded file exists, whatever the state.
     */
    public boolean isCached(String uri)
    {
        File file = getCacheFile(this, uri);
        return file != null && file.exists();
    }

    public int getPosition(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item.position : 0;
    }

    public void setPosition(String uri, int position)
    {
        getItem(uri).position = position;
    }

    public void setState(String uri, CacheItem.CacheState state)
    {
        getItem(uri).state = state;

        // Every call is broadcast, even when the state does not change.
        Intent intent = new Intent(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        intent.putExtra(PREFIX + "extra.FILE", uri);
        intent.putExtra(PREFIX + "extra.STATUS", state.name());
        broadcastManager.sendBroadcast(intent);
    }

    public void setPositionAndState(String uri, int position, CacheItem.CacheState state)
    {
        setPosition(uri, position);
        setState(uri, state);
    }

    public boolean download(String uri, boolean autoPlay)
    {
        return downloadAndPlay(uri, false, autoPlay, null);
    }

    /**
     * False for an empty uri or when no download can start. With autoPlay, the file is played once
     * it is there: by playIntent, or without one by play(uri).
     */
    public boolean downloadAndPlay(String uri, boolean flag, boolean autoPlay, PendingIntent playIntent)
    {
        // A null or empty uri, or no external Podcasts folder, gives false.
        File file = (uri != null && uri.length() > 0) ? getCacheFile(this, uri) : null;
        if (file == null)
            return false;

        if (file.exists())
        {
            // Nothing is downloaded and the stored state is left as it is.
            sendUriBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", uri);
            if (autoPlay)
                play(uri, playIntent);
        }
        else if (!downloads.containsKey(uri))
        {
            // A uri already downloading is left alone and true is still returned. The first
            // request's autoPlay and playIntent stay in force.
            FileDownloader downloader = new FileDownloader(this, uri, file, autoPlay, playIntent);
            downloads.put(uri, downloader);
            // QUEUED lasts until the server answers 200; then onDownloadStarted moves it to
            // DOWNLOADING.
            setState(uri, CacheItem.CacheState.QUEUED);
            downloader.start();
        }

        return true;
    }

    /**
     * Stops the download; the downloader removes its partial file.
     */
    public void cancelDownload(String uri)
    {
        // Removed from the map first, so the downloader's later callbacks no longer match and are
        // ignored.
        FileDownloader downloader = downloads.remove(uri);
        if (downloader != null)
            downloader.cancel();

        // If the download had already finished, the completed file is deleted as well.
        File file = getCacheFile(this, uri);
        if (file != null)
            file.delete();

        setState(uri, CacheItem.CacheState.CANCELLED);
        sendUriBroadcast("AudioCache.broadcast.CANCELLED", uri);
    }

    public void delete(String uri)
    {
        File file = getCacheFile(this, uri);
        if (file != null)
            file.delete();

        setState(uri, CacheItem.CacheState.NONE);
        sendUriBroadcast("AudioCache.broadcast.DELETED", uri);
    }

    /**
     * Called on the main thread once the downloader has the server's answer.
     */
    void onDownloadStarted(FileDownloader downloader)
    {
        // Only the downloader currently in the map moves the state.
        if (downloads.get(downloader.uri) == downloader)
            setState(downloader.uri, CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Called on the main thread when the downloader ends; errorMessage is null on success. A
     * cancelled downloader is no longer known and is ignored.
     */
    void onDownloadFinished(FileDownloader downloader, String errorMessage)
    {
        if (downloads.get(downloader.uri) != downloader)
            return;

        downloads.remove(downloader.uri);

        if (errorMessage == null)
        {
            setState(downloader.uri, CacheItem.CacheState.DOWNLOADED);
            sendUriBroadcast("AudioCache.broadcast.DOWNLOADED", downloader.uri);
            if (downloader.autoPlay)
                play(downloader.uri, downloader.playIntent);
        }
        else
        {
            setState(downloader.uri, CacheItem.CacheState.ERROR);

            Intent intent = new Intent(PREFIX + "AudioCache.broadcast.ERROR");
            intent.putExtra(PREFIX + "extra.FROM_URI", downloader.uri);
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendUriBroadcast(String action, String uri)
    {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends playIntent, or without one plays uri's track of the podcast's playlist from its
     * bookmark. Nothing plays when the playlist has no such track.
     */
    private void play(String uri, PendingIntent playIntent)
    {
        Playlist playlist = Podcast33081_PlaylistManager.getPlaylist();
        // The loop stops as soon as an intent exists, so a given playIntent skips the search. The
        // track starts from its bookmark.
        for (int i = 0; playIntent == null && playlist != null && i < playlist.size(); ++i)
            if (uri.equals(playlist.getItem(i).uri))
                playIntent = Podcast33081.createPlayIntent(this, i, getPosition(uri), RequestCodes.next());

        send(playIntent);
    }

    private static void send(PendingIntent playIntent)
    {
        try
        {
            // Without an intent, nothing plays.
            if (playIntent != null)
                playIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // The screen that asked for playback is gone
        }
    }
}
