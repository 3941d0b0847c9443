/*
 * Sends one HTTP request to a stream URL, asking for its icy metadata, and on a 200 reply copies
 * the HEADERS values, in their order, into the array that TrackInfoTask hands to the callback. Any
 * other reply code or an IOException gives null instead.
 */
package com.selvavel.roqia_almass;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream for the headers that its server sends about the station, and reads none
 * of the stream itself.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
    /** What the info holds, in this order. */
    static final String[] HEADERS = {"icy-name", "icy-description", "icy-genre", "icy-url", "icy-br"};

    public StreamInfoTask(StreamInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            // Only the first parameter is read.
            connection = (HttpURLConnection)new URL(params[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            String[] info = new String[HEADERS.length];
            for (int i = 0; i < HEADERS.length; i++)
            {
                // A header the server did not send leaves its slot null.
                info[i] = connection.getHeaderField(HEADERS[i]);
            }
            return info;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early return for a non-200 reply.
                connection.disconnect();
            }
        }
    }
}
