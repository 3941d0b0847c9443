/*
 * Shows one bundled audio playlist as a scrolling list with playback controls and keeps it in step
 * with a background AudioService. In onCreate the playlist is either built straight from an asset
 * path or, when it is expandable, loaded by Audio27421_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop unbinds and unregisters them, so the service and cache references
 * are only usable between the two. List clicks, buttons and menus become intents or direct calls
 * to AudioService, AudioCacheService and SetRingtoneService. Shuffle and repeat modes live in
 * named shared preferences and are pushed to both this playlist and the service's copy, while
 * track-info dialog fields, list scroll and refresh flags survive recreation through the
 * saved-instance bundle.
 */
package com.selvavel.roqia_almass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

public class Audio27421 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Keys under which savePlaybackPosition stores the playlist's player state name and current
     * track index in the activity's private preferences, next to "listIndex" and "listTop".
     */
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    /**
     * List scroll state moves from onSaveInstanceState or onRestoreInstanceState to onResume,
     * where it is applied once and then set back to null so a later resume does not jump the list
     * again.
     */
    private static final String LIST_SAVE_KEY = "listState";
    private Parcelable listState;

    /**
     * Index of this class within R.array.activity_classes; stays -1 until onCreate finds the
     * matching entry, and is then used to select the action bar navigation item and to fetch the
     * activity title for share text.
     */
    int activityIndex = -1;

    /**
     * Null until onCreate builds it or the playlist manager delivers it, which is why nearly every
     * method checks it before use.
     */
    Playlist playlist;

    private AudioType playbackType = AudioType.STREAM;

    private Toast toast = null;

    /**
     * serviceBound is read here and cleared in onStop; serviceStarted marks that a bind request is
     * already out, so onStart and playTrack do not bind a second time before the connection
     * callback arrives.
     */
    boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Both service references are null whenever the matching connection is not live, and every use
     * below checks for that first.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    boolean cacheServiceStarted = false;

    /**
     * Created on the UI thread, so runnables posted from onPrepareDialog run on that thread only
     * after the dialog preparation has returned.
     */
    final private Handler handler = new Handler();

    /**
     * Upper age passed to the playlist manager as MAX_AGE_MILLISECS; 86,400,000 ms works out to 24
     * hours.
     */
    private final static long MAX_TIMESTAMP_AGE = 86400000L;


    /**
     * Added to a list row position to get the playlist index used by the context menu, list clicks
     * and track lookups.
     */
    private int listOffset = 0;



    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; a group whose flag is false is silently ignored.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = true;


    /**
     * The refresh menu item, null until the options menu is created with refreshPending set, and
     * null again when the refresh item is removed.
     */
    private MenuItem refreshItem;

    /**
     * True when a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * reads it to show the spinner once the item is there.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu should keep its refresh item; set when the playlist is expandable.
     */
    private boolean refreshPending;

    /**
     * Views are looked up lazily and cached; playTrack and onStop clear some of them so the next
     * lookup finds the current layout, and a null trackTitleView also tells updateSeekBar to
     * reload the title.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle; saved under STATUS_TEXT_KEY so a recreated activity shows
     * the same title before the service reports again.
     */
    String statusText;

    /**
     * Item whose details are being fetched for the track info dialog; a non-null value restored in
     * onCreate marks that a fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * Track info results shown by dialog 2 and saved one by one into the instance bundle, together
     * with the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String SHOWING_DIALOG_KEY = "ShowingTrackInfo";
    /**
     * True while dialog 2 is meant to show results; onPrepareDialog fills the views only when this
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Background info task started by onPrepareDialog for dialog 3, cancelled and dropped in
     * onDestroy.
     */
    TrackInfoTask fetchTask;

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Whether the playlist goes through the playlist manager's load, expand and save cycle rather
     * than being built straight from assets; it decides what onRestart and onStop do.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;



    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Named preferences file shared by getPlaylistMode, getRepeatMode, setShuffleMode and
     * setRepeatMode; list position uses the separate activity-private preferences from
     * getPreferences.
     */
    private final static String PREFS_NAME = "com.example.roqia_almass.AudioActivity";

    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    final private static String REPEAT_MODE_KEY = "REPEAT_MODE";


    /**
     * Cancelled and cleared in onStop.
     */
    private PendingTask pendingTask;

    TrackTask trackTask;


    /**
     * Connections used for bindService; onStop unbinds playerConnection only while serviceBound is
     * true.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    BlinkTimer autoRefresher = new BlinkTimer(new BlinkRunnable(this));

    /**
     * Posted one second ahead by updateSeekBar whenever the service is playing.
     */
    Runnable positionUpdater = new PositionUpdateRunnable(this);


    /**
     * Builds the "listening to" text for an item: the title followed by whichever of album, artist
     * and year are non-empty in parentheses, then the URI when the item has a link. For title "A",
     * album "B", artist "C" and no year the core becomes "A (B, C)"; with no title it falls back
     * to the URI, and a null item gives an empty core.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                description = title;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra field exists, and the nested
                // branches put ", " only between fields that are present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                // The URI is appended only for items with a link; the length check keeps a
                // separating space from being added to an empty string.
                if (item.hasLink())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else
            {
                // A null URI is replaced with "" so the formatted string never contains "null".
                description = item.getUri();
                if (description == null)
                {
                    description = "";
                }
            }
        }

        // Every path ends here, so even an empty description comes back wrapped in the
        // listening_to format.
        return getString(R.string.listening_to, description);
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after checks
     * that each end in a long toast: external storage must be mounted, a playlist and track must
     * exist, and the track must not be a live stream.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.hasTrack(position))
                {
                    item = playlist.getTrack(position);
                }
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        String warning = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // The service is started unless the device reports no phone radio and the
                        // request is for a ringtone; for example PHONE_TYPE_NONE with
                        // TYPE_NOTIFICATION still proceeds, while PHONE_TYPE_NONE with
                        // TYPE_RINGTONE shows the wifi warning.
                        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, the playlist's folder and the sound type travel as extras;
                            // the result comes back later through the RINGTONE_SET or ERROR
                            // broadcasts handled by SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.roqia_almass.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.roqia_almass.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.example.roqia_almass.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String noPlaylist = getString(R.string.error_no_playlist);
                Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String setRingtoneWarning = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, setRingtoneWarning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to playlistManagerReceiver, not as a
     * return value.
     */
    private void loadPlaylist(long timestampCeiling)
    {
        Intent intent = new Intent(
                "com.example.roqia_almass.Audio27421.PlaylistManager.action.LOAD", null
                , this, Audio27421_PlaylistManager.class);
        intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.FILENAME"
                , "Audio27421_playlist.json");
        intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , timestampCeiling);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it can be saved
     * and shown later.
     */
    final void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the list adapter on first use, otherwise points the existing one at the current
     * playlist, then restores the first visible row and its top offset from the values
     * savePlaybackPosition stored.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            ListAdapter adapter = getListAdapter();
            if (adapter == null)
            {
                AudioListAdapter ad = new AudioListAdapter(this, playlist);
                setListAdapter(ad);
            }
            else
            {
                AudioListAdapter ad
                        = (AudioListAdapter)adapter;

                if (ad != null)
                {
                    ad.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults of 0 scroll to the top when no position has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's copy, refreshes the
     * indicator, stores the mode name under PLAYLIST_MODE_KEY and shows the message when it is
     * non-empty.
     */
    private void setShuffleMode(PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
       }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {
                // The service list is reshuffled only when its order differs from the activity's
                // freshly shuffled list; when both already share one order it is left alone, and
                // with no activity playlist it is always reshuffled.
                boolean listLoaded = playlist != null;
                boolean serviceSynch = listLoaded
                            ? serviceList.hasSameOrder(playlist)
                            : false;

                if (!serviceSynch)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // The enum name is stored so getPlaylistMode can rebuild it with valueOf; commit
                // writes synchronously before the method moves on.
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            // Maps each repeat mode to its icon; unknown values fall back to the repeat-off icon.
            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist when each exists, updates the
     * indicator, stores the name under REPEAT_MODE_KEY and shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * One toast is created lazily and reused, so a quick series of messages replaces the shown
     * text instead of queuing a toast per call.
     */
    private void showMessage(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when the service is playing this activity's own playlist;
        // playback of another playlist shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A track counts as cached when the cache service is bound, the URI is non-empty and a file
     * exists at the path the cache service derives from that URI; with the service unbound the
     * answer is always false.
     */
    boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Makes the given position current in this playlist, hands the playlist to the service and
     * asks it to play that index through a started-service intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the list adapter rather than the playlist; nothing is sent when
        // the adapter returns null.
        AudioItem item
                = (AudioItem)getListAdapter().getItem(position);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                // Autoplay is turned off before the explicit play intent, so only the chosen
                // TRACK_INDEX starts playing.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.roqia_almass.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch it again and
                // pull the title from the service.
                trackTitleView = null;
                // When not yet bound, the same intent is used to bind; otherwise the seek bar is
                // refreshed at once from the live service.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state when it plays the same playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Playlist.checkState is called first, before any comparison of the two lists.
                Playlist.checkState();
                // When the service already holds this activity's playlist the index work is
                // skipped; when it holds a different playlist that is not the same list as
                // newPlaylist the method returns without handing anything over.
                if (!serviceList.isSameAs(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new list
                    // by identity and then by URI, and -1 remains when neither matches.
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getTrack(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // hasTrack guards the index, so -1 or an out-of-range result leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.hasTrack(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service had a playlist, so the
                // new list reports playing or paused like the old one.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Looks up the total-time view once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for warning toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds a skeletal playlist from the asset path and the stored shuffle and repeat modes, then
     * asks the playlist manager to expand it from the track resource arrays and save the result to
     * the JSON file; the answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.example.roqia_almass.Audio27421.PlaylistManager.action.EXPAND", null
                , this, Audio27421_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder = builder.setAssetPath("Audio27421/playlist_259365_270287_27421");
        builder = builder.setUpdateMode(UpdateMode.AUTOMATIC);
        PlaylistMode shuffleMode = getPlaylistMode();
        builder = builder.setPlaylistMode(shuffleMode);
        RepeatMode repeatMode = getRepeatMode();
        builder = builder.setRepeatMode(repeatMode);
        builder = builder.setActivityClass(getClass().getName());
        Playlist skeletalPlaylist = builder.build();
        if (skeletalPlaylist != null)
        {
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.PLAYLIST", skeletalPlaylist);
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.FILES_RES_ID", R.array.Audio27421_track_files);
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio27421_track_titles);
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio27421_track_descriptions);
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio27421_track_types);
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.FILENAME", "Audio27421_playlist.json");
            intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner appears now if the refresh item exists, otherwise it is deferred through
            // refreshInProgress until the options menu is built.
            showRefreshProgress();
        }
        else
        {
            // When the builder returns null the list is still refreshed so it reflects whatever
            // playlist is already held.
            String errMsg = getString(R.string.unable_to_expand_playlist);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        // mode is null only when the preferences object itself is null; then the playlist, the
        // service or OFF supplies the mode, in that order.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle setting, with SEQUENTIAL as the default and the
     * same valueOf failure on unknown text.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString(PLAYLIST_MODE_KEY, PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(shuffleModeString);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset so refreshList can restore the scroll
     * position exactly; a list with no children stores an offset of 0.
     */
    private void savePlaybackPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int listTop = topView == null ? 0 : topView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                // Player state and current index are stored only when a playlist exists, while the
                // list position is always written.
                if (playlist != null)
                {
                    ed.putString(STATE_KEY, playlist.getPlayerState().name());
                    int pos = playlist.getCurrentIndex();
                    ed.putInt(TRACK_KEY, pos);
                }
                ed.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as this activity's;
     * prev, next, the play and pause buttons and the seek bar all depend on this check.
     */
    final boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose text comes from the first source that yields
     * something: the service's now-playing text and link, then this playlist's current track, and
     * finally the activity title.
     */
    private Intent buildShareIntent()
    {
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is treated as empty, so sharing never posts "listening to"
            // followed by that placeholder.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasLink())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        }
        else if (playlist != null)
        {
            // An index of -1 means no current track, and the text stays empty for the fallback
            // below.
            int index = playlist.getCurrentIndex();
            if (index != -1)
            {
                shareText = describeTrack(playlist.getCurrentTrack());
            }
        }
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise it only records the request
     * in refreshInProgress so onCreateOptionsMenu can show it once the item is created.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Clears both the spinner and the deferred request, so a refresh asked for before the menu
     * existed is also dropped.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar every call and fills it from the service: enabled only for this
     * playlist, max set to the duration, progress and labels from position and duration, with -1
     * shown as "0:00".
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean thisPlaylistIsActive = audioService != null && isPlayingCurrentPlaylist();
            if (thisPlaylistIsActive)
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    if (trackTitleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        // For example a position of 75000 is set as progress and passed to
                        // TimeFormatter for the current-time label.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // positionUpdater is posted only while playing, one second ahead, so a paused
                    // track leaves the bar still.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call, and the play and pause buttons are synced
                // to the service state.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends the current playlist to the playlist manager to be written to the JSON file; the
     * result is reported by a PLAYLIST_SAVED or ERROR broadcast.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
                "com.example.roqia_almass.Audio27421.PlaylistManager.action.SAVE"
                , null, this, Audio27421_PlaylistManager.class);
        intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.FILENAME"
                , "Audio27421_playlist.json");
        intent.putExtra("com.example.roqia_almass.PlaylistManager.extra.PLAYLIST"
                , playlist);
        startService(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent i)
    {
        super.onActivityResult(requestCode, resultCode, i);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityTracker is notified before the superclass handles back navigation.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes clicks from the control bar; every action except prev and next needs a bound service,
     * and those two fall back to moving this playlist's own cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            switch (viewId)
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service is given this playlist before playing, and TRACK_INDEX falls
                        // back to 0 when no playlist is loaded.
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.example.roqia_almass.extra.TRACK_INDEX"
                                , playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.roqia_almass.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist the step goes through a service intent;
                    // otherwise only the local current index moves and the list is redrawn so its
                    // highlight follows.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, not from the
                // playlist's own mode.
                case R.id.indicator_shuffle_box:
                    PlaylistMode mode = getPlaylistMode();
                    if (mode == PlaylistMode.SEQUENTIAL)
                    {
                        setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                    }
                    else
                    {
                        setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                    }
                    break;

                // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a message at each step.
                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu picks; the item id carries the list row, shifted by listOffset into a
     * playlist index, and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int position = item.getItemId();
        // An item id of -1 carries no row and goes straight to the superclass.
        boolean success = position != -1;

        if (success == false)
        {
            success = super.onContextItemSelected(item);
        }
        else
        {
            position += listOffset;

            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // Shares a text description of the chosen track; an empty description
                        // falls back to the activity title, and a missing track or playlist shows
                        // an error toast instead of starting an activity.
                        String message = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getTrack(position);
                            if (audioItem != null)
                            {
                                message = describeTrack(audioItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String noPlaylist = getString(R.string.error_no_playlist);
                            Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            // Stores the item and opens dialog 3; the actual fetch begins in
                            // onPrepareDialog, which reads trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            // Downloads only downloadable non-stream items; the third argument to
                            // download is true here and false under group 12, matching the
                            // AUTOPLAY extra sent to the cache service when it is not bound.
                            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.getUri(), false, true);
                                }
                                else
                                {
                                    // Without a bound cache service the download goes through a
                                    // started-service intent carrying the URI and the autoplay
                                    // choice.
                                    Intent intent = new Intent("com.example.roqia_almass.AudioCache.action.DOWNLOAD"
                                            , null, this, AudioCacheService.class);
                                    intent.putExtra("com.example.roqia_almass.extra.FROM_URI"
                                            , audioItem.getUri());
                                    intent.putExtra("com.example.roqia_almass.extra.AUTOPLAY"
                                            , true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.getUri(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.example.roqia_almass.AudioCache.action.DOWNLOAD"
                                            , null, this, AudioCacheService.class);
                                    intent.putExtra("com.example.roqia_almass.extra.FROM_URI"
                                            , audioItem.getUri());
                                    intent.putExtra("com.example.roqia_almass.extra.AUTOPLAY"
                                            , false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                case 16:
                    {
                        boolean isCurrentTrack = false;
                        if (audioService != null && playlist != null)
                        {
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service is playing; other rows are ignored.
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack)
                        {
                            // Autoplay is turned off before the pause or stop intent, so the
                            // service does not move on to another track on its own.
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    {
                        boolean isCurrentTrack = false;
                        if (audioService != null && playlist != null)
                        {
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack)
                        {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        // For the playing track the service seeks to 0 and the cached progress is
                        // reset; for any other track only the cached progress is reset, which
                        // needs the cache service; the list is redrawn only when a reset happened.
                        boolean progressReset = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack)
                        {
                            progressReset = true;
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackKey(position), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            progressReset = true;
                            cacheService.setProgress(
                                    playlist.getTrackKey(position), 0);
                        }
                        if (progressReset)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getTrack(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletes the cached file directly when bound, or through a DELETE
                                // intent to the cache service otherwise.
                                cacheService.deleteCache(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.example.roqia_almass.AudioCache.action.DELETE"
                                        , null, this, AudioCacheService.class);
                                intent.putExtra("com.example.roqia_almass.extra.FROM_URI"
                                        , audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly and skip the final
                    // return.
                    return super.onContextItemSelected(item);
            }
        }

        return success;
    }


    @Override
    public void onCreate(Bundle state)
    {
        // Sets up the layout and controls, finds this activity's index, builds list navigation in
        // the action bar, restores dialog and refresh state from the bundle, then either starts a
        // playlist load or builds the playlist from assets.
        super.onCreate(state);
        setContentView(R.layout.audio_list);
        ViewStub mcsStub = (ViewStub)findViewById(R.id.music_controls);
        if (mcsStub != null)
        {
            // Inflates the music controls into the stub; with NO_ID as the inflated id the
            // controls keep the id from their own layout, and a null result hides the stub.
            mcsStub.setLayoutResource(R.layout.music_controls);
            mcsStub.setInflatedId(View.NO_ID);
            View controls = mcsStub.inflate();
            if (controls == null)
            {
                mcsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }
        // An entry matches when the package name, a dot and the entry equal the class name; for
        // example the entry "Audio27421" matches com.selvavel.roqia_almass.Audio27421 when that is
        // the package name.
        if (activityIndex == -1)
        {
            String[] classes = getResources().getStringArray(R.array.activity_classes);
            String myClass = getClass().getName();
            String pkg = getPackageName() + ".";
            for (int i = 0, len = classes.length; i < len; i++)
            {
                String aClass = pkg + classes[i];
                if (myClass.equals(aClass))
                {
                    activityIndex = i;
                    break;
                }
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            NavigationHelper.setupActionBar(actionBar, false);
            // The assertion throws when no entry in activity_classes matched, since the navigation
            // list needs a valid index.
            Assert.assertTrue(activityIndex >= 0);
            Context context = actionBar.getThemedContext();
            int layoutId
                    = R.layout.sherlock_spinner_dropdown_item;
            ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
                    context, R.array.activity_titles, layoutId);
            list.setDropDownViewResource(layoutId);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(list, new ActivityNavigationListener(
                    context, activityIndex, actionBar));
        }
        ListView listView = getListView();
        // Long presses on list rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources()
                    , R.drawable.audio27421_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7F333333);
        }
        // A restored trackInfoItem means a fetch was under way; together with showingTrackInfo it
        // decides the age limit passed to loadPlaylist below.
        boolean startTrackInfoTask = false;
        if (state != null)
        {
            showingTrackInfo = state.getBoolean(SHOWING_DIALOG_KEY);
            trackInfoItem = state.getParcelable(TRACK_INFO_ITEM_KEY);
            if (trackInfoItem != null)
            {
                startTrackInfoTask = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restoring refresh flags lets onCreateOptionsMenu rebuild the refresh item and its
            // spinner as they were.
            refreshInProgress = state.getBoolean(REFRESH_PROGRESS_KEY);
            refreshPending = state.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        // When the manager is not busy, an expandable playlist is loaded from its file and a plain
        // one is built from assets on the spot; when it is busy no new request is sent and the
        // running one reports back by broadcast.
        boolean loading = Audio27421_PlaylistManager.isLoading(this);
        if (loading == false)
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshPending = true;
                // The age limit is 0 while a track info dialog is being restored and
                // MAX_TIMESTAMP_AGE otherwise.
                long maxAge = 0;
                if (showingTrackInfo == false && startTrackInfoTask == false)
                {
                    maxAge = MAX_TIMESTAMP_AGE;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder = builder.setAssetPath("Audio27421/playlist_259365_270287_27421");
                builder = builder.setContext(this);
                builder = builder.setUpdateMode(UpdateMode.AUTOMATIC);
                PlaylistMode shuffleMode = getPlaylistMode();
                builder = builder.setPlaylistMode(shuffleMode);
                RepeatMode repeatMode = getRepeatMode();
                builder = builder.setRepeatMode(repeatMode);
                builder = builder.setActivityClass(getClass().getName());
                playlist = builder.build();
                refreshList(listView);
            }
        }
        else
        {
            // On a first creation during a load the expandable state is read fresh and the refresh
            // item is kept only for an expandable playlist; after recreation the restored values
            // stand.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshPending = playlistExpandable;
            }
            // A running expansion shows, or defers, the refresh spinner.
            if (Audio27421_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        StartupHelper.init(this);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v
            , ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the context menu for the pressed row, using the list row as every item id so
        // onContextItemSelected can find the track; rows without a playlist track get no entries.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info
                = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listPosition = info.position + listOffset;

        if (playlist != null && playlist.hasTrack(listPosition))
        {
            AudioItem trackItem = playlist.getTrack(listPosition);

            if (trackItem != null)
            {
                String caption = trackItem.getTitle();
                menu.setHeaderTitle(caption);
                // Track info is offered only when the track item exists; otherwise the header
                // falls back to a generic title.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Creates dialogs by id: 0 comes from AppDialogs, 2 shows fetched track info in an inflated
     * view, and 3 is a cancelable indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 0:
                dialog = AppDialogs.create(this);
                break;

            case 2:
                {
                    LayoutInflater inf = LayoutInflater.from(this);
                    // The view is kept in trackInfoView because onPrepareDialog fills it each time
                    // and onSaveInstanceState reads its scroll offset.
                    trackInfoView = inf.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new TrackInfoDialogOkListener(this))
                            .setOnCancelListener(new TrackInfoDialogCancelListener(this))
                            .create();
                }
                break;

            case 3:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }






    /**
     * Inflates the list menu and the default menu, wires the share provider to the current share
     * intent, and keeps the refresh item only while refreshPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareProviderEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                String historyFileName = "share_history.xml";
                // The share provider keeps its ranking of chosen targets in this history file.
                shareProvider.setShareHistoryFileName(historyFileName);
                Intent shareIntent = buildShareIntent();
                shareProvider.setShareIntent(shareIntent);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed is carried out now that refreshItem
            // is set.
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch and drops the service reference and background image
        // drawables once the activity is destroyed.
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if (fetchTask != null)
        {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // Converts the list row into a playlist index before playing it; negative results are
        // ignored.
        int trackPosition = position + listOffset;
        if (trackPosition >= 0)
        {
            playTrack(trackPosition);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can return to the
                // same row when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            // These two cases leave handled false, so the item is still offered to
            // NavigationHelper and the superclass after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // Repeat choices take effect only when a playlist is loaded; otherwise they fall
            // through to NavigationHelper and the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go to NavigationHelper first and to the superclass only if it
        // declines them.
        if (handled == false
                && NavigationHelper.handleOptionsItem(this, item) == false)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.pauseSession();
        ActivityTracker.onPause(this);


        super.onPause();

        // Saving on every pause keeps the stored list position current for refreshList.
        savePlaybackPosition();


        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields, hiding the heading, divider and text of
        // every empty field; dialog 3 starts the background fetch whose callback fills those
        // fields.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows a "no title" placeholder instead of hiding the
                    // row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                boolean hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (hasValue)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (hasValue)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (hasValue)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (hasValue)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (hasValue)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a runnable posted to the
                            // scroll view so it runs after the new text has been laid out.
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item type: live streams use StreamInfoTask on the URI, assets
            // use AssetInfoTask on a descriptor opened inside the playlist folder, and other
            // tracks use FileInfoTask on the URI.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                AudioType type = audioItem.getType();
                if (type.isLiveStream())
                {
                    StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    fetchTask = task;
                    task.execute(audioItem.getUri());
                }
                else
                {
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        fetchTask = assetTask;
                        try
                        {
                            String filename = audioItem.getUri();
                            String directory = playlist.getFolder();
                            // A non-empty folder is joined in front, so folder "f" and URI "a.mp3"
                            // open "f/a.mp3"; a null or empty folder opens the URI as it is.
                            if (directory != null && "".equals(directory) == false)
                            {
                                filename = directory + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        }
                        catch (IOException exception)
                        {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // error is reported through a posted runnable, so it runs after dialog
                            // preparation has finished.
                            exception.printStackTrace();
                            fetchTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                Runnable r = new TrackInfoErrorRunnable(this, audioItem);
                                handler.post(r);
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        fetchTask = fileTask;
                        fileTask.execute(audioItem.getUri());
                    }
                }
            }
            else
            {
                // With no item to fetch, NoTrackInfoRunnable is posted to run after this method
                // returns.
                if (handler != null)
                {
                    Runnable runnable = new NoTrackInfoRunnable(this);
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleCategory = shuffleItem.getSubMenu();
            if (shuffleCategory != null)
            {
                PlaylistMode mode = getPlaylistMode();
                int switchModeId = mode == PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                shuffleItem = shuffleCategory.findItem(switchModeId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatCategory = repeatItem.getSubMenu();
            if (repeatCategory != null)
            {
                RepeatMode mode = getRepeatMode();
                int switchModeId;
                switch (mode)
                {
                    case OFF:
                        switchModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        switchModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        switchModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        switchModeId = R.id.repeat_mode_off;
                }
                repeatItem = repeatCategory.findItem(switchModeId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, an expanded but unsaved playlist is expanded again and a
        // saved one is reloaded with the MAX_TIMESTAMP_AGE limit; other statuses trigger nothing.
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio27421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_TIMESTAMP_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list state is kept here; it is applied in onResume, after the list adapter
        // exists.
        listState = savedInstanceState.getParcelable(LIST_SAVE_KEY);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marked true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The list state is captured here and also kept in listState.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable(LIST_SAVE_KEY, listState);
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
        }
        savedInstanceState.putBoolean(SHOWING_DIALOG_KEY, showingTrackInfo);
        // The description scroll offset is read only while the info dialog view exists, so without
        // it the last known trackInfoScrollY stays in the field and is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_PROGRESS_KEY, refreshInProgress);
        savedInstanceState.putBoolean(REFRESH_ACTION_KEY, refreshPending);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        // Reselects this activity in the navigation list, reads the preferred audio type, binds
        // the player service if needed, registers the receivers and refreshes the seek bar.
        super.onStart();
        ActivityTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setSelectedNavigationItem(activityIndex);
        }

        playbackType = PodcastPreferences.getAudioType(this);

        // The bind is skipped when already bound or while a bind from playTrack or an earlier
        // onStart is still pending.
        if (serviceBound == false && serviceStarted == false)
        {
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.example.roqia_almass.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.roqia_almass.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Receives player updates: state changes, now-playing text, position, track changes
            // and errors.
            IntentFilter filter = new IntentFilter("com.example.roqia_almass.broadcast.STATE_CHANGED");
            filter.addAction("com.example.roqia_almass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.roqia_almass.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.roqia_almass.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.roqia_almass.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Receives the outcome of requests sent to SetRingtoneService by setAsSound.
            IntentFilter filter = new IntentFilter("com.example.roqia_almass.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.roqia_almass.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Receives the replies to the load, expand and save requests sent to the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs after the receivers are registered; before the service connects it only disables
        // the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving it.
        if (playlistExpandable)
        {
            if (!Audio27421_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart, and the refresh
        // spinner and any deferred spinner request are cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
