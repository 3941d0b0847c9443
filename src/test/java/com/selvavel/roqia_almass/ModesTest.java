/*
 * Checks shuffle and repeat modes as the user changes them from the indicator boxes and the
 * options menu. Each change must show its toast, swap the indicator drawable, reach the
 * AudioService or the playlist, and check the matching menu item. Modes chosen from the menu must
 * survive closing the activity and starting a new one on the same Host.
 */
package com.selvavel.roqia_almass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModesTest
{
    private final Host host = new Host();

    private int indicator(Audio27421 activity, int id)
    {
        // The resource id that the indicator's current drawable was created from.
        return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MenuBuilder preparedMenu(Audio27421 activity)
    {
        // Builds the options menu as the framework would, then prepares it so its checked states
        // reflect the current modes.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void shuffleBoxTurnsShuffleOnAndOffAndNextVisitsEveryTrackOnce()
    {
        Audio27421 activity = host.start();
        // A track is playing before shuffle is turned on.
        shadowOf(activity.getListView()).performItemClick(1);
        host.runServices();

        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(activity, R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertTrue(preparedMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        // Three shuffled steps over three tracks must give three different indices, so no track
        // repeats before all have been visited.
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 3; i++)
        {
            visited.add(activity.playlist.next(AdvanceMode.MANUAL));
        }
        assertEquals(3, visited.size());

        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(activity, R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SEQUENTIAL, host.audioService.getPlaylistMode());
        // From index 0, sequential order steps to 1 and then to 2.
        activity.playlist.setCurrentIndex(0);
        assertEquals(1, activity.playlist.next(AdvanceMode.MANUAL));
        assertEquals(2, activity.playlist.next(AdvanceMode.MANUAL));
    }

    @Test
    public void repeatBoxCyclesTheModesWithTheirMessages()
    {
        Audio27421 activity = host.start();
        // One row per click, in order: the expected toast text, indicator drawable and checked
        // menu item.
        int[][] cycle = {
                {R.string.repeating_current_song, R.drawable.ic_indicator_repeat_one, R.id.repeat_mode_single},
                {R.string.repeating_all_songs, R.drawable.ic_indicator_repeat_all, R.id.repeat_mode_all},
                {R.string.repeat_is_off, R.drawable.ic_indicator_repeat_off, R.id.repeat_mode_off}};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF, each checked right after its
        // click.
        for (int i = 0; i < modes.length; i++)
        {
            activity.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(activity.getString(cycle[i][0]), ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][1], indicator(activity, R.id.indicator_repeat));
            assertEquals(modes[i], activity.playlist.getRepeatMode());
            assertTrue(preparedMenu(activity).findItem(cycle[i][2]).isChecked());
        }
    }

    @Test
    public void menuModesAreKeptForTheNextStart()
    {
        Audio27421 activity = host.start();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Closes the activity fully; running services afterwards lets any work it started while
        // closing finish.
        host.controller.pause().stop().destroy();
        host.runServices();

        // The new activity runs on the same Host and AudioService, so its modes must come back
        // from what the first activity left behind.
        Audio27421 next = host.start();
        assertEquals(PlaylistMode.SHUFFLE, next.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, next.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(next, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(next, R.id.indicator_repeat));
        assertTrue(preparedMenu(next).findItem(R.id.repeat_mode_all).isChecked());
    }
}
