/*
 * Reacts to the playlist manager's broadcasts for one Audio27421 activity. A loaded or expanded
 * playlist replaces the activity's own, keeps the current repeat and shuffle modes, and refreshes
 * the list and indicators. A not-loaded result asks the activity to expand instead, and an
 * expanding error ends the refresh progress. The service receives the new playlist only when it
 * holds no playlist or the same playlist as the activity's previous one, so a different playlist
 * playing in the service is left alone.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Every state change this receiver makes is on this activity; the receiver keeps no state of
     * its own.
     */
    final Audio27421 activity;

    public PlaylistManagerReceiver(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before the activity's playlist is replaced, because isSamePlaylist has to
            // compare the service's playlist with the old one. A null service playlist or the same
            // playlist both mean the service follows the update.
            boolean updateService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Read before the swap and set on the incoming playlist, so the user's current repeat
            // and shuffle settings carry over to it.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist updated
                    = intent.getParcelableExtra("com.example.roqia_almass.PlaylistManager.extra.PLAYLIST");

            // A broadcast without the playlist extra changes nothing.
            if (updated != null)
            {
                activity.playlist = updated;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(updated);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only this loaded branch saves; the expanded branch below does not.
                activity.savePlaylist();
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                activity.updateSeekBar();
                // When the service is paused, the autoRefresher timer is started unless it is
                // already running. The running flag stops the same task from being posted twice
                // when several loads arrive.
                if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused)
                {
                    if (activity.autoRefresher != null)
                    {
                        BlinkTimer refresher = activity.autoRefresher;
                        if (refresher.running == false)
                        {
                            refresher.handler.postDelayed(refresher.task, refresher.interval);
                            refresher.running = true;
                        }
                    }
                }
            }
        }
        else if ("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Nothing was loaded, so expansion is requested. The refresh progress is hidden in the
            // EXPANDED and ERROR branches below.
            activity.expandPlaylist();
        }
        else if ("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same rule as for a loaded playlist, again worked out before the swap.
            boolean updateService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist expanded
                    = intent.getParcelableExtra("com.example.roqia_almass.PlaylistManager.extra.PLAYLIST");
            if (expanded != null)
            {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(expanded);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
            }
            // Outside the null check, so a missing playlist extra still ends the refresh progress.
            activity.hideRefreshProgress();
        }
        else if ("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName
                    = intent.getStringExtra("com.example.roqia_almass.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
                // valueOf throws IllegalArgumentException for a name that matches no
                // PlaylistStatus. Only ERROR_EXPANDING has an effect; other statuses are ignored
                // here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
