/*
 * Hands out increasing request codes, starting at 1, to callers on any thread.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes
{
    /**
     * Atomic increments mean two concurrent callers never get the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
