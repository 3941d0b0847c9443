/*
 * Checks the context-menu actions that set a track as the ringtone, notification or alarm sound,
 * and the action that shares a track. select builds a menu item and hands it to the activity, then
 * runs the queued services. The item's group picks the action (1 ringtone, 2 notification, 3
 * alarm, 4 share) and its id is the track position. Results are read back from RingtoneManager's
 * default URIs, the media store row, the copied file, toasts, started activities and the last
 * broadcast.
 */
package com.selvavel.roqia_almass;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity and
     * playlist.
     */
    final Host host = new Host();
    final Audio27421 activity = host.start();

    void select(int group, int position)
    {
        // The item id carries the track position; the group id set next picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.runServices();
    }

    String lastBroadcast()
    {
        // Action of the newest broadcast sent through the application, such as the ringtone-set or
        // error broadcast of SetRingtoneService.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsEachKindOfSoundFromTheContextMenu() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Pass i uses group i+1 on track i. For example, i=1 sets track 1 as the notification
        // sound and expects a row flagged is_notification and a file in the notifications
        // directory.
        for (int i = 0; i < 3; i++)
        {
            select(i + 1, i);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
            AudioItem track = activity.playlist.getTrack(i);
            Uri uri = getActualDefaultRingtoneUri(activity, types[i]);
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
                 InputStream asset = activity.getAssets().open(activity.playlist.getFolder() + "/" + track.getUri()))
            {
                assertTrue(c.moveToFirst());
                assertEquals(track.getTitle(), c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                assertEquals(1, c.getInt(c.getColumnIndex(new String[] {"is_ringtone", "is_notification", "is_alarm"}[i])));
                File file = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertEquals(dirs[i], file.getParentFile().getName());
                // The stored file must be a byte-for-byte copy of the bundled asset at folder/uri.
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void refusesLiveStreamNoStorageAndRingtoneWithoutPhone()
    {
        // With storage unmounted, the alarm request is refused with a toast and no default alarm
        // is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("No external storage: the track cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone only the ringtone is refused; a notification from the same track is
        // still set.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));
        select(2, 0);
        assertNotNull(getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));

        // A playlist holding one LIVE track; even with storage mounted it cannot become the alarm
        // sound.
        activity.playlist = new PlaylistBuilder("live", "Audio27421").withTracks(new String[] {"http://127.0.0.1/live"},
                new String[] {"Live"}, new String[] {""}, new String[] {"LIVE"}).build();
        select(3, 0);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void reportsAnErrorWhenTheTrackCannotBeRead()
    {
        // Starts the service directly with a path that does not exist; the error broadcast must
        // name that path, and no alarm is set.
        Intent intent = new Intent(activity, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("/no/such.wav", "Gone", "", AudioType.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM);
        host.run(intent);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("/no/such.wav"));
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndTheActionBarCarriesTheShareText() throws Exception
    {
        // setTags takes album, artist and year; the second track shows that an empty album is left
        // out of the share text.
        activity.playlist.getTrack(0).setTags("Album", "Artist", "2001");
        activity.playlist.getTrack(1).setTags("", "Artist", "2001");
        select(4, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 1 (Album, Artist, 2001)", sent.getStringExtra(Intent.EXTRA_TEXT));
        select(4, 1);
        assertEquals("Listening to Track 2 (Artist, 2001)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The menu, made before the playlist loaded, is made again as the system does on a change.
        activity.invalidateOptionsMenu();
        host.idle();
        // Reads, through reflection, the intent held by the ActionBarSherlock chooser model for
        // share_history.xml; after the rebuild it must carry track 0's text.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent)getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        assertEquals("Listening to Track 1 (Album, Artist, 2001)", share.getStringExtra(Intent.EXTRA_TEXT));
        // Clicking the share item must start an activity with that same text.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
