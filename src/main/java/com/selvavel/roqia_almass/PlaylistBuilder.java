/*
 * Gathers a playlist's settings through chained setters, each returning the same builder, and
 * build() turns them into one Playlist. Tracks come from withTracks, then from the asset folder
 * named by id when a context is set, in that order. A volatile state lets another thread cancel:
 * withTracks stops adding at the next track and build() then returns null. Call the setters and
 * withTracks before build(), which reads the fields once; the tracks list is only ever added to,
 * so tracks build up across calls.
 */
package com.selvavel.roqia_almass;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist. Made from a Context, it builds a skeletal playlist for the playlist manager
 * to expand, or, given setContext, one with every file of its asset folder. Made from an id and
 * an activity class name, it builds the expanded playlist from the four track arrays.
 */
public class PlaylistBuilder
{
    private String id;
    private String activityClassName;
    private Context context;
    private String title;
    private String fragmentClassName;
    private CharSequence description;
    /**
     * Stays -1 until with(int) sets it; build() passes it to Playlist.setTracks along with the
     * tracks.
     */
    private int currentIndex = -1;
    private UpdateMode updateMode = UpdateMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Volatile so that a cancel() from another thread is seen by a running withTracks loop or
     * build(). It is PENDING until withTracks moves it to RUNNING, and build() ends it at DONE or
     * ERROR.
     */
    private volatile SerializerState state = SerializerState.PENDING;

    /**
     * Only the context's class name is kept, and id stays null until setAssetPath. The context
     * itself is not stored, so build() lists no assets unless setContext is called as well.
     */
    public PlaylistBuilder(Context anActivity)
    {
        activityClassName = anActivity.getClass().getName();
    }

    public PlaylistBuilder(String id, String activityClassName)
    {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    /**
     * The path is both the playlist id and the asset folder that build() lists when a context is
     * set.
     */
    public PlaylistBuilder setAssetPath(String path)
    {
        id = path;
        return this;
    }

    public PlaylistBuilder setContext(Context aContext)
    {
        context = aContext;
        return this;
    }

    public PlaylistBuilder setUpdateMode(UpdateMode mode)
    {
        updateMode = mode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode mode)
    {
        playlistMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setActivityClass(String className)
    {
        activityClassName = className;
        return this;
    }

    public PlaylistBuilder title(String aTitle)
    {
        title = aTitle;
        return this;
    }

    /**
     * Overloads are chosen by argument type: a String argument sets the fragment class name, so a
     * description passed as a String picks this method, not with(CharSequence).
     */
    public PlaylistBuilder with(String aFragmentClassName)
    {
        fragmentClassName = aFragmentClassName;
        return this;
    }

    public PlaylistBuilder with(CharSequence aDescription)
    {
        description = aDescription;
        return this;
    }

    public PlaylistBuilder with(int index)
    {
        currentIndex = index;
        return this;
    }

    /**
     * One track for each file, with the title, description and type of the same index.
     */
    public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        // A builder cancelled before this call stays cancelled, so the loop adds nothing;
        // otherwise it is marked RUNNING.
        state = state == SerializerState.CANCELLED ? state : SerializerState.RUNNING;
        // Cancellation is checked before each track, so a cancel part-way through keeps the tracks
        // already added. types[i] must name an AudioType constant exactly, or valueOf throws
        // IllegalArgumentException.
        for (int i = 0; i < files.length && !isCancelled(); i++)
        {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioType.valueOf(types[i])));
        }
        return this;
    }

    /**
     * @return the playlist, or null when the build was cancelled or its asset folder cannot
     *         be read
     */
    public Playlist build()
    {
        // Asset files go after any tracks from withTracks. Each becomes an ASSET item whose uri
        // and title are the bare file name and whose description is empty.
        if (context != null)
        {
            try
            {
                for (String file : context.getAssets().list(id))
                {
                    tracks.add(new AudioItem(file, file, "", AudioType.ASSET));
                }
            }
            catch (IOException e)
            {
                // A failed listing sets ERROR and returns no playlist, even when withTracks has
                // already gathered tracks.
                e.printStackTrace();
                state = SerializerState.ERROR;
                return null;
            }
        }
        // Checked after the asset listing, so a cancel that arrives during the listing still
        // yields null, and the state stays CANCELLED.
        if (isCancelled())
        {
            return null;
        }
        Playlist playlist = new Playlist(id, activityClassName);
        playlist.title = title;
        playlist.description = description;
        playlist.fragmentClassName = fragmentClassName;
        playlist.updateMode = updateMode;
        playlist.setTracks(tracks, currentIndex);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        // DONE is set only on this path, so afterwards isPending and isRunning both report false.
        state = SerializerState.DONE;
        return playlist;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Replaces any state, even DONE or ERROR, and takes effect at the next check in withTracks or
     * build().
     */
    public void cancel()
    {
        state = SerializerState.CANCELLED;
    }

    public boolean isCancelled()
    {
        return state == SerializerState.CANCELLED;
    }

    public boolean isPending()
    {
        return state == SerializerState.PENDING;
    }

    public boolean isRunning()
    {
        return state == SerializerState.RUNNING;
    }
}
