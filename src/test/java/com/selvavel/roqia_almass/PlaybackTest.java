/*
 * Drives playback as a user would, by tapping rows and buttons and dragging the seek bar, while
 * Host runs the started services and idles the main looper. ShadowMediaPlayer plays each track for
 * its configured duration, so advancing the looper clock moves the played time forward. At each
 * step the tests check that the AudioService state, the shown title and time, the play and pause
 * buttons, and the marked row all agree.
 */
package com.selvavel.roqia_almass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback as a user drives it from the screen, through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final Host host = new Host();
    private Audio27421 activity;

    private void start()
    {
        activity = host.start();
    }

    /**
     * Taps a list row and runs whatever services the tap started.
     */
    private void tap(int track)
    {
        shadowOf(activity.getListView()).performItemClick(track);
        host.runServices();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span, including
     * player progress and timers.
     */
    private void wait(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar()
    {
        return (SeekBar)activity.findViewById(R.id.seekbar);
    }

    /** The service's state, the title shown and whether the pause button shows instead of play. */
    private void assertPlayer(PlayerState state, String title, boolean pauseShows)
    {
        // Pause shows exactly when play is hidden.
        assertEquals(state, host.audioService.getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(pauseShows ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(pauseShows ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** Played time runs on while the looper idles: positions are compared within 100 ms. */
    private static void assertNear(int expected, int actual)
    {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
    }

    private void assertMarked(int track)
    {
        assertEquals(track, activity.playlist.getCurrentIndex());
        // Assumes three rows, all laid out; only the current row is activated.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(i == track, activity.getListView().getChildAt(i).isActivated());
        }
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        // Tracks last 3000 ms with a 200 ms preparation delay, so the Preparing state can be
        // observed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
        start();
        tap(1);
        // Right after the tap the player is still preparing, yet the title and the pause button
        // already show.
        assertPlayer(PlayerState.Preparing, "Track 2", true);
        wait(200);
        // Playback has begun once the 200 ms delay has passed.
        assertPlayer(PlayerState.Playing, "Track 2", true);
        assertEquals(3000, seekBar().getMax());
        assertEquals("0:03", text(R.id.time_total));
        wait(1000);
        // One second of playback reads as 0:01.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesFromThere()
    {
        start();
        tap(0);
        wait(1500);
        // Pauses about 1500 ms in; the position is read right after.
        click(R.id.pause);
        int position = host.audioService.getPosition();
        assertPlayer(PlayerState.Paused, "Track 1", false);
        // While paused, the current time blinks: it is hidden at 500 ms and shown again at 1000
        // ms.
        wait(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        wait(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        wait(250);
        // Resuming 1250 ms after the pause must restart from the paused position and show the time
        // steadily.
        click(R.id.play);
        assertPlayer(PlayerState.Playing, "Track 1", true);
        assertNear(position, host.audioService.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // About 1500 ms reads as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevMoveTheTrack()
    {
        start();
        // While stopped, next and prev only move the marked row: from 0 to 1, then back to 0 and
        // around to 2.
        click(R.id.next);
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        assertMarked(1);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        assertMarked(2);

        // Once a track plays, next and prev play the neighbouring track.
        tap(0);
        click(R.id.next);
        assertPlayer(PlayerState.Playing, "Track 2", true);
        assertMarked(1);
        click(R.id.prev);
        assertPlayer(PlayerState.Playing, "Track 1", true);
        assertMarked(0);
    }

    @Test
    public void stopFromTheMenu()
    {
        start();
        tap(0);
        wait(1200);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        // Stop clears the title, shows play and resets the progress.
        assertPlayer(PlayerState.Stopped, "", false);
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        // The time still reads 0:00 a second later, so progress updates have stopped.
        wait(1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        start();
        tap(0);
        SeekBar bar = seekBar();
        // One gesture drags the thumb from a quarter to three quarters of the bar's width.
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
        host.idle();
        int position = bar.getProgress();
        // Three quarters of a 3000 ms track is past 1500 ms.
        assertTrue(position > 1500);
        assertNear(position, host.audioService.getPosition());
        // The time text is formatted from the seek position.
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast announces the seek and carries its position.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.roqia_almass.broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(position, last.getIntExtra("com.example.roqia_almass.extra.SEEK_POSITION", -1));
    }

    @Test
    public void atATracksEndTheRepeatModeDecides()
    {
        start();
        tap(1);
        // Track 2 ends after 3000 ms and playback moves on to track 3.
        wait(3000);
        assertPlayer(PlayerState.Playing, "Track 3", true);
        wait(3000);
        // At the end of the last track playback stops, and the marker stays on index 2.
        assertEquals(PlayerState.Stopped, host.audioService.getState());
        assertMarked(2);

        // The first repeat click sets ONE_TRACK, so track 3 restarts from about 0 when it ends.
        click(R.id.indicator_repeat_box);
        tap(2);
        wait(3000);
        assertPlayer(PlayerState.Playing, "Track 3", true);
        assertNear(0, host.audioService.getPosition());

        // The second click sets ALL_TRACKS, so the end of track 3 wraps around to track 1.
        click(R.id.indicator_repeat_box);
        wait(3000);
        assertPlayer(PlayerState.Playing, "Track 1", true);
        assertMarked(0);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // Every source fails 500 ms after playback starts.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        start();
        tap(1);
        wait(500);
        // The error message replaces the title and the player stops.
        assertPlayer(PlayerState.Stopped, "Cannot play Track 2", false);

        // Every file-descriptor source now maps to "asset", and setting that source throws, so a
        // track loaded from a file descriptor fails as soon as it is tapped, without waiting.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        tap(0);
        assertPlayer(PlayerState.Stopped, "Cannot play Track 1", false);
    }
}
