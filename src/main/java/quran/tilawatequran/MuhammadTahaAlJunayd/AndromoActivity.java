/*
 * Subclasses supply their layout and their answers to a few yes/no questions, and the base class
 * does the shared start-up. onCreate runs the framework's onCreate, then the subclass's
 * setContentView, then reads the action bar. ParentChecker lets a subclass answer
 * isParentReachable by looking up the package's declared activities once. The Up item closes the
 * screen.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, shows Up on a detail screen whose parent is
 * declared, and leaves the toolbar image and ad hooks empty (this app has neither).
 */
public abstract class AndromoActivity extends FragmentActivity
{
    /**
     * Tells whether one of an activity's parent screens is declared in the manifest. The answer is
     * worked out once per checker.
     */
    public static class ParentChecker
    {
        /**
         * Null until the first call, then the cached answer. Later calls return it without asking
         * the package manager again, even when a different activity is passed.
         */
        private Boolean reachable;

        /**
         * Each parent name is prefixed with the package name and compared with the full class
         * names of the declared activities. For example, parent "MainActivity" in package p
         * matches an activity named "p.MainActivity".
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            if (reachable == null)
            {
                // Set to false before the lookup, so a NameNotFoundException leaves a cached false
                // instead of an unanswered null.
                reachable = false;
                try
                {
                    String packageName = activity.getPackageName();
                    ActivityInfo[] activities = activity.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
                    // One match anywhere is enough to make the answer true. The loops run to their
                    // end, but further matches don't change it.
                    for (String parent : activity.getParentClassNamesArray())
                        for (ActivityInfo info : activities)
                            if (info.name.equals(packageName + "." + parent))
                                reachable = true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not reachable
                }
            }

            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The subclass's layout must be in place before the action bar is read below.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example under a theme without one. Up is then not set
        // up at all.
        if (isToolbarEnabled() && actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show)
    {
        // The menu is shown only when the superclass agrees to show it and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up simply finishes this screen, returning to whatever lies below it on the back stack,
        // instead of starting the parent activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int titleBgColor, int bodyTextColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }
}
