package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests in sequence on the IntentService worker thread, while
 * cancels act immediately in onStartCommand. The status is kept in SharedPreferences for
 * readStatus.
 */
public class Audio68007_PlaylistManager extends IntentService
{
	/*
	 * Actions to send the service. Putting them here makes them "public".
	 * These are "action constants" that _never_ change, so they shouldn't be
	 * localised.
	 */
	public static final String ACTION_LOAD = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast with CATEGORY_DEFAULT. ERROR and NOT_LOADED also carry EXTRA_STATUS with the
	 * PlaylistStatus that caused them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.ERROR";

	/*
	 * Extras for sending to the PlaylistManager and getting back from it. These are
	 * private and public so that (a) PlaylistManager's private ones can be distinguished
	 * from the public ones that other Activities may want to use; and (b) unwieldy literal
	 * strings can be avoided in the code that calls PlaylistManager.
	 */
	public static final String EXTRA_FILENAME = "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Named per service class, so this manager's status is stored apart from the other managers'.
	 */
	private static final String STATUS_PREFS = "com.BelvaRix.Aghani.Audio68007.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the age limit used when a load request carries
	 * no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Volatile because the main thread (onStartCommand) and the worker thread (onHandleIntent)
	 * both read and write these.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile boolean cancelRequested;
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// In-memory copy of the current playlist
	private static Playlist currentPlaylist;


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio68007_PlaylistManager() {
        super("Audio68007_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Yields UNKNOWN if no status has been stored. valueOf throws IllegalArgumentException unless
     * the stored string is a PlaylistStatus constant name, so renaming constants breaks saved
     * values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read status from SharedPreferences
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, ContextWrapper.MODE_PRIVATE);
		if (             (statusPrefs != null)
				&& statusPrefs.contains(PREFS_STATUS)
		)
		{
			String statusAsString = statusPrefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}

    	return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (        (status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING)
    	);

    }

