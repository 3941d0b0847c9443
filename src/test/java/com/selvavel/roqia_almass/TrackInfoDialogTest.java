/*
 * Exercises the track info dialog. A long press on a track starts a background fetch behind a
 * progress dialog, and the result fills a dialog whose rows hide when empty. AsyncTask work is
 * captured in the background list instead of running, so each test decides when it runs. finish
 * drains that list and idles the main looper to deliver the result. Metadata comes from shadowed
 * MediaMetadataRetriever entries and, for live streams, from the icy headers of a local HTTP
 * server.
 */
package com.selvavel.roqia_almass;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.*;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest
{
    private final Host host = new Host();
    /**
     * Runnables handed to the AsyncTask executor, held until finish runs them in order.
     */
    private final List<Runnable> background = new ArrayList<>();
    private Audio27421 activity;

    @Before
    public void setUp()
    {
        activity = host.start();
        // Overriding the executor keeps every fetch pending, so the progress dialog can be checked
        // or cancelled before the task runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Long-presses a track and picks Track info: the progress shows, the task waits. */
    private Dialog select(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu for the given adapter position; the header must be that track's
        // title, and Track info must be the first item.
        activity.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, position, 0));
        assertEquals(activity.playlist.getTrack(position).getTitle(), menu.getHeaderTitle());
        MenuItem item = menu.getItem(0);
        assertEquals("Track info", item.getTitle());
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /**
     * Runs the queued tasks oldest first, including any queued while draining, then idles so the
     * result reaches the activity. It returns the newest dialog, which is still the progress
     * dialog if no info dialog was shown.
     */
    private Dialog finish()
    {
        while (!background.isEmpty())
        {
            background.remove(0).run();
        }
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int position)
    {
        Dialog progress = select(position);
        Dialog dialog = finish();
        assertFalse(progress.isShowing());
        return dialog;
    }

    /** A row's text, or null when its heading, line and text are hidden. */
    private static String text(Dialog dialog, String row) throws Exception
    {
        // ORs the heading and line visibilities: VISIBLE is 0 and GONE is 8, so 0 means both are
        // shown and 8 means at least one is gone. The text view must match that value. Ids are
        // looked up by name, e.g. artist_heading, artist_line and artist_text.
        int visibility = 0;
        for (String part : new String[] {"_heading", "_line"})
        {
            visibility |= dialog.findViewById(R.id.class.getField(row + part).getInt(null)).getVisibility();
        }
        TextView text = dialog.findViewById(R.id.class.getField(row + "_text").getInt(null));
        assertEquals(text.getVisibility(), visibility);
        return visibility == View.GONE ? null : text.getText().toString();
    }

    private static String title(Dialog dialog)
    {
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
    }

    private void use(String type, String uri, String description)
    {
        activity.playlist = new PlaylistBuilder("t", null).withTracks(new String[] {uri},
                new String[] {"Its title"}, new String[] {description}, new String[] {type}).build();
    }

    private static void ok(Dialog dialog)
    {
        ((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesEmptyRows() throws Exception
    {
        // The transform turns an asset file descriptor into "a" plus its offset, so track 0's
        // metadata can be registered under the same key its asset produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "a" + offset);
        String file = activity.playlist.getFolder() + "/" + activity.playlist.getTrack(0).getUri();
        String key = "a" + activity.getAssets().openFd(file).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "Selva");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2001");

        Dialog dialog = trackInfo(0);
        assertEquals("Low tone", title(dialog));
        assertEquals("Selva", text(dialog, "artist"));
        // There is no album metadata, and a bundled track has no stream info, so both rows hide;
        // the description comes from the resource array.
        assertNull(text(dialog, "album"));
        assertEquals("2001", text(dialog, "year"));
        assertNull(text(dialog, "shoutcast"));
        assertEquals(activity.getResources().getStringArray(R.array.Audio27421_track_descriptions)[0],
                text(dialog, "description"));
        // The fetched artist is also stored on the track itself.
        assertEquals("Selva", activity.playlist.getTrack(0).getArtist());
        ok(dialog);

        dialog = trackInfo(1);
        // Track 1 has no registered metadata, so its title falls back to the track_has_no_title
        // string.
        assertEquals(activity.getString(R.string.track_has_no_title), title(dialog));
        assertNull(text(dialog, "artist"));
        assertNull(text(dialog, "year"));
    }

    @Test
    public void liveStreamAndFileReadTheirOwnInfo() throws Exception
    {
        // Port 0 picks a free port. The handler sends icy headers only when the request carries
        // Icy-MetaData 1. It answers 200 only for /live and 404 for any other path, and the -1
        // length means no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")))
            {
                exchange.getResponseHeaders().add("icy-name", "Radio Roqia");
                exchange.getResponseHeaders().add("icy-genre", "Talk");
                exchange.getResponseHeaders().add("icy-br", "128");
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/live") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            use("LIVE", base + "/live", "A station");
            Dialog dialog = trackInfo(0);
            assertEquals("Its title", title(dialog));
            // Name, genre and bitrate are joined by newlines, with kbps after the bitrate.
            assertEquals("Radio Roqia\nTalk\n128 kbps", text(dialog, "shoutcast"));
            assertEquals("A station", text(dialog, "description"));
            assertNull(text(dialog, "artist"));
            ok(dialog);

            // A FILE track is read by the retriever under its URL, so its album shows while the
            // stream and empty description rows hide.
            ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_ALBUM, "Tones");
            use("FILE", base + "/a.mp3", "");
            dialog = trackInfo(0);
            assertEquals("Tones", text(dialog, "album"));
            assertNull(text(dialog, "shoutcast"));
            assertNull(text(dialog, "description"));
            ok(dialog);

            // The 404 on /gone ends in a toast, and the newest dialog is the closed progress
            // dialog.
            use("LIVE", base + "/gone", "");
            assertFalse(trackInfo(0).isShowing());
            assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void cancelledOrUnreadableTrackShowsNoInfo()
    {
        // The retriever throws for /bad, so no info dialog appears and the progress dialog stays
        // the newest.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad"), new RuntimeException());
        use("FILE", "/bad", "");
        assertTrue(trackInfo(0) instanceof ProgressDialog);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

        use("FILE", "/good", "");
        Dialog progress = select(0);
        // Cancelling before the task runs means that draining it afterwards shows nothing new, and
        // the activity clears its task and flag.
        progress.cancel();
        host.idle();
        assertSame(progress, finish());
        assertNull(activity.fetchTask);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreatedScreenShowsTheInfoAgainWhereItWas()
    {
        ShadowMediaMetadataRetriever.addMetadata("/long", METADATA_KEY_TITLE, "Long");
        // Two hundred lines, made by replacing each NUL char, give the scroll view room to scroll
        // to 300.
        String lines = new String(new char[200]).replace("\0", "line\n");
        use("FILE", "/long", lines);
        trackInfo(0).findViewById(R.id.scrollview).scrollTo(0, 300);

        // Recreating the activity with the dialog open restores the dialog with its title and
        // scroll position.
        host.controller.recreate();
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long", title(dialog));
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

        ok(dialog);
        // The controller now holds a new activity, so the field and its playlist are set again;
        // the fresh fetch starts at scroll 0.
        activity = host.controller.get();
        use("FILE", "/long", lines);
        dialog = trackInfo(0);
        assertEquals(0, dialog.findViewById(R.id.scrollview).getScrollY());
        ok(dialog);
        host.idle();
        assertFalse(dialog.isShowing());
        // Once OK has closed the dialog, recreation must neither bring back an info dialog nor
        // show a toast.
        host.controller.recreate();
        host.idle();
        assertFalse(host.controller.get().showingTrackInfo);
        for (Dialog shown : ShadowDialog.getShownDialogs())
        {
            assertFalse(shown.isShowing() && shown.findViewById(R.id.title_text) != null);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
