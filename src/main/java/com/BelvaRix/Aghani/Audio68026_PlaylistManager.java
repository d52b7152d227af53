/*
 * Runs as an IntentService that loads a playlist from a file, extends it with tracks taken from
 * string-array resources, and writes it back, handling one queued intent at a time on the
 * service's worker thread. LOAD and EXPAND put their result in a process-wide static playlist,
 * which EXPAND and SAVE then read, so a LOAD (or an earlier setPlaylist) has to come first. Each
 * stage records a status both in a field and in private SharedPreferences, and outcomes go out as
 * broadcasts whose extras carry that status, the filename or the playlist id. CANCEL is acted on
 * in onStartCommand on the calling thread: it raises a flag and cancels the store and builder the
 * worker may be using.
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

/**
 * Responsible for storing and retrieving the multimedia playlist (which includes
 * playlist metadata)
 *
 * Data is loaded, expanded and saved using the LOAD, EXPAND and SAVE actions.
 * The PlaylistManager sends broadcasts to inform other components about the status of
 * ongoing activities. If after handling an intent, a receiver finds that it nevertheless
 * does not know the status of an operation, it can examine the status flag using the static
 * <code>readStatus()</code> method.
 *
 * @see PlaylistStore
 */
public class Audio68026_PlaylistManager extends IntentService {

  // Used to broadcast the status of a load, expand or save operation
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Preferences file holding the single STATUS key; readStatus reads it back so components outside
   * the service can poll the last recorded state.
   */
  private static final String PREFS_NAME = "com.BelvaRix.Aghani.Audio68026.PlaylistManager";

