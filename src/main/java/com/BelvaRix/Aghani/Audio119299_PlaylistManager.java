/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static playlist that callers read with getPlaylist, and each outcome is
 * reported as a broadcast. LOAD reads a named file through PlaylistStore and accepts it only when
 * its timestamp is young enough. EXPAND rebuilds the current playlist from four string-array
 * resources with PlaylistBuilder and can save it straight after; SAVE writes the current playlist.
 * Each step records a PlaylistStatus in a field and in private preferences, so the static status
 * helpers work without the service. CANCEL is acted on in onStartCommand.
 */
package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119299_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is also checked earlier, in
	 * onStartCommand, on the main thread.
	 */
	private static final String ACTION_LOAD = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.CANCEL";
	
	/**
	 * Every result broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must add that
	 * category or it will not match.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys leave out the Audio119299 segment that the action and broadcast names carry, so
	 * the other managers use the same keys.
	 */
	private static final String EXTRA_FILENAME = "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file holding the last status under STATUS_PREFERENCE, so the status
	 * outlives this service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.BelvaRix.Aghani.Audio119299.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * Static, so it outlives each service instance within the process. A successful LOAD or EXPAND
	 * replaces it, and so does setPlaylist. It starts null, so an EXPAND or SAVE before any LOAD
	 * or setPlaylist ends in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Starts as UNKNOWN in each new instance, whatever the preference holds. It is volatile
	 * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
	 * it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	/**
	 * The store and builder of the running job are kept in fields so that CANCEL and onDestroy, on
	 * the main thread, can reach them mid-job.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio119299_PlaylistManager() {
		super("Audio119299_PlaylistManager");
	}
	
	/**
	 * Returns the stored playlist only when the store has finished and the file is young enough. A
	 * stale, missing or unreadable file returns null with the status saying why. If the store
	 * still reports loading or saving after load, no status is set here and null comes back.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				
				// The clock is read before the file is read, so the read's own duration is not
				// counted in the file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isLoading() && !playlistStore.isSaving()) {
					// Example: with maxAge 86400000 (one day), a file stamped 90000000 ms ago
					// gives STALE. A timestamp in the future makes elapsedTime negative, which is
					// also STALE unless maxAge is 0 or below.
					long elapsedTime = currentTime - playlistStore.timestamp;
					
					// if maxAge is zero or negative then don't care if playlist file's too old
					// otherwise check elapsed time doesn't exceed maximum age
					if (maxAge <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAge)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets NOT_FOUND and other read errors ERROR_LOADING. In both cases
				// null is returned, and onHandleIntent broadcasts PLAYLIST_NOT_LOADED carrying
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException sets ERROR_SAVING and broadcasts ERROR instead. Called
	 * for SAVE and after EXPAND when saving is requested.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new store replaces the one from any earlier load, so a CANCEL or onDestroy during the
		// write acts on this save's store.
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error status and broadcast below for the exception path
				// only.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the preference in step. commit writes synchronously, which is acceptable
	 * because every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name, which tells receivers which step failed, so every
	 * caller sets the status first. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast error information
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Reads the persisted status and gives UNKNOWN when none was ever written. It needs no running
	 * service, so a status written by an earlier instance is returned until the next setStatus
	 * replaces it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True while a write or an expansion (which may end in a write) is under way, by the persisted
	 * status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setPlaylist(Playlist playlist) {
		// force the completed Playlist to be the current playlist
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish; otherwise a pending load or save is cancelled,
		// and a running expansion is always cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoadPending() || playlistStore.isSavePending())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each intent runs to its end on the worker thread before the next one starts; a null
		// intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true to other
				// components for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, maxAge defaults to 24*60*60*1000 = 86400000 ms, one day; a
				// value of 0 or below accepts a file of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation outranks the load's own result. The CANCEL flag, a store still
					// loading, or a builder left cancelled by an earlier EXPAND all give
					// CANCELLED_LOADING and an ERROR broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isLoading()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// broadcast information about failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						// force the loaded Playlist to be the current playlist
						if (playlist != null) {
							// broadcast information about success
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getPlaylist sees the new list. The status stays
							// FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion starts from the current playlist, so a LOAD or setPlaylist must
				// come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured before building, so the cancel and error broadcasts below
					// can name the playlist even when building yields null.
					playlistId = playlist.getId();
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the extra set to true and a filename other than
					// "". A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						playlist = null;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder goes into the expander field so CANCEL can stop it while
							// it builds. It copies the path, owner, title and items of the current
							// playlist and is given the four resource arrays before build.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlist = expander.setPath(playlist.getPath())
										.setOwner(playlist.getOwner())
										.setTitle(playlist.getTitle())
										.setItems(playlist.getItems())
										.withResources(tracks, titles, descriptions, trackTypes)
										.build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					
					// As with LOAD, a cancel seen after building discards a built playlist and
					// reports CANCELLED_EXPANDING.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// EXPANDED is stored before the broadcast. With saveAfterExpanding,
						// savePlaylist then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// force the expanded Playlist to be the current playlist
						if (playlist != null) {
							// broadcast information about success
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist LOAD, EXPAND or setPlaylist left current; if there is
				// none, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here: cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a
		// job that is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below, which queues it for
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
