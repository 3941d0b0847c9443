package com.selvavel.roqia_almass;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Create, Save, or Load Playlists.
 * 
 */
public class Audio27421_PlaylistManager extends IntentService {

	/* constants:
	 * 
	 */
    private static final String BASE_ACTION = "com.example.roqia_almass.Audio27421.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.roqia_almass.Audio27421.PlaylistManager.broadcast.";
    private static final String BASE_EXTRA = "com.example.roqia_almass.PlaylistManager.extra.";
	
	private static final String SHARED_PREFS_NAME = "com.selvavel.roqia_almass.Audio27421.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String LOG_TAG = "PlaylistManager";
	/**
	 * 86,400,000 ms, which fits in an int.
	 */
	private static final int MILLISEC_PER_DAY = 1000 * 60 * 60 * 24;
	
	// action types:
	// Load a saved Playlist:
    public static final String ACTION_LOAD
        = BASE_ACTION + "LOAD";
    // Expand a skeletal Playlist, saving if required:
    public static final String ACTION_EXPAND
        = BASE_ACTION + "EXPAND";
    public static final String ACTION_SAVE
        = BASE_ACTION + "SAVE";
    // Cancel any previous requests, as soon as possible:
    public static final String ACTION_CANCEL
        = BASE_ACTION + "CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
    	= BROADCAST + "ERROR";
	
	// extra data:
	// ACTION_LOAD and ACTION_SAVE use:
    public static final String EXTRA_FILENAME
        = BASE_EXTRA + "FILENAME";
    // max age of Playlist before it is deemed stale, and rejected
    public static final String EXTRA_MAX_AGE_MILLISECS
        = BASE_EXTRA + "MAX_AGE_MILLISECS";

    // ACTION_EXPAND uses:
    public static final String EXTRA_PLAYLIST
        = BASE_EXTRA + "PLAYLIST";
    public static final String EXTRA_FILES_RES_ID
        = BASE_EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
        = BASE_EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = BASE_EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = BASE_EXTRA + "TRACK_TYPES_RES_ID";
    // Save after Expanding operation, if true:
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = BASE_EXTRA + "SAVE_AFTER_EXPANDING";
    
    // general
	public static final String EXTRA_STATUS
    	= BASE_EXTRA + "STATUS";
    public static final String EXTRA_PLAYLIST_ID
        = BASE_EXTRA + "PLAYLIST_ID";

	/* variables */
    // volatile variables used in the normal and destroyed states of this object
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    // HELPER METHODS

