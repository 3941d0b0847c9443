/*
 * A started and bound service that owns at most one MediaPlayer, for the current track of the
 * playlist it was handed. onStartCommand maps the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions
 * onto play, pause, stop and advance. play always releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. Every state change goes through setState,
 * which mirrors the state into the playlist and broadcasts STATE_CHANGED. Completion asks the
 * playlist for the next track, and errors end in fail.
 */
package com.selvavel.roqia_almass;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled track from the playlist's asset
 * folder, any other from its uri. Its actions come as started intents; what it does is told in
 * the broadcasts that AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Senders of actions and readers of broadcasts must use exactly these prefixes.
     */
    private static final String ACTION = "com.example.roqia_almass.audio.action.";
    private static final String BROADCAST = "com.example.roqia_almass.broadcast.";
    private static final String EXTRA = "com.example.roqia_almass.extra.";

    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release. It guards getDuration, getPosition and
     * seekTo, which MediaPlayer refuses before preparation.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read only in updatePlaylist.
     */
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action))
        {
            // Defaults to -1 when no index is given. With a playlist, an index it lacks falls back
            // to the current index.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (playlist != null && !playlist.hasTrack(index))
            {
                index = playlist.getCurrentIndex();
            }
            // Resume case: paused and asked for the same current track, so the existing player
            // restarts without preparing again.
            if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()
                    && AudioItem.isSameTrack(currentItem, playlist.getTrack(index)))
            {
                player.start();
                setState(PlayerState.Playing);
            }
            else if (state != PlayerState.Playing || playlist == null || !playlist.isCurrentIndex(index)
                    || !AudioItem.isSameTrack(currentItem, playlist.getTrack(index)))
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            // Pause acts only on Playing, so a pause during Preparing is ignored.
            if (state == PlayerState.Playing)
            {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null)
            {
                advance(playlist.next(AdvanceMode.MANUAL));
            }
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null)
            {
                advance(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track that next or previous moved to; with nothing playing it only moves the
     * current track, and the screen hears of it.
     */
    private void advance(int index)
    {
        // Preparing counts as playing, so skipping during preparation plays the new track. From
        // Paused, stop releases the player, and the old track can no longer resume. When play
        // meets an index outside the playlist it returns at once and the current player keeps
        // going.
        if (state == PlayerState.Playing || state == PlayerState.Preparing)
        {
            play(index);
        }
        else
        {
            stop();
        }
    }

    private void play(int index)
    {
        // An invalid index changes nothing: no release, no state change, no broadcast.
        if (playlist == null || !playlist.hasTrack(index))
        {
            return;
        }
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        // The index moves before preparation starts, so a track that fails to open still becomes
        // current.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getTrack(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.getFolder();
                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                // folder gives "a.mp3".
                String file = folder == null || folder.length() == 0
                        ? currentItem.getUri() : folder + "/" + currentItem.getUri();
                AssetFileDescriptor afd = getAssets().openFd(file);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The descriptor is closed right after setDataSource, and the finally also
                    // closes it when setDataSource throws.
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(currentItem.getUri());
            }
            // Preparing and the track broadcasts go out before prepareAsync, so listeners know the
            // new track before onPrepared can report Playing.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | IllegalStateException e)
        {
            // For example, openFd throws IOException for an asset that is not in the package.
            fail();
        }
    }

    private void fail()
    {
        // currentItem is always set here, because play assigns it before any step that can fail,
        // and onError only comes from a player that play created.
        String message = "Cannot play " + currentItem.getTitle();
        // stop broadcasts Stopped before ERROR is sent, so receivers see the state change first.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so no stale prepared flag outlives a release.
        prepared = false;
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.setPlayerState(newState);
        }
        // PLAYER_TYPE is always 0.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Set before start, so duration and position are readable as soon as Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist's repeat and playlist modes choose the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // No playlist, or -1 from next, stops playback. Any other index starts that track.
        int next = playlist == null ? -1 : playlist.next(AdvanceMode.AUTOMATIC);
        if (next == -1)
        {
            stop();
        }
        else
        {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards. fail has already released mp.
        return true;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    public void setPlaylist(Playlist aPlaylist)
    {
        // Only stores the playlist. updatePlaylist brings it in step, and the running player keeps
        // its track.
        playlist = aPlaylist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Brings the playlist that it was handed up to the player: its state and repeat mode, and,
     * with auto play, starts its current track when nothing plays.
     */
    public void updatePlaylist()
    {
        if (playlist != null)
        {
            playlist.setPlayerState(state);
            repeatMode = playlist.getRepeatMode();
            // Auto play starts only from Stopped with a current track; Paused and Playing are left
            // alone.
            if (autoPlay && state == PlayerState.Stopped && playlist.getCurrentTrack() != null)
            {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean play)
    {
        autoPlay = play;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return currentItem == null ? getString(R.string.no_track) : currentItem.getTitle();
    }

    /**
     * @return the track's length in milliseconds, or -1 when unknown
     */
    public int getDuration()
    {
        // -1 while Stopped or Preparing, since prepared is false then.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the playback position in milliseconds, or -1 when unknown
     */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds)
    {
        // A seek before preparation is dropped, and POSITION_CHANGED goes out only for a seek that
        // was passed on.
        if (prepared)
        {
            player.seekTo(milliseconds);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", milliseconds));
        }
    }

    public RepeatMode getRepeatMode()
    {
        // The playlist's mode wins. The field answers only while there is no playlist.
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        // Stored in the field as well, so getRepeatMode still returns it when there is no
        // playlist.
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode()
    {
        // SEQUENTIAL is the answer when no playlist is set.
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }
}
