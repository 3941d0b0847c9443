/*
 * Holds a playlist's tracks together with a separate play order: order is a permutation of track
 * indexes, and next and previous walk it to move currentIndex, so shuffling reorders only order
 * while the tracks keep their places. The state travels two ways that must stay in step when a
 * field is added: toJson with the serializer constructor, and writeToParcel with CREATOR. JSON
 * leaves out updateMode and playerState, so after a reload they are back to AUTOMATIC and Stopped.
 * currentIndex is -1 when no track is current.
 */
package com.selvavel.roqia_almass;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order and modes. The id is the asset folder
 * of its bundled tracks, so it survives expansion.
 */
public class Playlist implements Parcelable
{
    /**
     * Serves as the identity that isSamePlaylist compares, as the asset folder, and as the prefix
     * of every track key.
     */
    final String id;
    final String activityClassName;
    String title;
    CharSequence description;
    String fragmentClassName;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * order[k] is the index of the track played k-th; setTracks, shuffle and setPlaylistMode
     * rebuild it to the length of tracks, so it is empty when there are no tracks.
     */
    private int[] order = new int[0];
    /**
     * An index into tracks, not into order.
     */
    private int currentIndex = -1;
    private PlayerState playerState = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    Playlist(String id, String activityClassName)
    {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    /**
     * The playlist that the serializer read from its file.
     */
    public Playlist(PlaylistSerializer serializer, Context context)
    {
        // optString with a null fallback gives null for a missing key, so activityClassName,
        // title, description and fragmentClassName may all be null here.
        this(serializer.id, serializer.json.optString("activityClassName", null));
        JSONObject o = serializer.json;
        title = o.optString("title", null);
        description = o.optString("description", null);
        fragmentClassName = o.optString("fragmentClassName", null);
        JSONArray items = o.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++)
        {
            tracks.add(AudioItem.fromJson(items.optJSONObject(i)));
        }
        // The sequential order is built first, so a missing or wrongly sized saved order still
        // leaves a full permutation; with four tracks and a saved order of three entries, order
        // stays 0,1,2,3.
        order = sequentialOrder();
        JSONArray savedOrder = o.optJSONArray("order");
        if (savedOrder != null && savedOrder.length() == tracks.size())
        {
            for (int i = 0; i < order.length; i++)
            {
                // Saved entries are taken as stored, and optInt turns an entry that is not a
                // number into 0.
                order[i] = savedOrder.optInt(i);
            }
        }
        currentIndex = o.optInt("currentIndex", -1);
        // valueOf needs an exact constant name, so an unknown mode string throws
        // IllegalArgumentException out of the constructor.
        playlistMode = PlaylistMode.valueOf(o.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
    }

    /**
     * A null title, description or fragmentClassName is put as null, which org.json treats as
     * leaving the key out; reading back then falls to the null fallbacks.
     */
    JSONObject toJson() throws JSONException
    {
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks)
        {
            items.put(item.toJson());
        }
        JSONArray playOrder = new JSONArray();
        for (int index : order)
        {
            playOrder.put(index);
        }
        return new JSONObject().put("id", id).put("activityClassName", activityClassName)
                .put("title", title).put("description", description == null ? null : description.toString())
                .put("fragmentClassName", fragmentClassName).put("currentIndex", currentIndex)
                .put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
                .put("order", playOrder).put("tracks", items);
    }

    /**
     * True when the app holds the track arrays that the playlist manager expands a playlist
     * from; otherwise the playlist is built from the files of its asset folder.
     */
    public static boolean isExpandable(Context context)
    {
        return context.getResources().getStringArray(R.array.Audio27421_track_files).length > 0;
    }

    /**
     * Playlists are shared with the audio service without locks: they change on the main
     * thread only.
     */
    public static void checkState()
    {
        // Throws on any thread other than the main one, including a thread with no Looper, where
        // myLooper returns null.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlists change on the main thread only");
        }
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public CharSequence getDescription()
    {
        return description;
    }

    public String getFragmentClassName()
    {
        return fragmentClassName;
    }

    public String getActivityClassName()
    {
        return activityClassName;
    }

