/*
 * Drives the playlist manager service through the Audio27421 activity and also directly, then
 * checks what it saved, loaded and reported. Each test starts the activity through Host and reads
 * two things: the JSON file in private storage and the status from getStatus. The stale-file test
 * depends on the saved timestamp. The error test depends on the order of a CANCEL followed by
 * requests on the same service instance.
 */
package com.selvavel.roqia_almass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Name of the saved playlist file; tests read it, and overwrite it to steer what a later start
     * loads.
     */
    private static final String FILE = "Audio27421_playlist.json";
    /**
     * Request names such as LOAD or EXPAND are appended to these prefixes; ACTION includes an
     * Audio27421 segment that EXTRA lacks, and both must match the service's strings exactly.
     */
    private static final String ACTION = "com.example.roqia_almass.Audio27421.PlaylistManager.action.";
    private static final String EXTRA = "com.example.roqia_almass.PlaylistManager.extra.";

    private final Host host = new Host();

    /**
     * Parses the whole file as UTF-8 on each call, so it always sees what the service last wrote.
     */
    private JSONObject savedFile() throws Exception
    {
        try (FileInputStream in = host.app.openFileInput(FILE))
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private PlaylistStatus status()
    {
        return Audio27421_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception
    {
        Audio27421 activity = host.start();

        assertEquals(PlaylistStatus.SAVED, status());
        String[] files = activity.getResources().getStringArray(R.array.Audio27421_track_files);
        assertEquals(files.length, activity.getListAdapter().getCount());
        // Tracks are nested under playlist with one entry per resource file; entry 2 keeps its
        // file name as uri.
        assertEquals(files.length, savedFile().getJSONObject("playlist").getJSONArray("tracks").length());
        assertEquals(files[2], savedFile().getJSONObject("playlist").getJSONArray("tracks")
                .getJSONObject(2).getString("uri"));
    }

    @Test
    public void laterStartLoadsTheSavedCurrentTrackUntilTheFileIsStale() throws Exception
    {
        Audio27421 first = host.start();
        first.findViewById(R.id.next).performClick();
        first.findViewById(R.id.next).performClick();
        // The saved index is read only after the activity is paused and stopped and the services
        // have run; two clicks on next from track 0 give index 2.
        host.controller.pause().stop();
        host.runServices();
        assertEquals(2, savedFile().getJSONObject("playlist").getInt("currentIndex"));

        Audio27421 later = host.start();
        assertEquals(2, later.playlist.getCurrentIndex());
        assertEquals(3, later.getListAdapter().getCount());

        // Backdating the timestamp by two days (2 * 86400000 ms) makes the next start keep the
        // three tracks but reset the current index to 0.
        JSONObject stale = savedFile().put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0))
        {
            out.write(stale.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio27421 afterADay = host.start();
        assertEquals(0, afterADay.playlist.getCurrentIndex());
        assertEquals(3, afterADay.getListAdapter().getCount());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded()
    {
        Audio27421 activity = host.start();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);

        // The options menu is created first so the refresh item exists; the click puts a progress
        // view on it until the queued expansion runs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.runServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelAndBadRequestsAnswerWithTheirStatus() throws Exception
    {
        host.start();
        Audio27421_PlaylistManager manager = manager();
        Intent load = new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // CANCEL reaches this instance before LOAD and EXPAND, so both later requests on it end as
        // cancelled.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        assertError(PlaylistStatus.CANCELLED_LOADING);

        Intent expand = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "PLAYLIST", host.activity.playlist);
        manager.onHandleIntent(expand);
        assertError(PlaylistStatus.CANCELLED_EXPANDING);

        // A fresh instance is not cancelled, so SAVE with no playlist extra fails as a save error.
        manager().onHandleIntent(new Intent(ACTION + "SAVE"));
        assertError(PlaylistStatus.ERROR_SAVING);

        try (FileOutputStream out = host.app.openFileOutput(FILE, 0))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Text that is not JSON makes a fresh LOAD fail; only the status is checked here.
        manager().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    private static Audio27421_PlaylistManager manager()
    {
        return Robolectric.buildService(Audio27421_PlaylistManager.class).create().get();
    }

    /**
     * Checks the stored status and the newest broadcast: its action is the ERROR broadcast and its
     * STATUS extra is the enum name, e.g. CANCELLED_LOADING.
     */
    private void assertError(PlaylistStatus expected)
    {
        assertEquals(expected, status());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.ERROR", last.getAction());
        assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
    }
}
