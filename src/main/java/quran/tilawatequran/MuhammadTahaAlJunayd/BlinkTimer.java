/*
 * A single Runnable reposts itself on a main-looper Handler. The running flag keeps a repeated
 * start from queuing a second chain of ticks.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // The next tick is posted after the task has run, so the half second counts from
                // the end of each run.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            // The first run is posted at once, not after half a second.
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        // Clearing the flag and the pending tick lets a later start begin a fresh chain.
        handler.removeCallbacks(tick);
    }
}