    /**
     * The asset folder that the bundled tracks are opened from.
     */
    public String getFolder()
    {
        // The same value as getId.
        return id;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An index with no track is ignored and the old current index is kept, so -1 cannot be set
        // this way.
        if (hasTrack(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never matches, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean hasTrack(int index)
    {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getTrack(int index)
    {
        return hasTrack(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentTrack()
    {
        return getTrack(currentIndex);
    }

    /**
     * The key that the audio cache keeps a track's position under.
     */
    public String getTrackKey(int index)
    {
        AudioItem item = getTrack(index);
        // A playlist id "a" and a track uri "b.mp3" give the key "a/b.mp3"; an index with no track
        // gives null.
        return item == null ? null : id + "/" + item.getUri();
    }

    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            // AudioItem.isSameTrack decides what matches, and the first matching index wins.
            if (AudioItem.isSameTrack(tracks.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            // Compared with equals on the track's uri, so every track here must return a non-null
            // uri; a null argument matches nothing.
            if (tracks.get(i).getUri().equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    private int orderPosition()
    {
        // Returns -1 when currentIndex is -1 or missing from order; next then starts at order[0],
        // and previous wraps to the last entry.
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At a track's natural end (AUTOMATIC) the repeat
     * mode decides: ONE_TRACK stays, ALL_TRACKS goes from the last back to the first, and OFF
     * stops after the last. A user's MANUAL next always moves on, from the last to the first.
     *
     * @return the new current index, or -1 when playback is to stop
     */
    public int next(AdvanceMode mode)
    {
        if (tracks.isEmpty())
        {
            return -1;
        }
        // ONE_TRACK repeats only at a natural end and only when there is a current track; a manual
        // next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasTrack(currentIndex))
        {
            return currentIndex;
        }
        // With order 2,0,1 and current track 0 at position 1, next goes to track 1. From track 1
        // the position 3 is past the end: OFF with AUTOMATIC returns -1 and leaves currentIndex as
        // it was, and every other case wraps to track 2.
        int position = orderPosition() + 1;
        if (position >= order.length)
        {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order, from the first to the last.
     */
    public int previous()
    {
        // Ignores both the repeat and advance modes and always wraps; it returns -1 only for an
        // empty list.
        if (tracks.isEmpty())
        {
            return -1;
        }
        // With order 2,0,1 and current track 2 at position 0, the position becomes -1 and wraps to
        // the last entry, track 1.
        int position = orderPosition() - 1;
        if (position < 0)
        {
            position = order.length - 1;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    private int[] sequentialOrder()
    {
        int[] sequence = new int[tracks.size()];
        for (int i = 0; i < sequence.length; i++)
        {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Shuffles the play order, the current track first, so that next goes through every
     * track once.
     */
    public void shuffle()
    {
        // The current track is left out of the indexes to shuffle and is put first afterwards;
        // with no current track, every index is shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++)
        {
            if (i != currentIndex)
            {
                rest.add(i);
            }
        }
        // Collections.shuffle uses its own default random source, so each call gives a fresh
        // order.
        Collections.shuffle(rest);
        int[] shuffled = new int[tracks.size()];
        int position = 0;
        if (hasTrack(currentIndex))
        {
            // With the current track at position 0, next plays every other track exactly once
            // before the order runs out.
            shuffled[position++] = currentIndex;
        }
        for (int index : rest)
        {
            shuffled[position++] = index;
        }
        order = shuffled;
    }

    public boolean hasSameOrder(Playlist other)
    {
        // Compares only the play orders, element by element, and not the tracks.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean isSameAs(Object other)
    {
        // A value that is not a Playlist, or one with a different id, gives false before any track
        // is compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist)other))
        {
            return false;
        }
        Playlist list = (Playlist)other;
        if (list.tracks.size() != tracks.size())
        {
            return false;
        }
        // Tracks are compared pairwise in their stored order, so the same tracks in another order
        // count as different; the play order is not compared.
        for (int i = 0; i < tracks.size(); i++)
        {
            if (!AudioItem.isSameTrack(tracks.get(i), list.tracks.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist, whatever its tracks are now.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // Playlists with a null id are never the same, not even as themselves.
        return other != null && id != null && id.equals(other.id);
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public void setPlayerState(PlayerState state)
    {
        playerState = state;
    }

    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
    }

    public PlaylistMode getPlaylistMode()
    {
        return playlistMode;
    }

    /**
     * SEQUENTIAL puts the tracks back in their order; SHUFFLE shuffles a playlist that was not.
     */
    public void setPlaylistMode(PlaylistMode mode)
    {
        // SEQUENTIAL always resets the order, even when already sequential; SHUFFLE reshuffles
        // only when coming from another mode, so setting it twice keeps the first shuffle.
        if (mode == PlaylistMode.SEQUENTIAL)
        {
            order = sequentialOrder();
        }
        else if (playlistMode != PlaylistMode.SHUFFLE)
        {
            shuffle();
        }
        playlistMode = mode;
    }

    void setTracks(List<AudioItem> items, int index)
    {
        // The items are copied into the existing list, so later changes to the caller's list do
        // not reach the playlist; the order is reset to sequential whatever the playlist mode is.
        tracks.clear();
        tracks.addAll(items);
        order = sequentialOrder();
        // An index with no track falls back to the first track, or to -1 for an empty list; index
        // 7 with three tracks gives 0.
        currentIndex = hasTrack(index) ? index : (tracks.isEmpty() ? -1 : 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Fields are written in a fixed order that createFromParcel reads back one for one, so a
        // field added to one side must be added to the other at the same place.
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeString(title);
        // The description is flattened to a String here and in toJson, so any styling on the
        // CharSequence is lost.
        out.writeString(description == null ? null : description.toString());
        out.writeString(fragmentClassName);
        out.writeString(updateMode.name());
        out.writeTypedList(tracks);
        out.writeIntArray(order);
        out.writeInt(currentIndex);
        out.writeString(playerState.name());
        out.writeString(repeatMode.name());
        out.writeString(playlistMode.name());
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>()
    {
        @Override
        public Playlist createFromParcel(Parcel in)
        {
            // The first two strings go to the constructor because id and activityClassName are
            // final.
            Playlist playlist = new Playlist(in.readString(), in.readString());
            playlist.title = in.readString();
            playlist.description = in.readString();
            playlist.fragmentClassName = in.readString();
            playlist.updateMode = UpdateMode.valueOf(in.readString());
            // Fills the tracks list the constructor created, since that field is final.
            in.readTypedList(playlist.tracks, AudioItem.CREATOR);
            playlist.order = in.createIntArray();
            playlist.currentIndex = in.readInt();
            playlist.playerState = PlayerState.valueOf(in.readString());
            playlist.repeatMode = RepeatMode.valueOf(in.readString());
            playlist.playlistMode = PlaylistMode.valueOf(in.readString());
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size)
        {
            return new Playlist[size];
        }
    };
}