    /**
     * use the status saved in the {@code SharedPreferences} storage
     * use the constant {@link #SHARED_PREFS_NAME} to access the shared preferences
     * @param contextWrapper the object asking for the status
     * @return current status, if can not be retrieved, status is UNKNOWN
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs
    		= contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);

    	if (prefs != null) {
        	if (prefs.contains(STATUS)) {
        		String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        		// constant. The stored string is only written from stat.name() in setStatus.
        		status = PlaylistStatus.valueOf(s);
        	}
    	}
    	
    	return status;
    }
    
    /**
     * @param contextWrapper the object asking for the status
     * @return true if expanding, else false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param contextWrapper the object asking for the status
     * @return true if loading is still occurring, else false
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	// EXPANDING counts as loading and also as saving, because an expand reads resources and
    	// may save afterwards.
    	PlaylistStatus state = getStatus(contextWrapper);
    	return ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @param contextWrapper the object asking for the status
     * @return true if saving is still occurring
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus state = getStatus(contextWrapper);
    	return ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING));
    }
    
    /**
     * loads persisted {@code Playlist} object, first checking its freshness
     * @param filename
     * @param acceptable_age_millisecs
     * @return the {@code Playlist} previously saved, if made within the required time,
     * 		or null if {@code Playlist} was not found, or if it was too old to be acceptable
     */
    private Playlist loadPlaylist(String filename, long acceptable_age_millisecs) {
		Playlist playlist = null;
		
    	serializer = new PlaylistSerializer();
    	if (serializer != null) {
			try {
	        	// Taking now before the read keeps the time spent reading out of the age.
	        	long now = System.currentTimeMillis();
	    		serializer.read(this, filename);
	    		
	    		// On cancellation or a serializer error, no status is set here and null is
	    		// returned. The caller then decides between cancelled and not loaded.
	    		if (!serializer.isCancelled()
        				&& (serializer.state != SerializerState.ERROR)) {
	        		long created = serializer.timestamp;
		        	long age = now - created;
	        		// A limit of zero or less accepts any age. A negative age, meaning a timestamp
	        		// later than now, is always rejected as stale. Example: saved at 1,000 ms and
	        		// read at 5,000 ms gives an age of 4,000, which is fresh under the one-day
	        		// default of 86,400,000.
	        		if ((acceptable_age_millisecs <= 0) ||
	        				((age >= 0) && (age <= acceptable_age_millisecs))) {
	            		playlist = new Playlist(serializer, this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        	else {
		        		setStatus(PlaylistStatus.STALE);
		        	}
	    		}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				Log.w(LOG_TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
    
    /**
     * saves persisted {@link Playlist} object
     * broadcasts a {@link #BROADCAST_PLAYLIST_SAVED}
     */
    private void savePlaylist(Playlist playlist, String filename_short) {
		if ((playlist != null)
    			&& (filename_short != null) && (!"".equals(filename_short))) {
			setStatus(PlaylistStatus.SAVING);
			
	    	serializer = new PlaylistSerializer(playlist);
			
	    	try {
	    		if (serializer != null) {
	    			DataOutputStream dos = null;
	    			serializer.state = SerializerState.RUNNING;
	    			try {
	    				FileOutputStream fos = openFileOutput(filename_short, MODE_PRIVATE);
    					dos = new DataOutputStream(new BufferedOutputStream(fos));
	    					
		    			serializer.write(dos);
		    			serializer.state = SerializerState.DONE;
	    			}
	    			catch (IOException e) {
	    				serializer.state = SerializerState.ERROR;
	    				// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error,
	    				// and SAVED is never set.
	    				throw e;
	    			}
	    			finally {
			    		// dos stays null when openFileOutput throws, so there is nothing to close.
			    		// The flush pushes the buffered bytes into the file.
			    		if (dos != null) {
			    			dos.flush();
			    			dos.close();
			    		}
	    			}
		    		// Reached only after write returned without an exception.
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(filename_short);
	    		}
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename_short, null);
	    	}
    	}
    	else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename_short, null);
    	}
    }

    /**
     * saves new status in the {@link SharedPreferences} storage
     * use {@link #SHARED_PREFS_NAME} as the shared preferences store name
     * @param stat the new status to be set
     */
    private void setStatus(PlaylistStatus stat) {
    	// The field serves onDestroy and the broadcasts in this instance. The preference copy
    	// serves getStatus callers.
    	status = stat;
    	SharedPreferences prefs
    		= getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS, stat.name());
    			// commit writes synchronously, so a getStatus call made after setStatus returns
    			// sees the new value.
    			editor.commit();
    		}
    	}
    }

