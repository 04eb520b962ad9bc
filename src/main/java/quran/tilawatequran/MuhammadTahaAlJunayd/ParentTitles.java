package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.content.Context;

public final class ParentTitles
{
    private ParentTitles()
    {
    }

    /**
     * The title of the parent screen at that index of activity_000_classes, "" for -1.
     */
    public static String get(Context context, int index)
    {
        // -1 means no parent, so the resources are never read for it; any other index outside the
        // array throws.
        if (index == -1)
            return "";

        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        // getIdentifier returns 0 when no "<name>_activity_title" string exists, and getString
        // then throws.
        int titleId = context.getResources().getIdentifier(name + "_activity_title", "string",
            context.getPackageName());
        return context.getString(titleId);
    }
}
