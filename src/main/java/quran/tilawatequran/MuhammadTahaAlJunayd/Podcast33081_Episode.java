/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart takes
 * the playlist from the playlist manager, shows the chosen track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache state and undoes all of that
 * in turn. The play and pause buttons, the context menu and the options menu act on the services
 * directly when they are bound, and otherwise send start-service intents. Broadcasts about
 * playback state, position, track changes, downloads and cache status come back into the same
 * helpers (updateStatusText, updateSeekBar, updateMenuItems, setPlayPauseVisibility) that redraw
 * the controls. The playlist and trackIndex fields and the two service references are the shared
 * state that nearly every method reads, and each of them may still be null or -1 when a method
 * runs.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides hooks of its base activity for the layout, toolbar colours, parent navigation, ads and
 * analytics titles, and adds the playback and cache logic on top of them.
 */
public class Podcast33081_Episode extends AndromoActivity
{
    //
    // Member variables
    //
    
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids, together with MENU_ITEM_DOWNLOAD_AND_PLAY above, are the context menu entries
     * that onCreateContextMenu adds and onContextItemSelected switches on. They must stay distinct
     * from each other, because addMenuItem uses findItem on the id to avoid adding an entry twice.
     */
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PREFERRED = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;
    
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Private and only read in this class. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu adds neither download entry.
     */
    private static boolean downloadsEnabled = false;
    
    /**
     * -1 means the position in the parent class array has not been found yet. onCreate fills it by
     * searching activity_000_classes, and showTrack passes it to ParentTitles.
     */
    int parentIndex = -1;
    
    /**
     * Holds the swatch colour from onToolbarSwatchReady, which paints it behind the controls strip
     * and the episode header.
     */
    private int toolbarColor;
    /**
     * applyTintColor replaces this with either the toolbar theme's text colour or the swatch body
     * colour, then paints the icons and texts with it.
     */
    private int tintColor = 0xDFFFFFFF; // alpha = 87%

    /**
     * Lazily looked up, because these views come from the controls layout that onCreate inflates
     * into a ViewStub; they stay null if that layout lacks them.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;

    /**
     * Lazily cached text, seek and progress views. onStop clears statusText and seekBar so that
     * they are looked up again after a restart.
     */
    private TextView statusText = null;
    private SeekBar seekBar = null;
    private TextView timeCurrentText = null;
    private TextView timeTotalText = null;
    private ProgressBar downloadProgress = null;

    /**
     * The playlist and the index of the episode shown on screen; -1 means no track is shown yet.
     * This index can differ from the track the audio service is playing, and the isCurrent*
     * helpers compare the two.
     */
    private Playlist playlist = null;
    private int trackIndex = -1;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every method that shows
     * or hides these items checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop clears both.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    
    /**
     * Same request/bound pair for the cache service. audioCacheService stays null until
     * cacheConnection runs, so every cache call in this class checks it first.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, which keeps exactly one registration per start/stop cycle.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Passed by the play button and the "play" context entry to playWithMode. onStart reloads it
     * from PodcastPreferences, so a changed preference takes effect on the next start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created during instance construction on the activity's main thread, so the runnables it
     * posts (the delayed status reset after a delete) run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time text between visible and invisible, so while playback
        // is paused the time blinks. stopTimeBlink forces the text visible again after stopping
        // the timer.
        @Override
        public final void run()
        {
            // The text view is only found once setCurrentTime or the tint code has looked it up,
            // so an early tick does nothing.
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(nowTextVisible ? View.VISIBLE : View.INVISIBLE);
                nowTextVisible = !nowTextVisible;
            }
        }
    });

    /**
     * The blink phase. It starts false, so the first tick makes the text INVISIBLE and sets this
     * to true, and the second tick shows the text again.
     */
    private boolean nowTextVisible;
    
