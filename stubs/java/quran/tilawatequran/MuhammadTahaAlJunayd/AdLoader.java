package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not have: it shows no ad and hides the
 * ad layout.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void load(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }
}
