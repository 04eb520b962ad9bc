package quran.tilawatequran.MuhammadTahaAlJunayd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS pubDate (RFC 822): the day name is optional, the zone is numeric (+0000) or a
 * name (GMT, EST), and the seconds may be left out.
 */
public final class DateParser
{
    /**
     * Tried in order: with seconds first, then "HH:mm" for text without seconds.
     */
    private static final String[] PATTERNS = { "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z" };

    private DateParser()
    {
    }

    /**
     * Null when the text doesn't parse.
     */
    public static Date parse(String text)
    {
        // Everything up to the first comma, the day name, is dropped. With no comma, indexOf gives
        // -1, so the whole text is kept. text must not be null.
        String date = text.substring(text.indexOf(',') + 1).trim();
        for (String pattern : PATTERNS)
        {
            try
            {
                // Locale.US so English month and zone names parse whatever the device's language.
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            }
            catch (ParseException e)
            {
                // Try the next pattern
            }
        }

        return null;
    }
}
