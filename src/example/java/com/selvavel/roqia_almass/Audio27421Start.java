/*
 * Starts the Audio27421 screen through Host under Robolectric and only reads it afterwards. It
 * prints the action bar's screen count and selected title, each list row's title, the track and
 * time labels, and whether play is visible. It then draws the decor view into an ARGB_8888 bitmap
 * and writes that bitmap out as a PNG.
 */
package com.selvavel.roqia_almass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here, with Robolectric as its host: launches Audio27421 through its lifecycle,
 * hands its bindService the binder of a real AudioService, runs the services that it starts,
 * gives MediaPlayer its media, then prints what the screen shows and writes a PNG of the window
 * to target/audio27421.png. Run it with: mvn -q test -Dtest=Audio27421Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio27421Start
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Audio27421 activity = host.start();

        // The selected index is the key for NavigationHelper, so the printed title is the one for
        // the selected position.
        int navigation = activity.getSupportActionBar().getSelectedNavigationIndex();
        System.out.println("Action bar: " + activity.getSupportActionBar().getNavigationItemCount()
                + " screen(s), showing \"" + NavigationHelper.getActivityTitle(activity, navigation) + "\"");
        ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
        {
            // Each row must be an AudioItem. When there is no playlist the adapter counts 0 rows,
            // so this cast never meets its null item.
            System.out.println("Row " + (i + 1) + ": " + ((AudioItem)rows.getItem(i)).getTitle());
        }
        System.out.println("Track title: \"" + text(activity, R.id.track_title) + "\"");
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));

        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because Bitmap.createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/audio27421.png"))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/audio27421.png");
    }

    /**
     * Throws if the id is missing from the layout or the view is not a TextView.
     */
    private static String text(Audio27421 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
