/*
 * Started with play, pause and stop intents, or bound through BinderHolder. To play, it releases
 * the previous MediaPlayer, builds a new one, picks the data source by the item's kind and
 * prepares asynchronously. onPrepared seeks to the requested start and starts, taking audio focus.
 * The state lives in state and is mirrored into the playlist. Each change goes out as a local
 * broadcast carrying the current item, which AudioCacheService listens to. At the end of a track
 * the next one starts, and errors stop playback and broadcast ERROR.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset, a local file, a remote item's
 * downloaded file, or else the remote uri streamed. Each change is broadcast to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "quran.tilawatequran.MuhammadTahaAlJunayd.";

    /**
     * Taken from the play intent and echoed in every item broadcast.
     */
    public int playerType;
    /**
     * -1 while the service is on no track.
     */
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until release. It guards the player calls that need a prepared
     * player.
     */
    private boolean prepared;
    /**
     * Set by play when a remote item's downloaded file exists. isStreaming and isPlayingCachedFile
     * are told apart by it.
     */
    private boolean fromCache;
    /**
     * Milliseconds to seek to once the player is prepared. 0 starts from the beginning.
     */
    private int startPosition;
    private boolean autoResume;
    /**
     * Set only when a passing focus loss paused playback. Regaining focus resumes only in that
     * case.
     */
    private boolean pausedByFocusLoss;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new BinderHolder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        if ((PREFIX + "audio.action.PLAY").equals(action))
        {
            // When the extra is absent, the current player type is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // A missing SEEK_TO starts the track at 0. play does nothing when the playlist has no
            // item at the index.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1), intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0));
        }
        else if ((PREFIX + "audio.action.PAUSE").equals(action))
            pause();
        else if ((PREFIX + "audio.action.STOP").equals(action))
            stop();

        // If the system kills the service, it is not recreated to replay this intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();

        super.onDestroy();
    }

    /**
     * A playlist with other uris stops playback and leaves the service on no track.
     */
    public void setPlaylist(Playlist playlist)
    {
        if (!playlist.isSameAs(this.playlist))
        {
            stop();
            trackIndex = -1;
        }

        // The playlist is brought to the service's current index and state, so screens reading it
        // see what is playing. After a different playlist this is index -1 and, after the stop,
        // Stopped.
        playlist.setCurrentIndex(trackIndex);
        playlist.state = state;
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * An empty item when the service is on no track.
     */
    public AudioItem getCurrentItem()
    {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item : new AudioItem();
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public int getDuration()
    {
        // In milliseconds, from the player. 0 before preparation.
        return prepared ? player.getDuration() : 0;
    }

    /**
     * In milliseconds; -1 while nothing is prepared.
     */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
            player.seekTo(position);
    }

    public boolean isStreaming()
    {
        // A remote item played from its uri rather than from the downloaded file.
        return player != null && !fromCache && getCurrentItem().isRemote();
    }

    public boolean isPlayingCachedFile()
    {
        return player != null && fromCache;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    private void play(int index, int seekTo)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null)
            return;

        // Paused on this track: go on from the requested position
        if (index == trackIndex && state == PlaybackState.Paused)
        {
            // The prepared player is reused: no new player and no new preparation.
            player.seekTo(seekTo);
            start();
            return;
        }

        // The previous player is released first. Only one MediaPlayer exists at a time, focus is
        // given back and prepared is reset.
        release();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = seekTo;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            // Only remote items look for a downloaded copy. The path comes from
            // AudioCacheService.getCacheFile, so the downloader and the player agree on it.
            File file = item.isRemote() ? AudioCacheService.getCacheFile(this, item.uri) : null;
            fromCache = file != null && file.exists();

            if (item.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(item.uri.substring(AudioItem.ASSET_PREFIX.length()));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource returns.
                descriptor.close();
            }
            else if (item.isLocalFile())
                player.setDataSource(Uri.parse(item.uri).getPath());
            else
                player.setDataSource(fromCache ? file.getPath() : item.uri);

            // Preparing is broadcast before prepareAsync. The Playing that follows comes later,
            // from onPrepared.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while setting the source stops playback and broadcasts the exception
            // text.
            fail(e.toString());
        }
    }

    private void start()
    {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested before every start, so changes in focus then reach
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        // Only Playing can pause. A pause while Preparing or Stopped is dropped.
        if (state != PlaybackState.Playing)
            return;

        player.pause();
        setState(PlaybackState.Paused);

        // The bookmark is broadcast in milliseconds with the item's uri.
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void stop()
    {
        release();

        // Skipping the change when already stopped avoids a repeated Stopped broadcast.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }

        prepared = false;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void fail(String message)
    {
        // trackIndex is left as it is, so the error broadcast still names the item that failed.
        stop();

        Intent intent = createItemIntent("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist's copy must follow every change, since setPlaylist and the screens read it.
        if (playlist != null)
            playlist.state = newState;

        Intent intent = createItemIntent("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createItemIntent(String action)
    {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // An empty AudioItem when on no track. AudioCacheService's receiver ignores items without
        // a uri.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;

        // Only a positive start position seeks, so a new track starts from its beginning.
        if (startPosition > 0)
            mediaPlayer.seekTo(startPosition);

        start();
    }

    /**
     * Goes on with the next track of the playlist, and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // From track 2, next is 3. When 3 is not a valid index, playback stops instead.
        // TRACK_CHANGED goes out before the new player is built.
        int next = trackIndex + 1;
        if (!playlist.isValidIndex(next))
        {
            stop();
            return;
        }

        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", next);
        broadcastManager.sendBroadcast(intent);

        play(next, 0);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and start the next track.
        return true;
    }

    /**
     * A passing loss of focus pauses; with auto resume, playback goes on when focus comes back.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            if (pausedByFocusLoss && autoResume && state == PlaybackState.Paused)
                start();

            pausedByFocusLoss = false;
        }
        else
        {
            // Any value other than GAIN pauses, ducking included. The flag is set only for a
            // non-permanent loss while Playing. For example, Playing then LOSS_TRANSIENT sets it
            // and pauses, and a later GAIN with autoResume starts again. A permanent LOSS clears
            // it.
            pausedByFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS && state == PlaybackState.Playing;
            pause();
        }
    }
}