  public Audio68026_PlaylistManager() {
    super("Audio68026_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A store is marked cancelled only when no save is under way, so a pending write is not cut off
   * when the service stops; a running or pending builder is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {

    // Let an ongoing save operation finish on its own
    if (status != PlaylistStatus.SAVING && store != null) {
      if (store.isBusy() || store.isActive()) {
        store.state = TaskState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread for each queued intent and dispatches on the action string; CANCEL
   * and unrecognised actions have no effect here.
   */
  @Override
  protected void onHandleIntent(final Intent pIntent) {
    if (pIntent != null) {
      final String action = pIntent.getAction();
      if ("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is written first so readStatus reports work in progress while the file is being
        // read.
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            pIntent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
        // Default maximum age: one day
        final long maxAgeMilliseconds = pIntent.getLongExtra(
            "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Load the serialized Playlist object
        final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        // A load counts as cancelled if the CANCEL flag was raised, if the store still reports
        // loading after load returned, or if a builder left from an earlier expand reports
        // cancelled; CANCELLED_LOADING then overwrites whatever loadPlaylist recorded.
        if (cancelled || store != null && store.isLoading() ||
            expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist; the STATUS
        // extra tells receivers which one applied.
        if (playlist == null) {
          // Send a message (broadcast) notifying interested parties that we could not
          // read the serialized playlist object
          final Intent outbound = new Intent();
          outbound.setAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          outbound.addCategory(Intent.CATEGORY_DEFAULT);
          outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
          outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(outbound);
        }
        else {
          if (playlist != null) {
            final Intent outbound = new Intent();
            outbound.setAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            outbound.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast so a receiver calling getPlaylist on PLAYLIST_LOADED
            // already sees the new playlist; the status stays FRESH as loadPlaylist left it.
            setPlaylist(playlist);  // Store in static variable

            outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(outbound);
          }
        }
      }
      else {
        if ("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.EXPAND".equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND works on the static playlist, so it needs an earlier LOAD or setPlaylist;
          // without one it ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
          final Playlist playlist = getPlaylist();
          if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          Playlist expanded = null;
          final String playlistId = playlist.getId();
          // Each resource-id extra defaults to 0 when absent, and getStringArray throws for an id
          // that does not exist, so a caller must supply all four arrays.
          final int filesId = pIntent.getIntExtra(
              "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = pIntent.getIntExtra(
              "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = pIntent.getIntExtra(
              "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = pIntent.getIntExtra(
              "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String savePathname =
              pIntent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
          // Only an empty name is excluded: a null FILENAME passes this test, and savePlaylist
          // then rejects it and reports ERROR_SAVING after the expand itself has succeeded.
          final boolean saveAfterExpanding = !"".equals(savePathname) &&
              pIntent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);
          // A CANCEL that arrived before this intent reached the worker stops the expand here,
          // before any builder is created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
          }
          else {
            final Resources resources = getResources();
            if (resources != null) {
              // The builder lives in a field so onStartCommand and onDestroy can cancel it from
              // the main thread while build runs.
              expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
              final String[] files = resources.getStringArray(filesId);
              final String[] titles = resources.getStringArray(titlesId);
              final String[] descriptions = resources.getStringArray(descriptionsId);
              final String[] trackTypes = resources.getStringArray(trackTypesId);
              if (expander != null) {
                // The result keeps the id, name, description, creation time, artwork and existing
                // tracks of the current playlist, then appends tracks made from the four resource
                // arrays.
                expanded = expander.setDescription(playlist.getDescription()).
                    setCreated(playlist.getCreated()).
                    setTracks(playlist.getTracks()).
                    setArtwork(playlist.getArtwork()).
                    addTracks(files, titles, descriptions, trackTypes).
                    build();
              }
            }
          }
          // Checked after build so a cancel that lands during the build wins over its result, even
          // a non-null one.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              final Intent outbound = new Intent();
              outbound.setAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              outbound.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before broadcasting, so receivers of
              // PLAYLIST_EXPANDED read the expanded one; this broadcast also goes out before any
              // save starts.
              setPlaylist(expanded);
              outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
              sendBroadcast(outbound);
            }
            final boolean saveExpandedPlaylist = saveAfterExpanding && expanded != null;
            if (saveExpandedPlaylist) {
              // Saving records its own SAVING, then SAVED or ERROR_SAVING status and sends its own
              // broadcast, after the EXPANDED one.
              savePlaylist(expanded, savePathname);
            }
          }
        }
        else {
          if ("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever static playlist is current; a null playlist or a null or empty
            // filename ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getPlaylist();
            final String filename =
                pIntent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
          }
          else {
            // CANCEL still reaches this queue because onStartCommand passes it on to super; by now
            // there is nothing left to do for it.
            if ("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.CANCEL".equals(action)) {
              ; // Cancellation is handled in onStartCommand
            }
          }
        }
      }
    }
  }

  /**
   * Returns the stored playlist only when the file loads, the store is idle afterwards and the
   * data is within the age limit; other paths return null with status STALE, NOT_FOUND or
   * ERROR_LOADING, or still LOADING if the store reports loading or saving.
   */
  private Playlist loadPlaylist(final String pFilename, final long pMaxAgeMs) {
    Playlist playlist = null;
    // Kept in the field so CANCEL and onDestroy can mark this store cancelled in the middle of a
    // load.
    store = new PlaylistStore();
    if (store != null) {
      try {
        // The time is taken before loading, so a slow read does not add to the measured age.
        final long now = System.currentTimeMillis();

        // Initialize store from input stream
        // Note that this operation will take place in the thread that the IntentService is
        // running in
        store.load(this, pFilename);

        if (!store.isLoading() && !store.isSaving()) {

          // Stale data? If age>allowed, disregard it and signal this fact to the caller
          final long ageMs = now - store.savedAt;
          // With the default limit of 86400000 ms (24 × 60 × 60 × 1000), data saved 90000000 ms
          // earlier is stale and data saved 3600000 ms earlier is fresh; a save time in the future
          // (negative age) also counts as stale, and a limit of 0 or less turns the check off.
          final boolean stale = pMaxAgeMs > 0 && (ageMs < 0 || ageMs > pMaxAgeMs);
          if (stale) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // The serialized playlist data is recent enough - instantiate the Playlist object
            playlist = store.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (final FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first for a
        // missing file to get NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(final Playlist pPlaylist) {
    currentPlaylist = pPlaylist;
  }

  /**
   * Writes only when both a playlist and a non-empty filename are given; a null or empty argument,
   * or an IOException from write, falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
    if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field, and onDestroy leaves it alone while status is SAVING, so the service
      // stopping does not cut a write short.
      store = new PlaylistStore(pPlaylist);
      if (store == null) {
        return;
      }
      try {
        // Write the serialized Playlist object
        // The operation takes place in the same thread that was allocated to the IntentService
        store.write(this, pFilename);

        setStatus(PlaylistStatus.SAVED);

        final Intent outbound = new Intent();
        outbound.setAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_SAVED");
        outbound.addCategory(Intent.CATEGORY_DEFAULT);
        outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", pFilename);
        sendBroadcast(outbound);

        return;   // the rest of the code deals with handling error cases
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    // Error at this point in the flow
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(pFilename, null);
  }

  /**
   * The field is updated and the name persisted with commit, which writes before returning, so
   * readStatus elsewhere sees the new value once this call ends; callers set the status before
   * broadcastError because the broadcast reads this field.
   */
  private void setStatus(final PlaylistStatus pStatus) {
    this.status = pStatus;

    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {

      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", pStatus.name());
        editor.commit();          // Write synchronously
      }
    }
  }

  /**
   * All errors go out under one ERROR action; receivers tell cases apart by the STATUS extra, with
   * FILENAME and PLAYLIST_ID added only when non-null.
   */
  private void broadcastError(final String pFilename, final String pPlaylistId) {

    // Send a generic error indicator to anyone interested
    final Intent outbound = new Intent();
    outbound.setAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.ERROR");
    outbound.addCategory(Intent.CATEGORY_DEFAULT);
    outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
    if (pFilename != null) {
      outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", pFilename);
    }
    if (pPlaylistId != null) {
      outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
    }
    sendBroadcast(outbound);
  }

  /**
   * These helpers read the persisted status rather than the instance field, so they work from any
   * context without a reference to the running service.
   */
  static boolean isExpanding(final ContextWrapper pManager) {
    return readStatus(pManager) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper pManager) {
    PlaylistStatus status = readStatus(pManager);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper pManager) {
    PlaylistStatus status = readStatus(pManager);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing was ever written; otherwise the stored name is mapped back with
   * valueOf, so it must match a current PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper pManager) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences =
        pManager.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while the worker is still busy with an earlier intent instead of waiting its turn.
   */
  @Override
  public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
    if (pIntent != null) {
      final String action = pIntent.getAction();
      if ("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.CANCEL".equals(action)) {
        // LOAD and EXPAND check this flag on the worker; it is never reset in this instance, so
        // later LOAD or EXPAND intents already queued to it also end as cancelled.
        cancelled = true;
        if (store != null) {
          store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still handed to super, so it is queued and later reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(pIntent, pFlags, pStartId);
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy on the main thread read and
   * write them while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStore store;
  private volatile PlaylistBuilder expander;
  private volatile boolean cancelled;

  /**
   * Shared by every instance of this class in the process; LOAD and EXPAND replace it, while
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

}
