/*
 * Turns seconds, milliseconds and byte counts into display strings, and bytes into the units of
 * the download progress bar.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatSeconds(int seconds)
    {
        // For example, 3723 gives hours 1, minutes 2 and seconds 3, shown as "1:02:03"; 245 gives
        // "4:05".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        // Locale.US keeps ASCII digits whatever the device locale is.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatMillis(int millis)
    {
        // Truncates to whole seconds: 61999 ms shows as "1:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatProgress(Context context, long received, long total, String format)
    {
        // format needs two %s slots, received then total; formatFileSize picks the unit and
        // localises it.
        return String.format(format, Formatter.formatFileSize(context, received),
            Formatter.formatFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes as KiB, the unit of the download progress bar.
     */
    public static int toProgress(long bytes)
    {
        // Integer division truncates: 4044 bytes gives 3. Received and total must both pass
        // through here so the bar fills.
        return (int) (bytes / 1024);
    }
}