    /**
     * broadcasts a {@code BROADCAST_PLAYLIST_SAVED} intent
     * @param filename_short
     */
	private void broadcastSaved(String filename_short) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename_short);
        sendBroadcast(broadcastIntent);
	}
	
    /**
     * broadcasts a {@code BROADCAST_ERROR} intent
     * @param filename_short optional, or null if not known, or to be ignored
     * @param playlist_id optional, or null if not known, or to be ignored
     */
	private void broadcastError(String filename_short,
			String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the status to tell which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename_short != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename_short);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcastIntent);
	}
	
	// OVERRIDES

	public Audio27421_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio27421_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
    }
	
	/**
	 * IntentService runs this on the main thread, while onHandleIntent takes queued intents one at
	 * a time on a worker thread. A CANCEL is therefore seen here at once, instead of waiting
	 * behind the job it should stop. This is why the shared fields are volatile.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
		    final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (serializer != null) {
            		serializer.state = SerializerState.CANCELLED;
            	}
            	if (builder != null) {
            		builder.cancel();
            	}
            	// Stopping leads to onDestroy, which also interrupts the serializer and the
            	// builder.
            	stopSelf();
        	}
        }
    // The super call still queues every intent for onHandleIntent, CANCEL included, and there
    // CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * A save in progress is left to finish, so its file is not cut off part way. A load and any
	 * build are interrupted.
	 */
	@Override
    public void onDestroy() {
    	// cleanup
    	
    	// stop actions in progress, if doing:
    	// if in the midst of saving, do not stop loading
    	if (status != PlaylistStatus.SAVING) {
    		// interrupt loading
    		if (serializer != null) {
    			// Only a serializer still pending or running is marked cancelled, so DONE and
    			// ERROR keep their outcome.
    			if ((serializer.state == SerializerState.PENDING)
    					|| (serializer.state == SerializerState.RUNNING)) {
        	    	serializer.state = SerializerState.CANCELLED;
    			}
    		}
    	}
    		
    	// interrupt building
    	if (builder != null) {
    		if (builder.isPending() || builder.isRunning()) {
        		builder.cancel();
    		}
    	}
    	
    	super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Load a saved Playlist:
            	setStatus(PlaylistStatus.LOADING);
                final String filename_short = intent.getStringExtra(EXTRA_FILENAME);
                final long acceptable_age_millisecs
                	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);

            	Playlist playlist = null;

                // An empty or missing filename is reported as ERROR_LOADING without reading
                // anything.
                if ((filename_short != null) && (!"".equals(filename_short))) {
                	
            		playlist
            			= loadPlaylist(filename_short, acceptable_age_millisecs);
            		
                	// Checked after loading, so a cancel overrides the FRESH or STALE set by
                	// loadPlaylist, and a loaded playlist is not broadcast.
                	if (cancelled
                			|| ((serializer != null)
                					&& serializer.isCancelled())
                			|| ((builder != null)
                					&& builder.isCancelled())) {
                		// was cancelled
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename_short, null);
                	}
                	else {
                		if (playlist != null) {
		    				broadcastLoaded(playlist, filename_short);
		    			}
		    			else {
		    				// playlist not loaded
		    				broadcastNotLoaded(filename_short);
		    			}
                	}
            	}
                else {
                	// not passed a valid filename
                	setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename_short, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Parse the intent, and expand the skeletal Playlist:
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist
                	= intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (playlist != null) {
                	final String playlist_id = playlist.getId();
                	
		            // Each id must name a string-array resource. With the default of 0,
		            // getStringArray throws Resources.NotFoundException.
		            final int files_res_id
		            	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titles_res_id
	                	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptions_res_id
	            	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int track_types_res_id 
	                	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		            // Only an empty filename turns saving off. A null one passes, and savePlaylist
		            // answers it with ERROR_SAVING.
		            final String filename_short
		            	= intent.getStringExtra(EXTRA_FILENAME);

		            // save after expanding, if requested
	            	boolean save_after_expanding 
	            		= (!"".equals(filename_short))
	                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expanded_playlist = null;

	    			// Checked before building, so a cancel received earlier skips the resource
	    			// reads.
	    			if (cancelled) {
		        		// was cancelled
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.getId());
	    			}
	    			else if (playlist != null) {
	    	            final Resources res = getResources();
	    	            if (res != null) {
	    	            	builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
	    	            	if (builder != null) {
	    	        			String[] files
	    	        				= res.getStringArray(files_res_id);
	    	    	            String[] titles
	    	    	            	= res.getStringArray(titles_res_id);
	    	    	            String[] descriptions
	    	    	            	= res.getStringArray(descriptions_res_id);
	    	    	            String[] track_types
	    	    		          	= res.getStringArray(track_types_res_id);
	    	    	            
	    	    	            expanded_playlist 
	    	                        = builder
	    	                        .title(playlist.getTitle())
	    	                		.with(playlist.getFragmentClassName())
	    	                		.with(playlist.getDescription())
	    	                        .with(playlist.getCurrentIndex())
	    	                        .withTracks(files, titles, descriptions, track_types)
	    	                        .build();
	    	            	}
	    	            }
	    			}
	    			
	            	// A builder cancelled during the build takes precedence over any playlist it
	            	// returned.
	            	if ((builder != null) && builder.isCancelled()) {
	            		// has been cancelled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist_id);
	            	}
	    			else if (expanded_playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// The expanded playlist is broadcast before saving, so listeners get it
	    				// without waiting for the file. The status then moves on to SAVING, and
	    				// after that to SAVED or ERROR_SAVING.
	    				broadcastExpanded(expanded_playlist);
	    				
	    				if (save_after_expanding) {
    						savePlaylist(expanded_playlist, filename_short);
	    				}
	    			}
	    			else if (!cancelled) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlist_id);
	    			}
                }
            	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Set here as well, because savePlaylist sets SAVING only after its checks pass.
            	setStatus(PlaylistStatus.SAVING);
                final Playlist playlist
            		= intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename_short
                	= intent.getStringExtra(EXTRA_FILENAME);
            	
    			savePlaylist(playlist, filename_short);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        } // if (intent != null)
	}
	
	/**
	 * broadcasts a {@code BROADCAST_PLAYLIST_LOADED} intent
	 * @param playlist
	 * @param filename_short
	 */
	private void broadcastLoaded(Playlist playlist,
			String filename_short) {
        if (playlist != null) {
	        Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename_short);
	        sendBroadcast(broadcastIntent);
        }
	}
	
	/**
	 * broadcasts a {@code BROADCAST_PLAYLIST_NOT_LOADED} intent
	 * @param filename_short
	 */
	private void broadcastNotLoaded(String filename_short) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING after a serializer error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename_short);
        sendBroadcast(broadcastIntent);
	}
	
    /**
     * broadcasts a {@code BROADCAST_PLAYLIST_EXPANDED} intent
     * @param expanded_playlist
     */
	private void broadcastExpanded(Playlist expanded_playlist) {
        if (expanded_playlist != null) {
	        final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, expanded_playlist);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.getId());
	        sendBroadcast(broadcastIntent);
        }
	}
	
}
// END CLASS Audio27421_PlaylistManager