    /**
     * EXPANDING is included because an expand can finish with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (        (status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING)
    	);

    }

    /**
     * Returns null unless the playlist loads and is fresh enough. On null, the status is left at
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistStore = new PlaylistStore();

		if (playlistStore != null)
		{
			try
			{
		        // Captured before loading so the load time is not counted as age.
		        long currentTimeMilliseconds = System.currentTimeMillis ();
				playlistStore.load(this,filename);

				if (        ! playlistStore.isCancelled ()
						&& ! playlistStore.isFailed ()
				)
				{
					// See if the playlist is stale
					long playlistAgeMilliseconds = currentTimeMilliseconds - playlistStore.timestampMillis;
					// maxAge <= 0 disables the check. A negative age (timestamp ahead of the
					// clock) is also stale. Example: 30 hours old against the one-day default is
					// 108,000,000 > 86,400,000, so STALE.
					if (        (maxAgeMillisecs > 0)
							&& (        (playlistAgeMilliseconds < 0)
									|| (playlistAgeMilliseconds > maxAgeMillisecs)
							)
					)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} // End if stale
				}
				else if (playlistStore.isFailed ())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // End if not cancelled or failed
			} // End try
			catch (FileNotFoundException e)
			{
				// Must precede the IOException handler, since FileNotFoundException extends it. A
				// missing file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // End if playlistStore is non-null
		return playlist;
	}

	private void savePlaylist (Playlist playlist,String filenameToSaveAs)
	{
		if (    (playlist != null)
				&& (filenameToSaveAs != null)
				&& (! "".equals(filenameToSaveAs))
		)
		{
			// Set before creating the store so onDestroy, which does not cancel during SAVING,
			// leaves the write alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore (playlist);

			if (playlistStore == null) return;
			try
			{
				playlistStore.save (this,filenameToSaveAs);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistLoadedIntent = new Intent ();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filenameToSaveAs);
				sendBroadcast(playlistLoadedIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// If it gets here, make sure the UI doesn't still say the playlist was saved
			}
		}
		// Bad arguments and IOExceptions both end here, so a failed save never shows as SAVING or
		// SAVED.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSaveAs,null);
	}

	/**
	 * commit() is synchronous, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, ContextWrapper.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null)
			{
				statusPrefsEditor.putString(PREFS_STATUS,status.name ());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError (String filenameIfLoading, String playlistIdIfExpanding)
	{
		Intent errorIntent = new Intent ();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameIfLoading != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filenameIfLoading);
		}
		if (playlistIdIfExpanding != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIfExpanding);
		}
		sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An ongoing save is allowed to complete. Only loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (        (playlistStore != null)
					&& (        playlistStore.isPending()
							|| playlistStore.isRunning()
					)
			)
			{
				playlistStore.state = TaskState.CANCELLED;
			}
		}

		if (        (playlistExpander != null)
				&& (        playlistExpander.isPending()
						|| playlistExpander.isRunning()
				)
		)
		{
            playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,MILLISECS_PER_DAY);
				if (        (filename != null)
						&& (! "".equals(filename))
				)
				{
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel wins even if the load finished, and the loaded playlist is
					// discarded.
					if (        cancelRequested
							|| (        (playlistStore != null)
									&& playlistStore.isCancelled()
							)
							|| (        (playlistExpander != null)
									&& playlistExpander.isCancelled()
							)
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (playlistLoaded == null)
					{
						Intent playlistNotLoadedIntent = new Intent ();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
					else // i.e. if (playlistLoaded != null)
					{
						if (playlistLoaded != null)
						{
							Intent playlistLoadedIntent = new Intent ();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
							// Set before broadcasting so receivers reading getCurrentPlaylist get
							// the loaded playlist.
							setCurrentPlaylist(playlistLoaded);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				}
				else // Filename is null or empty
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} // End if loading
		    else if (ACTION_EXPAND.equals(action))
		    {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				Playlist playlistExpanded = null;
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.getId();
	    			// A missing id extra gives 0, and getStringArray(0) throws
	    			// Resources.NotFoundException. All four ids are required.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	    			final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test. If a save is then requested, savePlaylist
	    			// rejects it with ERROR_SAVING.
	    			boolean saveAfterExpanding = ! "".equals(filenameToSaveAs);
	    			if (saveAfterExpanding)
	    			{
	    				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
	    			}

	    			if (cancelRequested)
	    			{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.getId());
	    			}
		    		else if (playlistToExpand != null)
		    		{
		    			Resources resources = getResources();
		    			if (resources != null)
		    			{
				            // Keep a handle to the task so it can be cancelled
							playlistExpander = new PlaylistBuilder(playlistToExpand.getId(),playlistToExpand.getTitle());
				            if (playlistExpander != null)
				            {
				            	String[] filenames = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpanded = playlistExpander
									.setDescription(playlistToExpand.getDescription())
									.set(playlistToExpand.getSource())
									.set(playlistToExpand.getCreated())
									.set(playlistToExpand.getItems())
									.addTracks(filenames,titles,descriptions,trackTypes)
								.build();
				            } // End if expander constructed
		    			} // End if resources not null
		    		} // End if playlistToExpand is non-null
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING)
		    		{
		    			// Cancellation was already reported above
		    		}
		    		else if (        (playlistExpander != null)
		    				&& playlistExpander.isCancelled()
		    		)
		    		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
		    		}
		    		else if (playlistExpanded == null)
		    		{
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null,playlistId);
		    		}
		    		else // if not null
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			
		    			if (playlistExpanded != null)
						{
							Intent playlistExpandedIntent = new Intent ();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
							setCurrentPlaylist(playlistExpanded);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.getId());
							sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterExpanding)
		    			{
							// Follows the EXPANDED broadcast, so receivers get EXPANDED first,
							// then SAVED or an error.
							savePlaylist(playlistExpanded,filenameToSaveAs);
		    			}
		    		} // End if playlist successfully expanded
		    	} // End if current playlist is non-null
		    	else // current playlist is null
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} // End if expanding
		    else if (ACTION_SAVE.equals(action))
		    {
				// If there is no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(getCurrentPlaylist(),filename);
		    }
		    else if (ACTION_CANCEL.equals(action))
		    {
		    	// Cancellation is handled in onStartCommand()
		    }
		} // End if (intent != null)
	} // End onHandleIntent()

	/**
	 * Executes on the main thread, so cancelling does not wait for the queued work ahead of it.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;

				if (playlistStore != null)
				{
					playlistStore.state = TaskState.CANCELLED;
				}

				if (playlistExpander != null)
				{
                    playlistExpander.cancel();
				}
				this.stopSelf();
			}
		
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
