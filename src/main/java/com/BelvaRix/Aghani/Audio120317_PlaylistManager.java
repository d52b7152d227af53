package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a worker thread, while
 * onStartCommand runs on the main thread. The volatile fields carry cancellation between the two,
 * and every status is also persisted so other components can read it through the static helpers.
 */
public class Audio120317_PlaylistManager
		extends IntentService {

	/* Marks the universal current playlist. */
	private static Playlist currentPlaylist;


	/* Used to store a playlist if it needs to be saved or to check the
	 * state of a playlist when it is being presently saved or being
	 * loaded into memory.
	 */
	private volatile PlaylistStore store;

	/* Builder used to expand the current playlist. */
	private volatile PlaylistBuilder expander;

	/* UI thread sets this flag when it wants to cancel any operation
	 * pertaining to the loading, filling, or saving of a playlist.
	 */
	private volatile boolean cancelled;

	/* Marks the current status of a playlist loading, being expanded,
	 * or being saved.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;


	/**
	 * Shared by every instance; set only after a successful load or expansion, and it is the
	 * playlist that EXPAND and SAVE work on.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A zero or negative age limit accepts a file of any age, and a timestamp in the future counts
	 * as stale when a limit is set. Example: with a limit of 86400000 (one day), a file written
	 * 90000000 ms ago gives STALE and null. A cancelled store returns null and leaves the status
	 * as the caller set it; a failed store returns null with ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
			final String filename, final long ageMillisecs)
	{
		/* Returns the playlist only when it was read and is not older
		 * than the given age; the status records the outcome.
		 */
		Playlist newPlaylist = null;

		store = new PlaylistStore();

		try {

			/* Now get the information. */
			if (null != store) {

				// Age is measured from before the read, so a slow read does not push the file past
				// the limit.
				long curtime = System.currentTimeMillis();

				/* Read the file into the store. */
				store.load(this, filename);

				/* If a cancellation is not needed, either programmatically
				 * or internally, proceed to ask for the playlist.
				 */
				if (!store.isCancelled() && store.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!(store.isCancelled() ||
						store.isFailed())) {

					/* Find how old the file is. */
					long diff = curtime - store.timestamp;

					/* A positive age limit marks older files as stale. */
					if (0 < ageMillisecs &&
							(0 > diff || diff > ageMillisecs)) {

						setStatus(PlaylistStatus.STALE);
					}
					else {

						/* Get the information from the store. */
						newPlaylist = store.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		}
		catch (FileNotFoundException e) {

			// A missing file is kept apart from other read errors so receivers can tell the two
			// cases apart.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper who)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				who.getSharedPreferences(
						"com.BelvaRix.Aghani.Audio120317.PlaylistManager",
						MODE_PRIVATE);
		// UNKNOWN when no status has ever been stored.
		if (null != prefs &&
				prefs.contains("STATUS")) {

			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()
					));
		}

		return status;
	}

	/**
	 * Lets other components replace the playlist that later EXPAND and SAVE actions use.
	 */
	static void setCurrentPlaylist(final Playlist list)
	{
		currentPlaylist = list;
	}


	/* Default constructor. */
	public Audio120317_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Audio120317_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* Stop any work that is still pending or running. */
	@Override
	public void onDestroy()
	{
		/* A store that is saving is left to finish. */
		if (status != PlaylistStatus.SAVING &&
				null != store &&
				(store.isPending() ||
						store.isRunning()))
			store.state = TaskState.CANCELLED;
		// The builder is cancelled whatever the status.
		if (null != expander &&
				(expander.isPending() ||
						expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/* Hard work is left to this method. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent) {

			/* Get the kind of operation that has been intended. */
			final String action = intent.getAction();

			/* A playlist needs to be loaded from a saved file. */
			if ("com.BelvaRix.Aghani.Audio120317.PlaylistManager.action.LOAD".equals(action)) {

				// Persisted before the work starts, so isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);

				/* Get information and get started... */
				final String filename =
						intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is missing; zero or negative
				// turns the age check off.
				final long ageLimit =
						intent.getLongExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A missing or empty file name is reported as ERROR_LOADING without reading
				// anything.
				if (null != filename && !"".equals(filename)) {

					// loadPlaylist leaves its store in the field, and that store is checked next
					// for cancellation.
					Playlist playlist = loadPlaylist(filename, ageLimit);

					/* Report only if neither the service, the store nor
					 * the builder has been cancelled.
					 */
					if (!cancelled &&
							(null == store || !store.isCancelled()) &&
							(null == expander || !expander.isCancelled())) {

						if (null != playlist) {

							/* Fire the intent to broadcast it. */
							if (playlist != null) {

								final Intent info = new Intent();

								info.setAction(
										"com.BelvaRix.Aghani.Audio120317.PlaylistManager.broadcast.PLAYLIST_LOADED");
								info.addCategory(Intent.CATEGORY_DEFAULT);

								// Set only on a successful, uncancelled load, so a stale or failed
								// load leaves the previous playlist current.
								currentPlaylist = playlist;

								info.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(info);
							}
						}
						else {

							/* Fire the intent to send a failure message. */
							final Intent info = new Intent();

							info.setAction(
									"com.BelvaRix.Aghani.Audio120317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							info.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
							info.putExtra(
									"com.BelvaRix.Aghani.PlaylistManager.extra.STATUS",
									status.name());
							info.putExtra(
									"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
									filename);

							sendBroadcast(info);
						}
					}
					else {

						// A cancelled load is reported through the ERROR broadcast, not
						// PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if ("com.BelvaRix.Aghani.Audio120317.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				/* Get information and get started... */
				Playlist playlist = currentPlaylist;

				// Needs a playlist from an earlier load or setCurrentPlaylist; without one the
				// ERROR broadcast carries no id.
				if (playlist != null) {

					/* Make a note of the id for the broadcasts. */
					final String playlistId = playlist.getId();

					/* Resource ids of the track arrays. */
					final int filesId =
						intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
								0);

					final int titlesId =
						intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
								0);

					final int descriptionsId =
						intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);

					final int typesId =
						intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

					final String filename =
							intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");

					boolean saveFilledInPlaylist = false;

					// A missing file name still passes this check; savePlaylist then refuses it
					// and reports ERROR_SAVING.
					if (!"".equals(filename)) {

						/* Save afterwards only if asked to. */
						saveFilledInPlaylist =
							intent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					}

					// A cancel received before this point ends the expansion without building
					// anything.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.getId());

						playlist = null;

					}
					else {

						if (playlist != null) {

							final Resources resources = this.getResources();

							if ((null != resources) ) {

								/* Initialize the PlaylistBuilder object. */
								expander =
										new PlaylistBuilder(
												playlist.getId(),
												playlist.getName());

								if (expander != null) {
									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] types = resources.getStringArray(typesId);

									// Existing tracks, title, description and artwork are carried
									// over before the tracks from the four resource arrays are
									// added.
									playlist =
										expander
										.withTracks(playlist.getTracks())
										.with(playlist.getTitle())
										.with(playlist.getDescription())
										.with(playlist.getArtwork())
										.addTracks(
											files,
											titles,
											descriptions,
											types
										)
									.build();
								}
								else
									playlist = null;
							}
							else {

								playlist = null;
							}
						}
						else {

							playlist = null;
						}
					}

					/* Report a cancellation of the builder first. */
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {

						// Already reported before building.
					}
					else if ((null != expander &&
							expander.isCancelled())) {

						// Checked after the build as well, so a builder cancelled partway is never
						// made current or saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						/* No file information here... */
						broadcastError(null, playlistId);
					}
					else {

						if (null != playlist) {

							/* Fire the intent to broadcast it. */
							setStatus(PlaylistStatus.EXPANDED);

							if (null != playlist) {

								final Intent info = new Intent();

								info.setAction(
										"com.BelvaRix.Aghani.Audio120317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								info.addCategory(Intent.CATEGORY_DEFAULT);

								/* The expanded playlist becomes the current one. */
								currentPlaylist = playlist;

								info.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID",
										playlist.getId());

								sendBroadcast(info);
							}

							/* If desired, updated playlist needs to be permanently
							 * saved.
							 */
							if (saveFilledInPlaylist) {

								// Runs on the same worker thread right after the broadcast, so the
								// status moves from EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else {

							/* Fire the intent to send a failure message. */
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else {

					/* Fire the intent to send a failure message. */
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.BelvaRix.Aghani.Audio120317.PlaylistManager.action.SAVE".equals(action)) {

				// Saves whatever playlist is current; a null playlist or file name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				/* Get information and get started... */
				Playlist playlist = currentPlaylist;

				final String filename =
						intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}

			/* Cancellation is handled in onStartCommand(). */
			else if ("com.BelvaRix.Aghani.Audio120317.PlaylistManager.action.CANCEL".equals(action)) {

				;//
			}
		}
	}

	/* A cancel request is handled at once, before the queued
	 * requests reach onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent) {

			/* Get the kind of operation that has been intended. */
			final String action = intent.getAction();

			// This runs on the main thread as soon as the intent arrives, so the flag and the
			// cancellations reach work already running on the worker thread.
			if ("com.BelvaRix.Aghani.Audio120317.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				/* Prodding all ongoing actors to stop their operations. */
				if (store != null)
					store.state = TaskState.CANCELLED;

				if (expander != null)
					expander.cancel();

				/* Prevent enqueued requests. */
				stopSelf();
			}
		}

		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(
			final Playlist playlist,
			final String filename)
	{
		// A null playlist or a null or empty file name goes straight to the failure path below.
		if (null != playlist &&
				null != filename && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier store, so onDestroy and a cancel act on this save.
			store = new PlaylistStore(playlist);

			if (null == store)
				return;

			try {

				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				/* Fire the intent to broadcast it. */
				final Intent info = new Intent();

				info.setAction(
						"com.BelvaRix.Aghani.Audio120317.PlaylistManager.broadcast.PLAYLIST_SAVED");
				info.addCategory(Intent.CATEGORY_DEFAULT);

				info.putExtra(
						"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
						filename);

				sendBroadcast(info);

				return;
			}
			catch (IOException e) {

				e.printStackTrace();

				/* Code below deals with failure cases. */
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		// commit() writes synchronously, so readStatus already returns this value when any
		// following broadcast goes out.
		status = newStatus;

		SharedPreferences prefs =
				getSharedPreferences(
						"com.BelvaRix.Aghani.Audio120317.PlaylistManager",
						MODE_PRIVATE);
		if (null != prefs) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (null != editor) {

				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(
			final String fileName,
			final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(
				"com.BelvaRix.Aghani.Audio120317.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		/* Put in other non-null information. */
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS",
				status.name());

		if (null != fileName)
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
					fileName);

		if (null != playlistId)
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it works from any context, not only this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
