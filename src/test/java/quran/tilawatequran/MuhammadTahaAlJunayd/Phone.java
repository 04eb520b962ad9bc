package quran.tilawatequran.MuhammadTahaAlJunayd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, shared by the start and the tests: serves the podcast
 * stand-in (stubs/podcast) on loopback, mounts storage, decodes the audio of the playlist that
 * AudioService holds, and runs the services that the app starts and binds.
 */
final class Phone
{
    /** How long the decoder takes to prepare a track. */
    static final int PREPARE_MS = 300;
    /** While set, the stand-in answers 404 for the feed. */
    static volatile boolean feedMissing;
    /** While set, the stand-in holds back the audio it sends. */
    static volatile boolean holdAudio;
    /**
     * One server for the whole JVM, shared by every Phone, so later phones reuse it and never
     * rebind the port.
     */
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;
    AudioCacheService cacheService;

    /**
     * A phone with both services, or without a cache service that can be bound.
     */
    Phone(boolean withCache) throws IOException
    {
        serve();
        // The flags are static, so each new phone clears what an earlier test left set.
        feedMissing = false;
        holdAudio = false;
        Podcast33081_PlaylistManager.setPlaylist(null);
        // Storage has to be mounted before getExternalFilesDir is called below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The decoder returning null tells the shadow player that the source can't be decoded.
        ShadowMediaPlayer.setMediaInfoProvider(this::decode);
        // Downloads from an earlier test are removed, so every phone starts with an empty cache.
        File[] downloads = app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).listFiles();
        for (File file : downloads)
            file.delete();

        newServices(withCache);
    }

    /**
     * New services, as after a restart of the app: the running ones end first.
     */
    void newServices(boolean withCache)
    {
        if (audioService != null)
        {
            audioService.onDestroy();
            cacheService.onDestroy();
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The audio service is bound under both actions the app may use.
        for (String action : new String[] { "audio.action.START", "audio.action.PLAY" })
            bind(action, audioService);
        if (withCache)
        {
            cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
            bind("AudioCache.action.START", cacheService);
        }
        else
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    private void bind(String action, Service service)
    {
        Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd." + action, null, app, service.getClass());
        // Binding with this intent hands back the binder from the service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
    }

    /**
     * The decoder: a track of the played playlist whose audio is there, served by the stand-in,
     * downloaded or a local file, with the item's duration. Anything else can't be decoded.
     */
    private ShadowMediaPlayer.MediaInfo decode(DataSource source)
    {
        Playlist playlist = audioService.getPlaylist();
        for (int i = 0; playlist != null && i < playlist.size(); ++i)
        {
            AudioItem item = playlist.getItem(i);
            String path = Uri.parse(item.uri).getPath();
            File cached = AudioCacheService.getCacheFile(app, item.uri);
            if (source.equals(DataSource.toDataSource(item.uri)) && new File("stubs/podcast", path).isFile()
                || source.equals(DataSource.toDataSource(cached.getPath())) && cached.isFile()
                || source.equals(DataSource.toDataSource(path)) && new File(path).isFile())
                return new ShadowMediaPlayer.MediaInfo(item.duration * 1000, PREPARE_MS);
        }
        return null;
    }

    /**
     * Runs what is due on the main thread and hands each started intent to its service, until
     * nothing is left.
     */
    void run()
    {
        ShadowApplication shadow = shadowOf(app);
        while (true)
        {
            // Idling first runs the posted work, which may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null)
                return;

            boolean audio = intent.getComponent().getClassName().equals(AudioService.class.getName());
            // Any intent that is not for AudioService goes to the cache service, and is dropped
            // when there is none.
            Service service = audio ? audioService : cacheService;
            if (service != null)
                service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Lets time pass on the phone's clock.
     */
    void advance(int millis)
    {
        // Pending starts run before the clock moves, and whatever falls due runs afterwards.
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Runs the phone until the condition holds (background threads are real).
     */
    void waitFor(BooleanSupplier condition)
    {
        // Wall-clock time, because the background threads don't follow the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void serve() throws IOException
    {
        if (server != null)
            return;

        // The port comes from the app's own feed URL, so the app reaches this server.
        int port = new URL(app.getString(R.string.Podcast33081_feed_url)).getPort();
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        catch (BindException e)
        {
            return; // Served already by this JVM's other sandbox
        }

        server.createContext("/", exchange -> {
            File file = new File("stubs/podcast", exchange.getRequestURI().getPath());
            // feedMissing only hides .xml files, so audio is still served.
            boolean found = file.isFile() && !(feedMissing && file.getName().endsWith(".xml"));
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                // The headers are already out, so the client sees the response start and then
                // stall.
                while (holdAudio)
                    sleep(10);
                if (found)
                    Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }
}