    //
    // Static methods
    //
    
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemStringId)
    {
        // Context menus are rebuilt on each long press, and this check keeps an id from being
        // added twice in one build. Items go into group 0 at order 0, titled from a string
        // resource.
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, menuItemStringId);
    }

    //
    // Member methods
    // 

    private SeekBar getSeekBar()
    {
        // Memoised lookup; it returns null when the layout has no seekbar, and callers then skip
        // their progress updates.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        return seekBar;
    }
    
    private CacheItem.CacheState resolveCacheState(final String uri, CacheItem.CacheState defaultState)
    {
        // Prefers the cache service's state for the uri over the caller's default unless that
        // state is NONE. For example, default PLAYING with a cached state of DOWNLOADING gives
        // DOWNLOADING; with no cache service bound, the default comes back unchanged.
        CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getState(uri) :
            CacheItem.CacheState.NONE;

        if (cacheState != CacheItem.CacheState.NONE)
            return cacheState;
        
        return defaultState;        
    }
    
    private void applyTintColor(int newTintColor)
    {
        // -1 means "derive the colour from the toolbar theme". If the theme attribute resolves to
        // 0, the earlier tintColor is kept and applied again.
        if (newTintColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                newTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                tintColor = newTintColor;
            }
        }
        else
            tintColor = newTintColor;
        
        // SRC_IN draws the tint only where the icon has pixels, so the play and pause icons keep
        // their shape and take the tint colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // The three time and status texts, plus the track and date texts, take the same tint so
        // that they read against the toolbar-coloured strip.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }
    
    /**
     * Starting the service keeps it running after this activity unbinds in onStop, so playback
     * continues in the background. A new binding is made only when not yet bound; if already
     * bound, no connection callback will fire, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(final Intent intent)
    {
        startService(intent);
        
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
        
        
    }
    
    /**
     * STOPPED and READY show an empty status line; every other state shows its own label, such as
     * a downloading or paused label.
     */
    private void updateStatusText(CacheItem.CacheState cacheState)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        
        if (statusText != null)
        {
            String statusString = (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                ? "" : cacheState.getLabel(this);

            statusText.setText(statusString);
        }
    }
    
    /**
     * Picks how to play the shown track. Local files and assets go straight to the audio service.
     * A supported remote item plays from the cache when cached, streams in STREAM mode, or
     * otherwise starts a download. An unsupported remote item falls through and nothing happens.
     */
    private void playWithMode(PlayerMode playerMode)
    {
        // Does nothing when there is no playlist or trackIndex is outside it, for example -1
        // before any track is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        
        // In case streaming was active
        if (audioService != null)
        {
            // Before any intent is sent, the bound service is given this playlist with player type
            // 2 and auto-resume on. The PLAY intent's TRACK_INDEX then indexes into this same
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);
        }
        
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null)
            return;
        
        if (!currentItem.isLocalFile() && !currentItem.isAsset())
        {            
            if (!currentItem.isUnsupported() && currentItem.isRemote())
            {
                if (audioCacheService == null)
                {
                    // Both the cached and the download paths need the cache service, so without a
                    // binding the user gets a toast and nothing plays.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // A cached remote file is played through the service like a local one. The
                // bookmark is set to the seek bar position, so the service starts where the user
                // left the slider; for example, progress 65000 is sent as SEEK_TO 65000 ms.
                if (audioCacheService.isCached(currentItem.uri))
                {
                    Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TRACK_INDEX", trackIndex); // which track to play
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 2);
                    
                    int start = getSeekPosition();
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.SEEK_TO", start);
                    audioCacheService.setPosition(currentItem.uri, start);
                                        
                    // Shows STREAMING only if the service is already streaming this same file, and
                    // PLAYING otherwise.
                    updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                    startAndBindService(intent);

                    return;
                }
                            
                // Streams the remote uri directly. As in the cached case, the seek bar position
                // becomes both the SEEK_TO extra and the stored bookmark.
                if (playerMode == PlayerMode.STREAM)
                {
                    // Start AudioService and play streaming URI
                    Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TRACK_INDEX", trackIndex); // Which track to play
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 2);
                    
                    int start = getSeekPosition();
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.SEEK_TO", start);
                    audioCacheService.setPosition(currentItem.uri, start);
                    
                    // Mirror of the cached case: shows PLAYING when the service is already playing
                    // the cached copy of this file, and STREAMING otherwise.
                    updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingCachedFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                    startAndBindService(intent);
                    
                    return;
                }
                
                // Download mode starts a download only when canDownload allows it, which excludes
                // items already queued, downloading, downloaded or playing. The bookmark is saved
                // first so that playback after the download can resume from the slider position.
                if (canDownload(currentItem.uri))
                {
                    String uri = currentItem.uri;
                    if (uri != null && uri.length() > 0)
                        if (StorageUtils.isExternalStorageAvailable())
                        {
                            int start = getSeekPosition();
                            audioCacheService.setPosition(currentItem.uri, start);

                            // Passes true here, where the plain menu download passes false and its
                            // fallback intent sets AUTOPLAY to false. Both a failed start and
                            // missing external storage are reported with a long toast.
                            if (!audioCacheService.download(uri, true))
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                }
            }
        }
        else // Local file or asset
        {
            // Local files and assets skip the cache checks. The cache bookmark is updated only
            // when the cache service is bound, but the status always shows PLAYING.
            Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TRACK_INDEX", trackIndex); // Which track to play
            intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 2);

			int start = getSeekPosition();
			intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.SEEK_TO", start);
            if (audioCacheService != null)
                audioCacheService.setPosition(currentItem.uri, start);

            updateStatusText(CacheItem.CacheState.PLAYING);

            startAndBindService(intent);
        }
    }
    
    /**
     * Shows exactly one of the play and pause buttons, and points the click listener of the
     * surrounding buttons area at the matching action, so tapping anywhere in it toggles playback.
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns false without a cache service. Otherwise it refuses QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING; for example, a PAUSED or CANCELLED item can be downloaded.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        return !(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING ||
            cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING);
    }

    // Show the specified track
    private void showTrack(int index)
    {
        // Redraws every episode field for the given index. Nothing changes, not even trackIndex,
        // when the playlist is null or getItem returns null for the index.
        if (playlist == null)
            return;
        
        AudioItem currentItem = playlist.getItem(index);

        // If we have a valid current track, display it
        if (currentItem != null)
        {
            this.trackIndex = index;

            String title = currentItem.title;
            String date = "";
            String details = currentItem.description;
            // The date is shown relative to now at minute resolution with abbreviated units and
            // month. When DateParser cannot parse it, the raw pubDate string is shown instead, and
            // an empty pubDate hides the date view.
            if (currentItem != null && currentItem.pubDate != null && currentItem.pubDate.length() > 0)
            {
                Date pubDate = DateParser.parse(currentItem.pubDate);
                Date now = new Date();
                
                if (pubDate != null)
                    date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                else
                    date = currentItem.pubDate;
            }

            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(title);
            
            textView = (TextView) findViewById(R.id.track_text);
            String trackString = null;
            // Track numbers are shown 1-based: index 2 in a 10-item playlist shows x_of_y filled
            // with 3 and 10.
            if (this.trackIndex != -1 && playlist != null)
                trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            
            if (textView != null)
            {
                if (trackString != null)
                {
                    textView.setText(trackString);
                    textView.setVisibility(View.VISIBLE);
                }
                else
                    textView.setVisibility(View.GONE);
            }            
            
            textView = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0)
            {
                if (textView != null)
                {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
            }            
            else
            {
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            textView = (TextView) findViewById(R.id.description_text);
            // A null description falls back to the no_description string; an empty one is shown as
            // is.
            if (textView != null)
                textView.setText((details != null) ? details : getString(R.string.no_description));
            
            TextView headingTV = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTV = (TextView) findViewById(R.id.artist_text);
            String artist = "";
            if (artist.length() > 0)
            {
                if (headingTV != null)
                    headingTV.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistTV != null)
                {
                    artistTV.setText(artist);
                    artistTV.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingTV != null)
                    headingTV.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistTV != null)
                    artistTV.setVisibility(View.GONE);
            }

            // The status text comes from the cache state. The download bar is hidden unless this
            // uri is DOWNLOADING, because otherwise a bar left over from another episode would
            // stay visible.
            updateStatus(currentItem.uri);

            // Hide download progress unless we're downloading
            CacheItem.CacheState cacheState = getCacheStatus(currentItem.uri);
            if (cacheState != CacheItem.CacheState.DOWNLOADING)
                hideDownloadProgress();
            
            // Restore playback progress
            restoreProgress(currentItem.uri);
            
            // The item duration is in seconds while the seek bar works in milliseconds, so 300 s
            // gives a max of 300000, matching the millisecond positions from the service and the
            // bookmarks.
            if (currentItem.duration > 0)
            {
                setTotalTime(TimeFormat.formatSeconds(currentItem.duration));
                
                if (getSeekBar() != null)
                    seekBar.setMax(currentItem.duration * 1000);
            }
            
            // Menu visibility and the play/pause state depend on trackIndex, so they are
            // recomputed after every track change.
            updateGotoItem();
            updateMenuItems();
            updateControls();

            getActivityTitleForAnalytics();
            String category = "Podcast (" + ParentTitles.get(this, parentIndex) + ")";
        }
    }
    
    /**
     * True when the service holds this same playlist (by isSameAs), whatever track or state it is
     * in.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Matches only DOWNLOADING, not QUEUED. updateMenuItems uses it for the cancel item, while
     * onCreateContextMenu and onPrepareOptionsMenu use isQueuedOrDownloading.
     */
    private boolean isDownloading(final String uri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        
        return (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown index, without checking whether the
     * service holds this playlist.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    private boolean isQueuedOrDownloading(final String uri)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState cacheState = audioCacheService.getState(uri);
        
        return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
    }
    
    /**
     * Stricter than isPlaylistPlaying: the service must hold this playlist and its trackIndex must
     * equal the shown track.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
            (audioService.trackIndex == trackIndex));
    }
    
    /**
     * Null or empty names never match, so an empty uri from getCurrentUri cannot match an extra
     * that is missing.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
    }
    
    /**
     * NONE stands for "unknown" when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri)
    {
        return (audioCacheService != null) ? audioCacheService.getState(uri) : CacheItem.CacheState.NONE;
    }
    
    /**
     * Pauses only when the service is on the shown track, so pausing from one episode's screen
     * leaves another playing episode alone. The cache state is set to PAUSED before the PAUSE
     * action is sent.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null)
            return;
        
        boolean onShownTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex)); 
        if (onShownTrack)
        {                    
            // Update cache status
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            
            startService(new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
        }
    }
    
    /**
     * Seek bar progress is in milliseconds; 0 is returned when there is no seek bar, so playback
     * then starts from the beginning.
     */
    private int getSeekPosition()
    {
        int start = 0;
        if (getSeekBar() != null)
            start = seekBar.getProgress();
        
        return start;
    }
    
    private void setStatusMessage(String statusMessage)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        
        if (statusText != null)
            statusText.setText(statusMessage);
    }
    
    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex; the
     * uri-matching checks in the receivers reject empty strings.
     */
    private String getCurrentUri()
    {
        String uri = "";
        
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                uri = audioItem.uri;
        }
        
        return uri;
    }
    
    /**
     * Leaves the status text untouched while no cache service is bound; cacheConnection calls it
     * again once binding completes.
     */
    private void updateStatus(String uri)
    {
        if (audioCacheService != null)
        {
            // Check file cache state
            updateStatusText(audioCacheService.getState(uri));
        }
    }
    
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Non-positive bookmarks are ignored, so a zero bookmark does not reset a seek bar that
     * already has progress.
     */
    private void restoreProgress(String uri)
    {
        if (audioCacheService != null)
        {
            // Restore playback progress
            int lastSeekPosition = audioCacheService.getPosition(uri);
            if (lastSeekPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(lastSeekPosition);
                    setCurrentTime(TimeFormat.formatMillis(lastSeekPosition));
                }
            }
        }
    }
    
    /**
     * "Go to current track" shows when the service is bound, a track is shown, the service holds
     * this playlist and the playlist's current index differs from the shown one. The menu is
     * rebuilt only when visibility actually changes, which avoids a rebuild on every broadcast.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            boolean serviceAvailable = (audioService != null);

            boolean newVisible = serviceAvailable && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            
            if (currentlyVisible != newVisible)
            {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(String totalTime)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        
        if (timeTotalText != null)
        {
            timeTotalText.setText(totalTime);
        }
    }
    
    /**
     * Keeps the download, cancel and delete items in step with the cache state of the shown track.
     * Every change funnels into supportInvalidateOptionsMenu, after which onPrepareOptionsMenu
     * applies its own rules, including the downloadsEnabled gate.
     */
    private void updateMenuItems()
    {
        // Hide the cache menu items when we don't have a cache service
        if (audioCacheService == null || playlist == null)
        {
            // With no cache service or playlist, all three cache items are hidden, and the menu is
            // rebuilt only if one of them was visible.
            boolean invalidate = false;
            
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
                
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
                
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate)
                supportInvalidateOptionsMenu();
            
            return;
        }
        
        final String uri = getCurrentUri();
        
        AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

        boolean invalidate = false;
        
        // Download and cancel need an item that is remote and not cached: local files cannot be
        // downloaded, and cached ones are already present.
        boolean remoteNotCached = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(uri);
        
        if (downloadItem != null)
        {
            boolean currentlyVisible = downloadItem.isVisible();
            boolean downloadVisible = remoteNotCached && canDownload(uri);
            if (currentlyVisible != downloadVisible)
            {
                downloadItem.setVisible(downloadVisible);
                invalidate = true;
            }
        }
        
        if (cancelDownloadItem != null)
        {
            boolean currentlyVisible = cancelDownloadItem.isVisible();
            boolean cancelDownloadVisible = remoteNotCached && isDownloading(uri);
            if (currentlyVisible != cancelDownloadVisible)
            {
                cancelDownloadItem.setVisible(cancelDownloadVisible);
                invalidate = true;
            }
        }
        
        if (deleteItem != null)
        {
            boolean currentlyVisible = deleteItem.isVisible();
            boolean deleteVisible = remoteNotCached && audioCacheService.isCached(getCurrentUri());
            if (currentlyVisible != deleteVisible)
            {
                deleteItem.setVisible(deleteVisible);
                invalidate = true;
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }
    
    /**
     * Lazily finds the current-time view; the blink timer also depends on this lookup having
     * happened.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        
        if (timeCurrentText != null)
            timeCurrentText.setText(currentTime);
    }
    
    // Update the controls based on the current playback state
    private void updateControls()
    {
        if (audioService == null)
            return;

        setPlayPauseVisibility(audioService.isPlaying());

        CacheItem.CacheState cacheState;
        
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopTimeBlink();
            
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startTimeBlink();
            
            cacheState = CacheItem.CacheState.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            stopTimeBlink();
            
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopTimeBlink();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" is shown only for remote items that are not cached, because cached
                // and local files do not wait on the network.
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
            
            return;
        }
        else
        {
            return;
        }
        
        updateStatusText(cacheState);
    }
    
    /**
     * Used when playback stops or a broadcast concerns a different track; it shows 0 progress and
     * "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }

    // Update the SeekBar and time counters
    private void updateSeekBar()
    {
        // Re-finds the seek bar on every call, since onStop clears the field. It returns early
        // until audioService is set, and the connection callback calls it again once bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        boolean onShownTrack = playlistPlaying && (audioService.trackIndex == trackIndex);

        // When the service is prepared on the shown track, live position and duration come from
        // the service. Otherwise the seek bar shows this episode's saved bookmark, or 0.
        if (audioService.isPrepared() && onShownTrack)
        {
            seekBar.setMax(audioService.getDuration());
            
            int currentTime = audioService.getCurrentPosition();

            if (currentTime > 0)
            {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.formatMillis(currentTime));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            
            int total = audioService.getDuration();
            setTotalTime((total > 0) ? TimeFormat.formatMillis(total) : "0:00");

            // Starts the once-per-second refresh loop in seekBarUpdater while the service is
            // playing.
            if (audioService.isPlaying()) // Playing?
            {
                // Update progress for UI
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
        else
        {
            AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            
            if (audioCacheService != null && currentItem != null)
            {
                int bookmark = audioCacheService.getPosition(currentItem.uri);
                if (bookmark > 0)
                {
                    seekBar.setProgress(bookmark);
                    setCurrentTime(TimeFormat.formatMillis(bookmark));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // The listener is installed again on each call. User drags seek the service only when it
        // is on the shown track; otherwise the drag just moves the bookmark, which playWithMode
        // later sends as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    // We can't seek until the requested track has started playing
                    boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean onShownTrack = playlistPlaying && (audioService.trackIndex == trackIndex);
                    if (onShownTrack)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.formatMillis(progress));

                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(getCurrentUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Show the proper UI button
        setPlayPauseVisibility(audioService.isPlaying() && onShownTrack);
    }
    
    /**
     * The blink timer restarts from wherever it is; the Paused handlers call it each time a paused
     * state is seen.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }
    
    private void stopTimeBlink()
    {
        // Stops only once the text view is known, and then forces it visible, because the blink
        // may have left it INVISIBLE.
        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.stop();
            
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The play button and the buttons area both use this, and it plays in the preference-selected
     * mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playWithMode(playerMode);
            
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Single shared instances, so setPlayPauseVisibility can swap the buttons area between the
     * same two listeners that onCreate set on the buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pausing goes through pausePlayback, which does nothing unless the service is on the shown
     * track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    //
    // Inherited methods
    //
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast33081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent navigation uses the same class-name array that onCreate searches to find
        // parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Marks this screen as a detail view beneath the podcast list screen.
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // STREAM and PREFERRED break out of the switch and reach the analytics call and the final
        // return, while the other handled cases return true directly; unknown ids go to the
        // superclass.
        int id = menuItem.getItemId();
        Intent intent;
        
        switch (id)
        {
        case MENU_ITEM_STREAM:
            playWithMode(PlayerMode.STREAM);
            break;

        case MENU_ITEM_PREFERRED:
            playWithMode(playerMode);
            break;
            
        case MENU_ITEM_DOWNLOAD:
            // Downloads through the bound cache service when it is available. Otherwise the cache
            // service is started with a DOWNLOAD intent carrying the uri and AUTOPLAY false, so
            // the action still works before binding completes.
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUri(), false);
            }
            else
            {
                // Start the AudioCacheService and begin download
                intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI", getCurrentUri());
                intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.AUTOPLAY", false);
                startService(intent);
            }
            
            return true;
            
        case MENU_ITEM_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null)
                {
                    // Ask AudioCacheService to download the file and tell AudioService to play it when the download completes
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast33081.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                    if (audioCacheService != null)
                    {
                        // The PendingIntent from Podcast33081.createPlayIntent is handed to the
                        // cache service, either directly or as the AUTOPLAY_INTENT extra, so that
                        // the play request is sent once the download finishes.
                        audioCacheService.downloadAndPlay(getCurrentUri(), false, true, pendingIntent);
                    }
                    else
                    {                        
                        // Start the AudioCacheService and begin download
                        intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.AUTOPLAY", true);
                        intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    // This break leads to the analytics call after the switch; when there is no
                    // playlist or item, the return below is reached instead.
                    break;
                }
            }
            return true;

        case MENU_ITEM_CANCEL_DOWNLOAD:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
            
        case MENU_ITEM_DELETE:
            if (audioCacheService != null)
            {
                audioCacheService.delete(getCurrentUri());
            }
            else
            {            
                // Start the AudioCacheService and delete the downloaded file
                intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }

            return true;
            
        case MENU_ITEM_PAUSE:
            // Pause and stop apply only when this screen's playlist is the one loaded in the
            // service; stop sends the STOP action rather than calling the service directly.
            if (isCurrentPlaying())
                pausePlayback();
            return true;
            
        case MENU_ITEM_STOP:
            if (isPlaylistPlaying())
            {
                // Audio is playing, so stop it
                intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
            
        case MENU_ITEM_REWIND:
            // Rewinds the service's current track and zeroes the bookmark of the playlist's
            // current item, which may not be the shown one. The seek bar is reset only when the
            // shown track is the one playing.
            if (isPlaylistPlaying())
            {                
                // Rewind current track back to the beginning
                audioService.seekTo(0);
                
                // Update cache status in case playback is already paused
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null)
                    {
                        audioCacheService.setPosition(item.uri, 0);
                    }
                }
                
                if (getSeekBar() != null && isCurrentPlaying())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
            
        default:
            return super.onContextItemSelected(menuItem);
        }
        
        getActivityTitleForAnalytics();
        
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Created here because onStart registers the receivers with it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33081_activity_title);

        // The episode controls are implemented as a stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are wired here; each one also
        // opens the playback context menu on long press.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        
        // Finds this podcast's position by comparing its fixed class name with package name + "."
        // + each array entry; the first match wins. For example, a match at entry 3 gives
        // parentIndex 3, and no match leaves it at -1.
        if (parentIndex == -1)
        {
            // Find this activity's index in the parent class names arrays
            int resIds[] = {R.array.activity_000_classes };
            
            String className = "quran.tilawatequran.MuhammadTahaAlJunayd.Podcast33081";
            // Only one resource array is searched, so the outer loop runs once.
            for (int r = 0; r <= 0; ++r)
            {
                int resId = resIds[r];
                String[] activityClasses = getResources().getStringArray(resId);

                String packageName = getPackageName();
                int length = activityClasses.length;
                for (int i = 0; i < length; ++i)
                {
                    String parentClassName = packageName + "." + activityClasses[i];

                    if (className.equals(parentClassName))
                    {
                        parentIndex = i;
                        break;
                    }
                }

                // If we found a parent class name, stop searching
                if (parentIndex != -1)
                    break;
            }
        }
        
        // Get the current playlist and track index if set
        if (savedInstanceState != null)
        {
            // Restores the index written under "Track" by onSaveInstanceState; getInt gives 0 when
            // the key is absent.
            trackIndex = savedInstanceState.getInt("Track");
            
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        
        if (this.playlist != null && this.trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast33081_PlaylistManager.getPlaylist();
                
                showTrack(index);
            }
        }
        
        // Loads the content ad into its container, points the volume keys at the music stream and
        // derives the tint from the toolbar theme, since no swatch colour exists yet.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        applyTintColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        // The header is set before the early return, so even without a cache service the menu has
        // a title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // No context menu items without a cache service
        if (audioCacheService == null || playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);
        
        // For a remote, uncached episode the entries depend on the cache state; download entries
        // also need downloadsEnabled, and cancel appears while the item is queued or downloading.
        if (currentItem != null && currentItem.isRemote() &&
            !audioCacheService.isCached(getCurrentUri()))
        {
            if (downloadsEnabled && canDownload(getCurrentUri()))
            {
                addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            
            CacheItem.CacheState cacheState;
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused; for example, NONE or CANCELLED allows it.
            boolean canStream = ((cacheState = getCacheStatus(getCurrentUri())) != CacheItem.CacheState.STREAMING &&
                    cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED);
            
            if (canStream)
                addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                
            if (isCurrentPlaying() && audioService.isPlaying())
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        }
        else if (audioService == null)
        {
            if (!isCurrentPlaying() || !audioService.isPlaying())
                addMenuItem(menu, MENU_ITEM_PREFERRED, R.string.audio_context_menu_play);
        }
        else
        {            
            // For cached or local episodes: play unless this track is already playing, pause while
            // it plays, stop while it plays or is paused.
            if (!isCurrentPlaying() || !audioService.isPlaying())
                addMenuItem(menu, MENU_ITEM_PREFERRED, R.string.audio_context_menu_play);
                
            if (isCurrentPlaying() && audioService.isPlaying())
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        }
        
        // Rewind appears only when the seek bar has progress, that is, when the track is not
        // already at the start.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        
        // Delete is offered whenever the shown uri is in the cache.
        if (audioCacheService.isCached(getCurrentUri()))
            addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // The items are kept for later visibility changes; findItem returns null for any id the
        // menu resource lacks.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        
        deleteItem = menu.findItem(R.id.delete);
        
        // Set up to share text
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // Hands the inflater and menu to the base class's three-argument variant, passing true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// A delayed ad load fills the same container that onCreate used.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;
        
        // setIntent makes later getIntent calls, such as the TRACK_INDEX lookup in onStart, see
        // this intent's extras.
        setIntent(intent);
        
        // Retrieve playlist, if available
        Playlist playlist = Podcast33081_PlaylistManager.getPlaylist();
        if (playlist != null)
            this.playlist = playlist;
        
        // Show the current track
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1)
            showTrack(index);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                String intentText = "";
                            
                String title = getTitle().toString();

                // The flags record whether artist, album and pubDate are present. Parenthesised
                // parts are comma-joined in that order, so title "Ep", artist "A" and a parsable
                // date give "Ep (A, <date>) " followed by the uri; with no flags the result is "Ep
                // " plus the uri.
                boolean[] shareFlags = { false, false, false };
                
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.pubDate;

                        shareFlags[0] = artist != null && artist.length() > 0;
                        shareFlags[1] = album != null && album.length() > 0;
                        if (pubDate != null && pubDate.length() > 0)
                            shareFlags[2] = true;
                        
                        if (shareFlags[0] || shareFlags[1] || shareFlags[2])
                        {
                            title += " (";
                            
                            if (shareFlags[0])
                            {
                                title += artist;
                                
                                if (shareFlags[1])
                                    title += ", " + album;

                                if (shareFlags[2])
                                {
                                    // A pubDate that cannot be parsed adds nothing, so artist-only
                                    // text stays "(A)".
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (shareFlags[1])
                            {
                                title += album;

                                if (shareFlags[2])
                                {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null)
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (shareFlags[2])
                            {
                                Date d = DateParser.parse(pubDate);
                                if (d != null)
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            
                            title += ")";
                        }
                        
                        title += " ";
                        
                        title += currentItem.uri;
                        
                        intentText = title;
                    }
                    
                    // When the playlist exists but has no item at trackIndex, intentText is still
                    // "" and the shared title becomes empty.
                    title = intentText;
                }
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                    
                // The text is wrapped in the listening_to format string and sent as plain text
                // through the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                
                startActivity(intent);
                
                return true;
                
            case R.id.goto_current_track:
                int index = -1;
                
                // Jumps to the playlist's current index; -1 shows no_current_track, and a missing
                // playlist shows error_no_playlist instead.
                if (playlist != null && (index = playlist.getCurrentIndex()) != -1)
                {
                    showTrack(index);
                }
                else
                    Toast.makeText(this, (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
                
            case R.id.download:
                // Same download path as the context menu: a direct call when bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    // Start the AudioCacheService and begin download
                    intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
                
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                
                return true;
                
            case R.id.delete:
                // Deletes through the bound service, or starts the cache service with a DELETE
                // intent for the shown uri.
                if (audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentUri());
                }
                else
                {            
                    // Start the AudioCacheService and delete the downloaded file
                    intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    // Audio is playing, so stop it
                    intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
                
            case R.id.rewind:
                // Same rewind logic as the context menu entry: service to 0, the current item's
                // bookmark to 0, and the seek bar reset only when it shows the playing track.
                if (isPlaylistPlaying())
                {                    
                    // Rewind current track back to the beginning
                    audioService.seekTo(0);
                    
                    // Update cache status in case playback is already paused
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null)
                        {
                            audioCacheService.setPosition(playingItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputed on every menu rebuild: visible only when the service holds this playlist and
        // its current index is valid and differs from the shown track.
        if (gotoCurrentTrackItem != null)
        {
            // Show "Go to current" only when our playlist is playing a different track than the one shown
            if (playlist != null && audioService != null)
            {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistPlaying && index != -1 && index != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }
        
        // Uses isQueuedOrDownloading for the cancel item, so a queued download can also be
        // cancelled from the options menu.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            final String uri = getCurrentUri();
            
            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean remoteNotCached = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(uri);

            if (downloadItem != null)
                downloadItem.setVisible(remoteNotCached && canDownload(uri));
            
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(uri));
            
            if (deleteItem != null)
                deleteItem.setVisible(remoteNotCached && audioCacheService.isCached(getCurrentUri()));
        }
        else
        {
            // Without downloads enabled, a bound cache service or a playlist, all three cache
            // items are hidden.
            if (downloadItem != null)
                downloadItem.setVisible(false);
    
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
                    
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves trackIndex under "Track" so that onCreate can restore it after the activity is
        // recreated.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from the playlist manager. The shown track is the saved trackIndex
        // when one is set; otherwise it is the intent's TRACK_INDEX, and -1 means none.
        if (playlist == null)
            playlist = Podcast33081_PlaylistManager.getPlaylist();
        
        if (playlist != null)
        {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }
        
		playerMode = PodcastPreferences.getPlayerMode(this);
        
        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.audio.action.START", null,
                getApplicationContext(), AudioService.class);
        
            intent.putExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to AudioCacheService
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is both started and bound with BIND_IMPORTANT. Being started keeps
            // it alive after onStop unbinds, so downloads can continue.
            cacheBindRequested = true;
            
            Intent intent = new Intent("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            
            bindService(intent, cacheConnection, 
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadFeedCache("Podcast33081_cache.dat");
        }
        
        // Bind to AudioService broadcast messages
        if (audioReceiver == null)
        {
            // Create and register broadcast receiver for messages from AudioService
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            // The five playback broadcasts go to AudioServiceReceiver through the local broadcast
            // manager, so only this app's broadcasts are received.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Bind to FileDownloader broadcast messages
        if (downloaderReceiver == null)
        {
            // Create and register broadcast receiver for messages from FileDownloader
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            // Download progress, cancel and error broadcasts from FileDownloader drive the
            // progress bar and status text.
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Bind to AudioCacheService broadcast messages
        if (cacheReceiver == null)
        {
            // Create and register broadcast receiver for messages from AudioCacheService
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DELETED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.ERROR");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache service's broadcasts keep the status text and menu items in step with
            // cache changes.
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Returns at once until the audio service is connected; playerConnection calls it again
        // after binding.
        updateSeekBar();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();

        // Cache state is saved before audioCacheService is set to null below.
        AudioCacheService.saveState(this, audioCacheService);

        // Unbinds even when only a request was made, because bindService registered the connection
        // at that point; then both flags are cleared so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);            
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);            
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        // Receivers are unregistered and nulled so that onStart registers fresh ones; while
        // stopped, no broadcasts reach this screen.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Clearing these makes the next lookups find the views again after the activity restarts.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int titleBgColor, int bodyTextColor)
    {
        // -1 means the swatch provided no title colour, so the backgrounds are left unchanged and
        // only the tint is applied.
        if (titleBgColor != -1)
        {
            toolbarColor = titleBgColor;
            
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        
        applyTintColor(bodyTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    // Define the callback for when the service is connected
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the AudioService instance from the binder
            BinderHolder binder = (BinderHolder) service;
            // The binder holds a reference to the service; if that yields null, the connection is
            // treated as not bound.
            audioService = (AudioService) binder.reference.get();
            if (audioService == null)
                return;
            
            serviceBound = true;
            
            updateSeekBar();
            
            if (playlist != null)
            {
                // Hand our playlist to the service unless it is busy with another one
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service gets this playlist when it has none or an empty one. If it already
                // holds the same playlist, the service's own instance is adopted so the current
                // index and state match. A different playlist is replaced only when it is not
                // preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist))
                    playlist = servicePlaylist;
                else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                    servicePlaylist.state != AudioService.PlaybackState.Playing &&
                    servicePlaylist.state != AudioService.PlaybackState.Paused)
                {
                    // Not playing, so switch to our playlist
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }
             
                // Rebuilds the options menu, since "go to current" depends on the service's
                // playlist.
                supportInvalidateOptionsMenu();

                // The service is bound. Update controls and seek progress
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex))
                {
                    // When the service is paused on the track being shown, the time starts
                    // blinking at once, without waiting for a STATE_CHANGED broadcast.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            // We're currently paused on the track we want to display
                            startTimeBlink();
                        }
                    }
                }
            }
            else
            {
                // Without its own playlist, the screen adopts the service's playlist when it was
                // loaded with player type 2 and belongs to this class: the owner class name
                // matches, or this class name contains the owner tag.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        (audioService.getPlayerType() == 2))
                {
                    String tag = Podcast33081_Episode.this.getClass().getName();
                    if (tag.equals(servicePlaylist.ownerClassName) || tag.contains(servicePlaylist.ownerTag))
                    {
                        playlist = servicePlaylist;
                        
                        // Show the service's current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Called when the service process goes away; the flag and reference are cleared so
            // that no method calls into a dead service.
            serviceBound = false;
            audioService = null;
        }
    };
    
    // Handle various broadcasts sent by AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PLAYER_TYPE", 0);
                AudioItem trackFromService = intent.getParcelableExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.CURRENT_ITEM");
                
                // A state change for another player type, playlist item or track resets this
                // screen's progress, shows the play button and stops the blink.
                if (playerType != 2 || playlist == null || trackFromService == null ||
                        playlist.getCurrentIndex() != trackIndex || !trackFromService.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopTimeBlink();
                }
                else
                {                    
                    // The STATE extra must be an exact PlaybackState name; valueOf throws for any
                    // other string.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = playerState == AudioService.PlaybackState.Playing;
                    
                    setPlayPauseVisibility(isPlaying);

                    if (playerState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopTimeBlink();
                        
                        updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playerState == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                        
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (playerState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopTimeBlink();
                        
                        updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playerState == AudioService.PlaybackState.Preparing)
                    {
                        stopTimeBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    
                    // Only a Playing state updates the "go to current" item, since that is when
                    // the service's current track is known.
                    if (isPlaying)
                    {
                        updateGotoItem();
                    }
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FILE");
                
                // Positions for other files are ignored. A match updates the seek bar and text and
                // also stores the position as the bookmark, so it survives leaving the screen.
                if (isCurrentFile(filename))
                {                    
                    int seekPosition = intent.getIntExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.SEEK_POSITION", 0);
                    
                    // Display progress for UI
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(filename, seekPosition);
                    }
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.TRACK_CHANGED".equals(action))
            {
                // A different track index from the service makes this screen follow it; the same
                // index is ignored.
                int index = intent.getIntExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TRACK_INDEX", -1);

                if (index != trackIndex)
                    showTrack(index);
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the audio service is bound.
                if (audioService == null)
                    return;
                
                updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.LOADED".equals(action))
            {
                // Refreshes the menu only for the two cache files this activity loads in onStart
                // and cacheConnection.
                String filename = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast33081_cache.dat")))
                    updateMenuItems();

                return;
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");                

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                    updateMenuItems();
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");                

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // On a finished or already-present download, the bar is hidden, the menu is
                    // refreshed and DOWNLOADED is shown.
                    hideDownloadProgress();
                    updateMenuItems();
                    
                    // Update UI
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    
                    if (audioCacheService != null && playlist != null)
                    {
                        // Unless the player is on this track, currentPosition stays -1 and only the
                        // DOWNLOADED state is stored, keeping the old bookmark.
                        int currentPosition = -1;
                        if (isCurrentPlaying())
                            currentPosition = audioService.getCurrentPosition();

                        // Records the service's live position with the new state when it is
                        // playing this track, for example 42000 ms; otherwise only the state is
                        // stored.
                        if (currentPosition != -1)
                            audioCacheService.setPositionAndState(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);

                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.DELETED".equals(action))
            {
               String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Shows "deleted" for 4.5 s, then replaces it with PLAYING or PAUSED from the
                    // service, or with the cache state when the service is idle or unbound, and
                    // refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getState(getCurrentUri()));
                                    }
                                    else
                                    {                                        
                                        if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getState(getCurrentUri()));
                                    }
                                    
                                    updateMenuItems();
                                }
                        }, 4500);
                 
                    // The toast appears right away, while the status line shows the deleted
                    // message until the delayed runnable replaces it.
                    Toast.makeText(Podcast33081_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();

                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A cancelled download shows CANCELLED and refreshes the menu so that download
                    // is offered again.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    
                    updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message format;
                    // otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusText(CacheItem.CacheState.ERROR);
                    
                    updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FILE");

                // Check to see if intended for this item
                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String statusString = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.STATUS");
                    if (statusString != null)
                    {
                        // The STATUS extra must be an exact CacheState name, which valueOf
                        // requires.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
                        
                        updateStatusText(cacheState);
                        
                        updateMenuItems();
                    }
                }
            }
        }
    };

    // Handle various broadcasts sent by FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Byte counts default to 0. With a known total, the text shows "x of y" and
                    // the bar hides itself once progress reaches max.
                    long bytesReceived = intent.getLongExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.TOTAL_BYTES", 0);
                                
                    // Update status message
                    if (bytesTotal > 0)
                    {
                        setStatusMessage(TimeFormat.formatProgress(context, bytesReceived, bytesTotal,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        // Update download progress
                        int progress = TimeFormat.toProgress(bytesReceived);
                        int max = TimeFormat.toProgress(bytesTotal);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                                
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // With an unknown total (0 or less), only the received size is shown and
                        // the bar is left as it was.
                        setStatusMessage(TimeFormat.formatBytes(context, bytesReceived,
                            context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A cancelled or failed download hides the bar, updates the status and
                    // refreshes the menu items.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.MuhammadTahaAlJunayd.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.FROM_URI");

                // Check to see if intended for this item
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.MuhammadTahaAlJunayd.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusText(CacheItem.CacheState.ERROR);
                    
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the AudioCacheService instance from the binder
            BinderHolder binder = (BinderHolder) service;
            // cacheBound is set even if the reference yields null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            
            if (audioCacheService != null)
            {
                // Loads the shared audio cache and this podcast's feed cache before any state
                // query, so the status and bookmarks for the shown track can be read.
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadFeedCache("Podcast33081_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatus(item.uri);
                    
                        boolean onShownTrack = (audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && 
                            (audioService.trackIndex == trackIndex)); 
                    
                        // The saved bookmark is restored only when the service is not on this
                        // track; otherwise updateSeekBar shows the live position.
                        if (!onShownTrack)
                            restoreProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every cache-dependent path fall back to its no-service
            // behaviour.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The loop ends when the seek bar or service is gone, or when the service is neither
            // playing nor paused.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
                return;
            
            final boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            final boolean onShownTrack = playlistPlaying && (audioService.trackIndex == trackIndex);
            // Only the shown track moves the seek bar; while another track plays, the loop keeps
            // running without changing the display.
            if (onShownTrack)
            {                        
                int currentTime = audioService.getCurrentPosition();

                if (currentTime > 0)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.formatMillis(currentTime));
                }
                else
                {
                    // Display progress for UI
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
            }

            // Check again in one second
            if (audioService.isPlaying()) // Playing?
                seekBar.postDelayed(seekBarUpdater, 1000);
        }
    };
}
