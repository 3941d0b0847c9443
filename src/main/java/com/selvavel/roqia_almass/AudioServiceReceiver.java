/*
 * Updates the player screen from the audio service's broadcasts, but only while the activity
 * reports that it is playing its current playlist; otherwise every broadcast is ignored. A state
 * change sets the play/pause buttons, seek bar, time text and title, and starts or stops the
 * BlinkTimer that makes the time blink while paused, then refreshes the track list. Position
 * broadcasts move the seek bar and the time text, and now-playing text and error broadcasts set
 * the title. The receiver reads and writes the activity's fields directly and keeps no state of
 * its own.
 */
package com.selvavel.roqia_almass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver
{
    final Audio27421 activity;

    public AudioServiceReceiver(Audio27421 anActivity)
    {
        activity = anActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts for another playlist leave the screen untouched, whatever their action.
        boolean updateProgress = activity.isPlayingCurrentPlaylist();

        if (updateProgress)
        {
            if ("com.example.roqia_almass.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.example.roqia_almass.extra.STATE");

                // valueOf needs an exact constant name, so an unknown STATE throws
                // IllegalArgumentException and a missing one throws NullPointerException.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            // The title comes from the service only while it is bound; unbound,
                            // the old title stays until a now-playing broadcast arrives.
                            String trackTitle = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(trackTitle);
                        }
                        activity.updatePlayPauseButtons(true);
                        // Removing the pending task and clearing running ends BlinkRunnable's
                        // self-reposting chain, and forcing the view visible undoes a blink that
                        // left it hidden; Playing and Stopped repeat the same steps.
                        if (activity.currentTimeView != null && activity.autoRefresher != null)
                        {
                            BlinkTimer refresher = activity.autoRefresher;
                            refresher.handler.removeCallbacks(refresher.task);
                            refresher.running = false;
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.currentTimeView != null && activity.autoRefresher != null)
                        {
                            BlinkTimer refresher = activity.autoRefresher;
                            refresher.handler.removeCallbacks(refresher.task);
                            refresher.running = false;
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.autoRefresher != null)
                        {
                            BlinkTimer refresher = activity.autoRefresher;
                            // The running check keeps a repeated Paused broadcast from starting a
                            // second reposting chain of the same task.
                            if (refresher.running == false)
                            {
                                refresher.handler.postDelayed(
                                        refresher.task, refresher.interval);
                                refresher.running = true;
                            }
                        }
                        break;

                    case Stopped:
                        // Only this case looks the seek bar up when the field is still null; the
                        // other cases simply skip a missing seek bar.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar)activity.findViewById(
                                    R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.currentTimeView != null && activity.autoRefresher != null)
                        {
                            BlinkTimer refresher = activity.autoRefresher;
                            refresher.handler.removeCallbacks(refresher.task);
                            refresher.running = false;
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, any title other than the no-track text is blanked, while the
                        // no-track text is left showing.
                        String statusText = activity.statusText;
                        if (statusText != null && !statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The adapter is told after every state change, so the list redraws with the new
                // playing state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.roqia_almass.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // The position is used unchanged as seek bar progress and formatted by
                    // TimeFormatter for the time label; a missing extra counts as 0.
                    int currentTime = intent.getIntExtra("com.example.roqia_almass.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentTime);
                    String text = TimeFormatter.format(currentTime);
                    activity.setCurrentTime(text);
                }
            }
            else if ("com.example.roqia_almass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.example.roqia_almass.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no-track string instead of a blank title.
                if (title == null || title.length() == 0)
                {
                    title = activity.getString(R.string.no_track);
                }
                else
                {
                    String noTrack = activity.getString(R.string.no_track);
                    // Non-empty text is still blanked while the service is stopped and the status
                    // text is not the no-track string, which matches the blank title the Stopped
                    // case leaves.
                    boolean hideTitle = activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(noTrack);

                    if (hideTitle)
                    {
                        title = "";
                    }
                }
                activity.setTrackTitle(title);
            }
            else if ("com.example.roqia_almass.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.example.roqia_almass.extra.ERROR_MESSAGE");
                // A missing message leaves the current title as it was.
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
