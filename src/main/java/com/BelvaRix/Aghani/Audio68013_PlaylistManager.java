/*
 * Serves playlist requests delivered as intents to an IntentService. Queued LOAD, EXPAND and SAVE
 * intents are handled one by one on a worker thread in onHandleIntent. A CANCEL is caught early in
 * onStartCommand on the main thread, where it flags the store and builder in use. Outcomes are
 * shared through the static currentPlaylist and announced with the BROADCAST_ actions. setStatus
 * records every status in a field and in shared preferences, which the static query helpers read.
 * EXPAND takes its input from currentPlaylist, so a load or setCurrentPlaylist has to precede it,
 * and it may finish with a save.
 */
package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68013_PlaylistManager extends IntentService {
	
	// Broadcast constants
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Generic error broadcast
	public static final String BROADCAST_ERROR = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.ERROR";

	// Supported actions and their parameters
	public static final String ACTION_CANCEL = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_EXPAND = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager.action.SAVE";

	/**
	 * Each RESIDS extra is the int id of a string array resource, and all four arrays are handed
	 * to addTracks at once. A missing extra gives 0, which is no resource id, so getStringArray
	 * throws Resources.NotFoundException.
	 */
	public static final String EXTRA_RESIDS = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_RESIDS_TITLES = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID";
			
	public static final String EXTRA_RESIDS_DESCRIPTIONS = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_RESIDS_TRACK_TYPES = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
	
	// Indicates if the playlist should be saved after being expanded.
	public static final String EXTRA_SAVE_AFTER = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Indicates the maximum allowed age of a loaded playlist.
	public static final String EXTRA_MAX_AGE = 
			"com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Shared preferences storage (used to store/retrieve status of playlist manager).
	public static final String PREFERENCES_FILE = 
			"com.BelvaRix.Aghani.Audio68013.PlaylistManager";

	// Current playlist.
	private static Playlist  			currentPlaylist 	= null;
	
	// Objects used to store and expand the playlist.
	private volatile PlaylistStore		storage;
	/**
	 * Both task objects are written by the worker thread and read on the main thread by
	 * onStartCommand and onDestroy; volatile lets those reads see the latest object.
	 */
	private volatile PlaylistBuilder	expander;

	/**
	 * Only a CANCEL sets this, and nothing resets it, so it remains true until this service
	 * instance is gone.
	 */
	private volatile boolean			cancelled	= false;
	/**
	 * Holds the most recent setStatus value; the NOT_LOADED and error broadcasts send its name, so
	 * the status has to be set before sending.
	 */
	private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;

	
	public Audio68013_PlaylistManager() {
		super("Audio68013_PlaylistManager");
	}

	/**
	 * Being static, the playlist is visible to the whole process and survives each service
	 * instance; it is null until a load, expand or setCurrentPlaylist stores one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//
	// Loads playlist stored in the file identified by fileName
	// If the time the file was stored is not within maxMillisecs
	// the file content is ignored (i.e. nothing is loaded in).
	//
	// Returns null if it could not load the playlist for any
	// reason, otherwise it returns an instance of the Playlist
	// class containing the loaded playlist.
	//
	private Playlist loadPlaylist(String fileName, long maxMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL in onStartCommand can mark this store
		// cancelled during open.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// Read before open, so the age counts from the start of the load, not from the end
				// of reading.
				long now = System.currentTimeMillis();
				storage.open(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// maxMillisecs of zero or less accepts any age. A future timestamp (negative
					// age) is stale. Example: a maximum of 86400000 with a file 90000000 ms old
					// gives STALE and null. A cancelled store leaves the status at LOADING; a
					// failed one gives ERROR_LOADING.
					if ((maxMillisecs <= 0) || (age >= 0 && age <= maxMillisecs)) {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the committed status, so callers need no running service; it returns UNKNOWN when no
	 * status was ever stored. valueOf throws IllegalArgumentException if the stored text matches
	 * no PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = wrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    	if (pref != null) {
	    	if (pref.contains("STATUS")) {
	    		status = PlaylistStatus.valueOf(
	    				pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The only early return follows a finished write, with SAVED and PLAYLIST_SAVED. A null
	 * playlist, a null or empty name, or an IOException from write falls through to ERROR_SAVING
	 * and an error broadcast. SAVING is set again here because a call from EXPAND has not set it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if(storage == null) return;
			try {
				storage.write(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(
						Audio68013_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    	if (pref != null) {
        	SharedPreferences.Editor e = pref.edit();
        	if (e != null) {
        		e.putString("STATUS", status.name());
        		e.commit();
        	}
    	}
    }
    
    /**
     * Reads the status field, so the caller sets the failing status before calling; file name and
     * playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistID)
    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
    }
    
	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio68013_PlaylistManager.getStoredStatus(wrapper).equals(PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {
		PlaylistStatus status = Audio68013_PlaylistManager.getStoredStatus(wrapper);
		return (status.equals(PlaylistStatus.LOADING) ||
				status.equals(PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding (ContextWrapper wrapper) {
		PlaylistStatus status = Audio68013_PlaylistManager.getStoredStatus(wrapper);
		return (status.equals(PlaylistStatus.SAVING) ||
				status.equals(PlaylistStatus.EXPANDING));
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * While status is SAVING, the store is not cancelled, so an ongoing write finishes; in other
	 * states a pending or running store is cancelled, and any pending or running builder is always
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any ongoing loading/expanding.
		if (status != PlaylistStatus.SAVING) {
			if(storage != null) {
				if(storage.isPending() || storage.isRunning()) {
					storage.state = TaskState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Executes on the IntentService worker thread, one queued intent at a time, so later requests
	 * act on the currentPlaylist earlier ones left behind. Every action but CANCEL commits a
	 * working status, then finishes with one broadcast. The exception is EXPAND with saving after,
	 * which adds the save's broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; passing 0 or less disables the age check inside
				// loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,maxAge);
					// A cancel signal takes priority over the load result, so a playlist already
					// read is discarded instead of published.
					if (cancelled || 
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio68013_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This status comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
						// FRESH when readPlaylist gave back null.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The input is currentPlaylist, so a load or setCurrentPlaylist must run first; if
				// it is null, ERROR_EXPANDING goes out with no file name or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = Audio68013_PlaylistManager.currentPlaylist;
				if (inputPlaylist != null) {
					String inputPlaylistID = inputPlaylist.getId();
					int filesResID = intent.getIntExtra(EXTRA_RESIDS,0);
					int titlesResID = intent.getIntExtra(EXTRA_RESIDS_TITLES,0);
					int descriptionsResID = intent.getIntExtra(EXTRA_RESIDS_DESCRIPTIONS,0);
					int trackTypesResID = intent.getIntExtra(EXTRA_RESIDS_TRACK_TYPES,0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// null is not equal to the empty string, so saveAfter may be true with no file
					// name, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER,false);
					Playlist outputPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
					} else {
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getName());
								if (expander != null) {
									String[] filenames  = res.getStringArray(filesResID);
									String[] titles 	= res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									// Copies the input's id, name, tracks, repeat mode, shuffle
									// and current track into the builder, then appends tracks from
									// the four arrays. The builder stays in the expander field so
									// a CANCEL can stop it during build.
									outputPlaylist = expander
											.setTracks(inputPlaylist.getTracks())
											.setRepeatMode(inputPlaylist.getRepeatMode())
											.setShuffle(inputPlaylist.getShuffle())
											.setCurrentTrack(inputPlaylist.getCurrentTrack())
											.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The early cancelled check is the only place that sets CANCELLED_EXPANDING
					// before here, and only when cancelled is true, so this branch skips a second
					// cancel report.
					if (cancelled && status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (outputPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio68013_PlaylistManager.currentPlaylist = outputPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// The save follows the EXPANDED broadcast, so receivers hear EXPANDED
						// before PLAYLIST_SAVED or an error.
						if (saveAfter) {
							savePlaylist(outputPlaylist,fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the currentPlaylist present when this intent is reached, after all
				// requests queued before it.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio68013_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Executes on the main thread before super queues the intent, so a CANCEL acts immediately
	 * rather than after the worker's current job. The intent is still queued by super and ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The stop leads to onDestroy, which cancels the builder and any store not in the
				// middle of saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
