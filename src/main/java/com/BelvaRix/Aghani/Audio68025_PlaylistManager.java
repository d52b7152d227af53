/*
 * Handles playlist requests one at a time on an IntentService worker thread, choosing load, expand
 * or save from the intent action and answering each with a broadcast. Loading reads a
 * PlaylistStore from a named file and drops it when older than a maximum age. Expanding rebuilds
 * the shared static current playlist with PlaylistBuilder from four string-array resources, and
 * saving writes that playlist through a new PlaylistStore. Status is kept both in a field and in
 * private SharedPreferences, so static helpers can check progress without an instance. CANCEL is
 * handled in onStartCommand on the main thread by setting a volatile flag and cancelling the
 * active store and builder.
 */
package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68025_PlaylistManager extends IntentService {
	
	//field variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStore store;
	/**
	 * Builder from the latest EXPAND, kept so a cancel can stop it and so LOAD can see whether it
	 * was cancelled.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL in onStartCommand; once true, LOAD and EXPAND report cancellation instead of
	 * their result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so shared by all instances: LOAD and EXPAND store their result here, EXPAND and SAVE
	 * read it, so those two need a playlist set earlier.
	 */
	private static Playlist currentPlaylist; 
	
	// Accessors
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio68025_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Helper to load a stored playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Gives back the stored playlist only when loading finished within the age limit;
		// otherwise null, with the reason left in status. Replaces the store field so a cancel can
		// reach it.
		Playlist playlist = null;
		
		store = new PlaylistStore();
		if (store == null) {
			return playlist;
		}
		
		try {
			// Taken before load so the time spent reading is not counted in the age.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			// If the store still reports loading or saving, null is returned and status stays
			// LOADING.
			if (!store.isLoading() && !store.isSaving()) {
				long age = now - store.timestamp;
				
				// A limit of zero or less disables the check; a negative age (timestamp in the
				// future) counts as stale. Example: limit 86400000, timestamp 100000000 ms ago
				// gives STALE and null; 5000 ms ago gives FRESH and the playlist.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException ex) {
			// A missing file is reported without a stack trace, unlike other I/O failures.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	
	public Audio68025_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio68025_PlaylistManager");
	}

	// Helper to get the stored playlist status
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// UNKNOWN unless setStatus has saved a value; a saved string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.BelvaRix.Aghani.Audio68025.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String val = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(val);
		}
		return status;
	}
	
	// Helper to save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty filename, fails at once with ERROR_SAVING; a null
		// filename leaves the FILENAME extra out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A new store per save replaces any store left from loading.
		store = new PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		
		try {
			store.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Send service intent for saved playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
			
			sendBroadcast(broadcastIntent);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	// Helper to set the playlist status
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so the persisted value is visible to getStoredStatus once
		// this returns.
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.BelvaRix.Aghani.Audio68025.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	// Helper to send error broadcast
	private void sendErrorBroadcast(String filename, String playlist_id) {
		// Always carries the current status; filename and playlist id extras are added only when
		// non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlist_id != null) {
			broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		sendBroadcast(broadcastIntent);
	}
	
	// Helper method to check if a playlist is expanding
	static boolean isExpanding (ContextWrapper context) {
		// Reads only the persisted status, so these helpers need no running instance.
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	// Helper method to check if a playlist is loading or expanding
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	// Helper method to check if a playlist is saving or expanding
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() { 
		// The store is not cancelled while saving, so a write in progress completes; a builder
		// still building or working is cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isExpanding() || store.isCancellable()) {
				store.taskState = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isBuilding() || expander.isWorking()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent intent).
	 * @param intent will determine the behavior of the asynchronous method
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent or unknown action does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading: the CANCEL flag, a store still reporting loading, or
					// a cancelled builder from an earlier EXPAND give CANCELLED_LOADING even when
					// a playlist was read.
					if (cancelled || (store != null && store.isLoading()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist used by
							// EXPAND and SAVE.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Null playlist without cancellation: status holds the reason from
						// loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) or LOADING when the store
						// was saving.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastIntent);						
					}
				}
			} else if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, EXPAND fails with ERROR_EXPANDING and an error
				// broadcast with no extras.
				Playlist playlist = getCurrentPlaylist();
				
				String playlist_id = null;
				
				if (playlist != null) {
					playlist_id = playlist.getId();
					// Each extra must name a string-array resource; a missing one defaults to 0,
					// which getStringArray rejects with Resources.NotFoundException.
					int filesEID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesEID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsEID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesEID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
					boolean savePlaylist  = false;
					// An empty filename disables saving; a null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel seen before building is reported here, and the status check below
					// skips a second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.getId());
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res  != null) {
							// Stored in the field before building so a CANCEL arriving mid-build
							// can cancel it.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] files = res.getStringArray(filesEID);
								String[] titles = res.getStringArray(titlesEID);
								String[] descriptions = res.getStringArray(descriptionsEID);
								String[] trackTypes = res.getStringArray(trackTypesEID);
								// Copies path, artist, title and album from the current playlist
								// and adds items from the four arrays.
								playlist = expander
										.withPath(playlist.getPath())
										.withArtist(playlist.getArtist())
										.withTitle(playlist.getTitle())
										.withAlbum(playlist.getAlbum())
										.withItems(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before building.
					} else if (expander != null && expander.isCancelled()) {
						// A cancel during building is read from the builder, since the flag was
						// checked only before building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Send service intent for expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs only after the expanded playlist is made current and
						// broadcast.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when build returned null or resources were unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME"));
			} else if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.CANCEL".equals(action)) {
				// Don't do anything here since it will be handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel command
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as each start request arrives, so the flag and cancels
				// reach a job already running on the worker.
				cancelled = true;
				if (store != null) {
					store.taskState = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels a builder still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
