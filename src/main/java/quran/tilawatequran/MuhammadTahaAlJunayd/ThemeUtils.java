/*
 * Reads values out of themes: resolves a theme attribute to a resource id, builds a separate theme
 * from a style, and reads that theme's primary text colour.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource that the context's theme gives the attribute, 0 when none.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; false means the theme doesn't
        // define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        // resourceId is 0 when the attribute resolved to a literal value rather than a resource.
        return value.resourceId;
    }

    public static Resources.Theme getThemeStyle(Context context, int styleResId)
    {
        // A new theme rather than the context's own, so applying the style changes nothing else;
        // force true lets the style's values replace existing ones.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The style's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme)
    {
        TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // The fallback colour is used when the style has no textColorPrimary; the array must be
        // recycled and not used afterwards.
        int color = array.getColor(0, 0xDFFFFFFF);
        array.recycle();
        return color;
    }
}
