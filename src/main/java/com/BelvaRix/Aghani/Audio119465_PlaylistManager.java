/*
 * Runs a worker queue that loads a playlist cached in a file, expands the current playlist with
 * tracks read from string-array resources, and saves it back, announcing every outcome by
 * broadcast. Each request intent passes first through onStartCommand on the main thread, where
 * CANCEL takes effect at once. The base class then feeds the intents one by one to onHandleIntent
 * on a worker thread. All jobs share one static current playlist, so EXPAND and SAVE operate on
 * whatever the last LOAD or EXPAND stored. Progress is persisted to shared preferences, and other
 * components read it through the static status helpers.
 */
package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119465_PlaylistManager extends IntentService {
	/**
	 * Used to build every action and broadcast name and the preferences file name, making them
	 * specific to this manager; extra keys come from EXTRA_PREFIX, which has no class-specific
	 * part.
	 */
	private static final String PM_NAME = "com.BelvaRix.Aghani.Audio119465.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.BelvaRix.Aghani.PlaylistManager.extra";
	private static final String LOAD_ACTION = PM_NAME + ".action.LOAD";
	private static final String EXPAND_ACTION = PM_NAME + ".action.EXPAND";
	private static final String SAVE_ACTION = PM_NAME + ".action.SAVE";
	private static final String CANCEL_ACTION = PM_NAME + ".action.CANCEL";
	private static final String SAVED_BROADCAST = PM_NAME + ".broadcast.PLAYLIST_SAVED";	
	private static final String EXPANDED_BROADCAST = PM_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String LOADED_BROADCAST = PM_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED_BROADCAST = PM_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = PM_NAME + ".broadcast.ERROR";
	private static final String PREF_FILE = PM_NAME;
	private static final String STATUS_PREF = "STATUS";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String FILES_RESID_EXTRA = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + ".STATUS";
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, so it is
	 * volatile; nothing sets it back to false, so after one CANCEL it stays true for this
	 * instance.
	 */
	private volatile  boolean cancelled = false;
	/**
	 * Static, so it survives between jobs: LOAD and EXPAND store into it, EXPAND and SAVE read
	 * from it, and other classes use the static getter and setter.
	 */
	private static	Playlist currentPlaylist = null;
	/**
	 * Last status kept in memory; error and NOT_LOADED broadcasts send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder expander;
	/**
	 * These are fields so that onStartCommand and onDestroy can reach and cancel the job that the
	 * worker thread is running.
	 */
	private volatile PlaylistStore cache;
  
	public Audio119465_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio119465_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns the stored playlist only when the read succeeds and it is fresh; on any other
	 * outcome it returns null, with the reason recorded in status. The clock is read before
	 * loading, so the load time does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist resultPlaylist = null;
		cache = new PlaylistStore();
		
		if (cache == null) return null;
		
		try {
			long now = System.currentTimeMillis();
			
			cache.loadFromFile(this, filename);

			// ERROR_LOADING is recorded only for a failure that was not cancelled; a cancelled
			// read keeps LOADING until the caller sets CANCELLED_LOADING.
			if (cache.hasFailed() && !cache.isCancelled()) updateStatus(PlaylistStatus.ERROR_LOADING);
			if (cache.isCancelled() || cache.hasFailed()) return null;
		
			// Cache retrieved okay, so can now compare its age to time now.
			long elapsedMillis = now - cache.timestamp;
			
			// maxAge at or below zero skips the age test, and a stored timestamp ahead of the
			// clock gives a negative elapsed time that counts as stale. For example, with maxAge
			// 3600000 and a store 5000000 ms old, elapsed exceeds maxAge and the result is STALE
			// with a null playlist.
			if (maxAge > 0 && (elapsedMillis < 0 || elapsedMillis > maxAge)) {
				// STALE
				this.updateStatus(PlaylistStatus.STALE);
			} else {
				// Cache is still fresh so use it.
				resultPlaylist = cache.getPlaylist(this);
				this.updateStatus(PlaylistStatus.FRESH);
			}
			
		} catch (FileNotFoundException e) {
			// Cache not found or missing playlist.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Another exception
			e.printStackTrace();
			// Any other IO failure is printed and recorded as ERROR_LOADING; nothing is rethrown,
			// so the caller just gets null.
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return resultPlaylist;
	}
	
	/**
	 * Reads the status from preferences, so any context can call it and it returns whatever
	 * updateStatus last stored, even from an earlier instance, or UNKNOWN if nothing was stored.
	 * valueOf succeeds because the stored string always comes from ps.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF)) {
			ps = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a fresh store kept in cache and written, and SAVED is
	 * broadcast with the filename; an IOException leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Recording SAVING first keeps onDestroy from cancelling this store while it is writing.
		updateStatus(PlaylistStatus.SAVING);
		cache = new PlaylistStore(p);		
		if (cache == null) return;
		try {
			cache.saveToFile(this, filename);
			updateStatus(PlaylistStatus.SAVED);
		    Intent playlistSavedIntent = new Intent();
		    playlistSavedIntent.setAction(SAVED_BROADCAST);
		    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
		    sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	/**
	 * Stores the status in memory and in preferences; commit writes synchronously, so a readStatus
	 * made after this call returns the new value.
	 */
	private void updateStatus(PlaylistStatus ps) {
		this.status = ps;
		// Persist
		SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, ps.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reports the current status name, so updateStatus must run first; filename and playlist id
	 * are attached only when non-null, and receivers must not count on them.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent errorIntent = new Intent();
	    errorIntent.setAction(ERROR_BROADCAST);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(STATUS_EXTRA, status.name());
	    if (filename != null) errorIntent.putExtra(FILENAME_EXTRA, filename);
	    if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
	    sendBroadcast(errorIntent);
			
	}
	/**
	 * These polling helpers read the persisted status, so they work outside the service process
	 * flow.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) ==  PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * A running load is cancelled by setting its state, but not while status is SAVING, so an
	 * unfinished write completes; a pending or running expander is cancelled through its own
	 * method.
	 */
	@Override
	public void onDestroy() {
		// Tear down objects we instantiated
		if (status != PlaylistStatus.SAVING && cache != null && (cache.isPending() || cache.isRunning())) {
			cache.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Update status
				updateStatus(PlaylistStatus.LOADING);					
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without a MAX_AGE extra, maxAge is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
						
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
				
					// if cancelled or cache have yielded or playlistBuilder have yielded, don't broadcast.
					// otherwise broadcast
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);							
					} else if (result != null) {
						
					    // Playlist loaded okay and not cancelled, so broadcast with filename.
						if (result != null) {
						    Intent playlistLoadedIntent = new Intent();
						    playlistLoadedIntent.setAction(LOADED_BROADCAST);
						    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set this playlist as current.
						    setCurrentPlaylist(result);
						    playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						    sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Unable to load playlist, or error occurred during loading
					    Intent notLoadedIntent = new Intent();
					    notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
					    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status sent here is the reason set in loadPlaylist: STALE, NOT_FOUND
					    // or ERROR_LOADING.
					    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					    // send filename so we can filter results when picking up NOT_LOADED message
					    notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					    sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename is an error; a null filename is simply left out of
					// the error broadcast.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
			} else if (EXPAND_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);			
				
				// EXPAND relies on a current playlist set by an earlier LOAD or EXPAND; with none
				// it reports ERROR_EXPANDING without an id.
				Playlist unexpandedPl = Audio119465_PlaylistManager.getCurrentPlaylist();
				if (unexpandedPl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String unexpandedPlaylistId = unexpandedPl.getId();

				// All four string-array resource ids must be supplied; a missing extra defaults to
				// 0, which names no resource.
				int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename is not excluded, so with the flag set doSave is true and
				// savePlaylist later reports ERROR_SAVING.
				boolean doSave = !"".equals(filename) 
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				
				// If getResources returns null, result stays null and the job ends in
				// ERROR_EXPANDING below.
				Playlist result = null;
				// A CANCEL processed before this job began ends it here before any builder is
				// created.
				if (cancelled) {
					// Cancelled even before we start
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPl.getId());
					return;
				} else if (unexpandedPl != null) {
					Resources res = getResources();
					if (res != null) {
						// Assigning the builder to the field before build lets onStartCommand or
						// onDestroy cancel it while it runs.
						expander = new PlaylistBuilder(unexpandedPl.getId(), unexpandedPl.getTitle());
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The current playlist's id, title, description, timestamp, source and
							// tracks are given to the builder before the four resource arrays.
							result = expander
								.description(unexpandedPl.getDescription())
								.timestamp(unexpandedPl.getTimestamp())
								.source(unexpandedPl.getSource())
								.tracks(unexpandedPl.getTracks())
								.fromResources(files, titles, descriptions, trackTypes)
								.build();
						}
					} 
				}
				
				// see whether result is still valid.
				if (expander != null && expander.isCancelled()) {
				
					// Expansion was cancelled during operation and playlist has become invalid
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					
				} else if (result != null) {
					
					// Expansion success. Handle returned playlist object:
					updateStatus(PlaylistStatus.EXPANDED);
					// Update output playlist and broadcast it
					if (result != null) {
						// The shared playlist is replaced before the EXPANDED broadcast, so
						// receivers calling getCurrentPlaylist get the expanded one.
						setCurrentPlaylist(result);
						 	
						// Broadcast playlist expanded and return current Id to identify playlist
					    Intent playlistExpandedIntent = new Intent();
					    playlistExpandedIntent.setAction(EXPANDED_BROADCAST);
					    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, result.getId());
					    sendBroadcast(playlistExpandedIntent);
					}
					
					// The optional save follows the EXPANDED broadcast and moves the status from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(result, filename);
					}
				} else {
					// Error expanding
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);					
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVE writes the shared current playlist to the given file; with no playlist set,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Audio119465_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request passes here on the main thread before it is queued, so CANCEL works
		// while the worker is still busy. It sets the flag, marks any store cancelled, cancels any
		// builder and stops the service; the CANCEL intent is still queued, and onHandleIntent
		// ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (cache != null) {
				cache.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
