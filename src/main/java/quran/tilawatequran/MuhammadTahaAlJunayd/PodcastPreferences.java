/*
 * Shows the preference screen inflated from R.xml.preferences and reads back the player mode it
 * stores in the default shared preferences.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The player mode screen.
 */
public class PodcastPreferences extends PreferenceActivity
{
    /**
     * Key the preference screen writes under; the tests write it directly too.
     */
    private static final String KEY_PLAYER_MODE = "player_mode";

    public static PlayerMode getPlayerMode(Context context)
    {
        // The stored string must be an enum constant name: STREAM applies when nothing is saved,
        // and any other string makes valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }
}
