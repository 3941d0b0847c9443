/*
 * Checks the screen's first state after a full start through Host. The list shows every title from
 * the track title resource in order, and among the controls play shows but pause does not. The
 * time reads 0:00, and navigation selects the first activity title.
 */
package com.selvavel.roqia_almass;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio27421Test
{
    @Test
    public void screenOpensWithThePlaylistAndControls()
    {
        Audio27421 activity = new Host().start();

        ListView list = activity.getListView();
        String[] titles = activity.getResources().getStringArray(R.array.Audio27421_track_titles);
        // There is one list row per resource title.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((AudioItem)list.getAdapter().getItem(i)).getTitle());
        }
        // Nothing plays yet, so play shows and pause is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar})
        {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
        // The action bar navigation starts at index 0, whose title is the first entry of
        // activity_titles.
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(activity.getResources().getStringArray(R.array.activity_titles)[0],
                NavigationHelper.getActivityTitle(activity, activity.getSupportActionBar().getSelectedNavigationIndex()));
    }
}
