/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread and each
 * produces exactly one broadcast. onHandleIntent reads the item, asset folder and ringtone type;
 * addSound opens the track through openTrack and copies it into MediaStore with copy; the returned
 * entry then becomes the default. Any exception from these steps turns the RINGTONE_SET broadcast
 * into ERROR, carrying the exception's text.
 */
package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Puts a track where its kind of sound lives on external storage, adds it to MediaStore as that
 * kind, makes it the default sound of that kind, and broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String BASE = "com.example.roqia_almass.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = BASE + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = BASE + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone. In addSound, TYPE_NOTIFICATION and TYPE_ALARM
        // choose the other folders and any other value is filed as a ringtone, but the value is
        // still passed unchanged to setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
        // One intent serves both success and failure: only the action changes, so both carry the
        // default category.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            Uri uri = addSound(item, folder, type);
            // Setting the system default requires the WRITE_SETTINGS permission; a refusal throws,
            // and the catch below reports it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (Exception e)
        {
            // Because Exception is caught, a missing item extra also becomes an ERROR broadcast,
            // through the NullPointerException it raises in addSound.
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the track's bytes into the public directory of that kind of sound and adds it to
     * MediaStore as that kind. Before Android 10 the file is written here and MediaStore is told
     * its path; from Android 10 on MediaStore takes no path: it is told the directory and the
     * bytes go through the entry's own stream.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        // Ringtone is the default. The branches below switch the folder and the MediaStore column
        // together, so the file lands in the folder its MediaStore kind names.
        String directory = Environment.DIRECTORY_RINGTONES;
        String kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // The file name is the last segment of the track's uri, and its extension gives the MIME
        // type; for example, tracks/intro.mp3 gives intro.mp3 and audio/mpeg.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(kindColumn, true);

        // Opened before the try, so if opening fails there is nothing to close.
        InputStream in = openTrack(item, folder);
        OutputStream out = null;
        Uri uri = null;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a directory that cannot be made shows up as
                // FileNotFoundException from the FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                copy(in, out);
                // The file is fully written before MediaStore receives its path in the DATA
                // column.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            else
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Here the entry is created first and the bytes are written through its stream; a
                // null uri skips the copy and is reported below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                {
                    out = getContentResolver().openOutputStream(uri);
                    copy(in, out);
                }
            }
        }
        finally
        {
            // Both streams are closed on every path, including a failed copy; out is still null
            // when no output was opened.
            in.close();
            if (out != null)
            {
                out.close();
            }
        }
        // Covers both branches: a null result from insert on either path becomes an IOException,
        // and so an ERROR broadcast.
        if (uri == null)
        {
            throw new IOException("MediaStore did not add " + name);
        }
        return uri;
    }

    /**
     * Chooses the source by the item's kind, testing asset before link. Assets are read from
     * folder/uri in the app's assets, linked items are streamed from their URL, and anything else
     * is opened as a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        InputStream in;
        if (item.isAsset())
        {
            in = getAssets().open(folder + "/" + item.getUri());
        }
        else if (item.hasLink())
        {
            in = new URL(item.getUri()).openStream();
        }
        else
        {
            in = new FileInputStream(item.getUri());
        }
        return in;
    }

    /**
     * Copies to end of stream in 8192-byte chunks; neither stream is flushed or closed here, and
     * the caller closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, count);
        }
    }
}
