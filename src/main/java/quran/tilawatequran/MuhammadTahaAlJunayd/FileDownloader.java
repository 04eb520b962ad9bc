/*
 * AudioCacheService makes one downloader per uri and calls start. run then downloads on a worker
 * thread into a ".part" file beside the target and renames it on success. In every case it deletes
 * the ".part" file and broadcasts the outcome. onDownloadStarted and onDownloadFinished are posted
 * to the main thread. cancel can come from another thread while run goes on, so the flag is
 * guarded by this object's monitor.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one uri over HTTP to a file on its own thread. It broadcasts its progress and how it
 * ended, and tells the cache service on the main thread.
 */
public class FileDownloader implements Runnable
{
    private static final String PREFIX = "quran.tilawatequran.MuhammadTahaAlJunayd.";
    /**
     * 250 ms in nanoseconds, so there are at most about four progress broadcasts a second.
     */
    private static final long PROGRESS_INTERVAL_NS = 250000000L;

    /**
     * uri, autoPlay and playIntent are read by AudioCacheService when the download ends.
     */
    final String uri;
    final boolean autoPlay;
    final PendingIntent playIntent;

    private final AudioCacheService service;
    private final File file;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the service callbacks run on the main thread although run does
     * not.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel and read by the copy loop and by run. It is always accessed under this
     * object's lock.
     */
    private boolean cancelled;

    public FileDownloader(AudioCacheService service, String uri, File file, boolean autoPlay,
        PendingIntent playIntent)
    {
        this.service = service;
        this.uri = uri;
        this.file = file;
        this.autoPlay = autoPlay;
        this.playIntent = playIntent;
        broadcastManager = LocalBroadcastManager.getInstance(service);
    }

    public void start()
    {
        new Thread(this, "FileDownloader").start();
    }

    public synchronized void cancel()
    {
        cancelled = true;
    }

    private synchronized boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void run()
    {
        // For ".../a.mp3" the data goes to ".../a.mp3.part". The real name exists only once the
        // download is complete, so a check for the target file never finds half a file.
        File part = new File(file.getPath() + ".part");
        String error = null;
        try
        {
            download(part);
        }
        catch (IOException e)
        {
            // Some IOExceptions have no message. For those the exception's own text is used.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }

        String result;
        // A cancel either comes before the file is in place or finds it there to delete
        synchronized (this)
        {
            // If the rename fails, the result becomes ERROR with a message naming the file.
            if (!cancelled && error == null && !part.renameTo(file))
                error = "Unable to save " + file.getName();
            // A cancel outranks an error: a cancelled download reports CANCELLED even if it also
            // failed.
            result = cancelled ? "CANCELLED" : (error == null) ? "DOWNLOADED" : "ERROR";
        }
        // After a successful rename the ".part" file no longer exists, so this only clears partial
        // data.
        part.delete();

        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        // Null on success and on cancel without an error.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);

        final String errorMessage = error;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // This is posted even after a cancel. The service then ignores it, because
                // cancelDownload has already removed this downloader.
                service.onDownloadFinished(FileDownloader.this, errorMessage);
            }
        });
    }

    private void download(File part) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            int status = connection.getResponseCode();
            // Only 200 is accepted. A 404, for example, ends as the error "HTTP 404 Not Found".
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());

            // getContentLength returns -1 when the length is unknown, which becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            // Posted only after the 200 check, so DOWNLOADING is shown only once the server has
            // accepted.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.onDownloadStarted(FileDownloader.this);
                }
            });

            // Both streams are closed by try-with-resources before the finally block disconnects.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                long received = 0;
                long lastProgress = System.nanoTime();
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8 KB block.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, count);
                    received += count;
                    // With 8 KB reads, progress goes out after the first read that ends 250 ms or
                    // more after the last broadcast.
                    if (System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NS)
                    {
                        sendProgress(received, total);
                        lastProgress = System.nanoTime();
                    }
                }

                // A final report gives the full count, for example 1048576 of 1048576, even when
                // the last interval was short. A cancelled download sends none.
                if (!isCancelled())
                    sendProgress(received, total);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * total is 0 when the server gave no length.
     */
    private void sendProgress(long received, long total)
    {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", received);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }
}
