/*
 * Carries one playlist's JSON between memory and a file. When made from a Playlist it holds that
 * playlist's JSON ready for write; when made empty it is filled by read, which sets id, json and
 * timestamp. The file is one UTF-8 JSON object with the keys timestamp and playlist, and the
 * playlist object must have an id. The fields are volatile so a state set to CANCELLED from
 * another thread stops a running read.
 */
package com.selvavel.roqia_almass;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a playlist to, and reads it from, a JSON file of the app's private files, with the
 * time it was written.
 */
public class PlaylistSerializer
{
    volatile String id;
    volatile SerializerState state = SerializerState.PENDING;
    /**
     * Milliseconds since the epoch when the file was written.
     */
    volatile long timestamp;
    JSONObject json;

    public PlaylistSerializer()
    {
    }

    /**
     * A toJson failure comes out as IllegalArgumentException, so a playlist that cannot be turned
     * into JSON is rejected here rather than at write.
     */
    public PlaylistSerializer(Playlist playlist)
    {
        id = playlist.getId();
        try
        {
            json = playlist.toJson();
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isCancelled()
    {
        return state == SerializerState.CANCELLED;
    }

    /**
     * Reads the named file. A cancel while reading leaves it unread; a file that is no playlist
     * sets ERROR and throws IOException.
     */
    public void read(Context context, String fileName) throws FileNotFoundException, IOException
    {
        // A cancel before the call returns without opening the file or changing the state.
        if (isCancelled())
        {
            return;
        }
        state = SerializerState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            // Cancellation is checked after each chunk of up to 8192 bytes, and try-with-resources
            // closes the stream either way.
            for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
            {
                bytes.write(buffer, 0, n);
            }
        }
        // A cancel during the read discards the bytes gathered so far, leaves id, json and
        // timestamp as they were, and keeps state CANCELLED.
        if (isCancelled())
        {
            return;
        }
        try
        {
            JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            timestamp = file.getLong("timestamp");
            // A file missing either key, or whose playlist has no id, throws JSONException and
            // lands in the ERROR branch.
            json = file.getJSONObject("playlist");
            id = json.getString("id");
            state = SerializerState.DONE;
        }
        catch (JSONException e)
        {
            state = SerializerState.ERROR;
            throw new IOException("Not a playlist file: " + fileName, e);
        }
    }

    public void write(DataOutputStream out) throws IOException
    {
        // Stamps the current time and keeps it on this serializer too, so timestamp matches what
        // the file holds. json is written as it is, and state is left unchanged.
        timestamp = System.currentTimeMillis();
        try
        {
            out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
