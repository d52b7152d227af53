/*
 * Runs as an IntentService that reads a playlist from a file, adds tracks taken from string-array
 * resources, and writes it back, processing one queued intent at a time on the service's worker
 * thread. LOAD and EXPAND store their result in a process-wide static playlist that EXPAND and
 * SAVE then read, so a LOAD (or an earlier setPlaylist) must come first. Each stage records a
 * status in a field and in private SharedPreferences, and results are announced by broadcasts
 * whose extras carry that status, the filename or the playlist id. CANCEL is handled in
 * onStartCommand on the calling thread, where it raises a flag and cancels the store and builder
 * the worker may be using.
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
public class Audio68029_PlaylistManager extends IntentService {

  // Used to broadcast the status of a load, expand or save operation
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Preferences file holding only the STATUS key; readStatus reads it back so other components can
   * poll the last recorded state.
   */
  private static final String PREFS_NAME = "com.BelvaRix.Aghani.Audio68029.PlaylistManager";

  public Audio68029_PlaylistManager() {
    super("Audio68029_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A store is cancelled only when no save is in progress, so a pending write can finish as the
   * service stops; a builder that is running or pending is cancelled regardless of status.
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
   * Executes on the worker thread for each queued intent and branches on the action string; CANCEL
   * and unrecognised actions change nothing here.
   */
  @Override
  protected void onHandleIntent(final Intent pIntent) {
    if (pIntent != null) {
      final String action = pIntent.getAction();
      if ("com.BelvaRix.Aghani.Audio68029.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is recorded first so readStatus shows work in progress while the file is read.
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
        // The load is treated as cancelled if the CANCEL flag is set, if the store still reports
        // loading after load returned, or if a builder left from a previous expand reports
        // cancelled; CANCELLED_LOADING then replaces the status loadPlaylist set.
        if (cancelled || store != null && store.isLoading() ||
            expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A null playlist stands for STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist;
        // receivers read the STATUS extra to tell which.
        if (playlist == null) {
          // Send a message (broadcast) notifying interested parties that we could not
          // read the serialized playlist object
          final Intent outbound = new Intent();
          outbound.setAction("com.BelvaRix.Aghani.Audio68029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          outbound.addCategory(Intent.CATEGORY_DEFAULT);
          outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
          outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(outbound);
        }
        else {
          if (playlist != null) {
            final Intent outbound = new Intent();
            outbound.setAction("com.BelvaRix.Aghani.Audio68029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            outbound.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so a receiver calling getPlaylist on PLAYLIST_LOADED
            // sees the new playlist; the status remains FRESH from loadPlaylist.
            setPlaylist(playlist);  // Store in static variable

            outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(outbound);
          }
        }
      }
      else {
        if ("com.BelvaRix.Aghani.Audio68029.PlaylistManager.action.EXPAND".equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND needs the static playlist from an earlier LOAD or setPlaylist; without it the
          // result is ERROR_EXPANDING with no filename or id in the broadcast.
          final Playlist playlist = getPlaylist();
          if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          Playlist expanded = null;
          final String playlistId = playlist.getId();
          // Each resource-id extra falls back to 0 when absent, and getStringArray throws for a
          // non-existent id, so all four arrays must be supplied.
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
          // Only an empty name is ruled out: a null FILENAME passes here, and savePlaylist later
          // rejects it with ERROR_SAVING after a successful expand.
          final boolean saveAfterExpanding = !"".equals(savePathname) &&
              pIntent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);
          // A CANCEL received before this intent reached the worker ends the expand here, before a
          // builder exists.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
          }
          else {
            final Resources resources = getResources();
            if (resources != null) {
              // Held in a field so onStartCommand and onDestroy can cancel the builder from the
              // main thread during build.
              expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
              final String[] files = resources.getStringArray(filesId);
              final String[] titles = resources.getStringArray(titlesId);
              final String[] descriptions = resources.getStringArray(descriptionsId);
              final String[] trackTypes = resources.getStringArray(trackTypesId);
              if (expander != null) {
                // The result carries over the id, name, description, creation time, artwork and
                // existing tracks of the current playlist, then appends tracks made from the four
                // resource arrays.
                expanded = expander.setDescription(playlist.getDescription()).
                    setCreated(playlist.getCreated()).
                    setTracks(playlist.getTracks()).
                    setArtwork(playlist.getArtwork()).
                    addTracks(files, titles, descriptions, trackTypes).
                    build();
              }
            }
          }
          // Checked after build so a cancel arriving during the build overrides its result, even a
          // non-null one.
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
              outbound.setAction("com.BelvaRix.Aghani.Audio68029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              outbound.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is swapped in before broadcasting, so PLAYLIST_EXPANDED
              // receivers read the expanded one; this broadcast precedes any save.
              setPlaylist(expanded);
              outbound.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
              sendBroadcast(outbound);
            }
            final boolean saveExpandedPlaylist = saveAfterExpanding && expanded != null;
            if (saveExpandedPlaylist) {
              // The save sets SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast
              // after the EXPANDED one.
              savePlaylist(expanded, savePathname);
            }
          }
        }
        else {
          if ("com.BelvaRix.Aghani.Audio68029.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the current static playlist; a null playlist or a null or empty filename
            // leads to ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getPlaylist();
            final String filename =
                pIntent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
          }
          else {
            // CANCEL still lands in this queue because onStartCommand forwards it to super;
            // nothing remains to be done for it here.
            if ("com.BelvaRix.Aghani.Audio68029.PlaylistManager.action.CANCEL".equals(action)) {
              ; // Cancellation is handled in onStartCommand
            }
          }
        }
      }
    }
  }

  /**
   * Yields the stored playlist only if the file loads, the store is idle afterwards and the data
   * is young enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
   * LOADING if the store reports loading or saving.
   */
  private Playlist loadPlaylist(final String pFilename, final long pMaxAgeMs) {
    Playlist playlist = null;
    // Held in the field so CANCEL and onDestroy can mark this store cancelled during the load.
    store = new PlaylistStore();
    if (store != null) {
      try {
        // Captured before loading, so time spent reading the file does not count toward the data's
        // age.
        final long now = System.currentTimeMillis();

        // Initialize store from input stream
        // Note that this operation will take place in the thread that the IntentService is
        // running in
        store.load(this, pFilename);

        if (!store.isLoading() && !store.isSaving()) {

          // Stale data? If age>allowed, disregard it and signal this fact to the caller
          final long ageMs = now - store.savedAt;
          // With the default 86400000 ms limit (24 × 60 × 60 × 1000), an age of 90000000 ms is
          // stale and an age of 3600000 ms is fresh; a negative age from a future save time is
          // stale too, and a limit of 0 or below disables the check.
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
        // Caught before IOException, its superclass, so a missing file yields NOT_FOUND instead of
        // ERROR_LOADING.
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
   * Writes only with a playlist and a non-empty filename; a null or empty argument, or an
   * IOException from write, drops to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
    if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field, and onDestroy skips it while status is SAVING, so stopping the service
      // does not interrupt the write.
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
        outbound.setAction("com.BelvaRix.Aghani.Audio68029.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
   * Sets the field and persists the name with commit, which writes before returning, so readStatus
   * elsewhere sees it as soon as this returns; callers must set status before broadcastError,
   * which reads this field.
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
   * Every error uses the single ERROR action; the STATUS extra distinguishes cases, and FILENAME
   * and PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(final String pFilename, final String pPlaylistId) {

    // Send a generic error indicator to anyone interested
    final Intent outbound = new Intent();
    outbound.setAction("com.BelvaRix.Aghani.Audio68029.PlaylistManager.broadcast.ERROR");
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
   * These helpers use the persisted status, not the instance field, so any context can query it
   * without holding the service.
   */
  static boolean isExpanding(final ContextWrapper pContext) {
    return readStatus(pContext) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper pContext) {
    PlaylistStatus status = readStatus(pContext);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper pContext) {
    PlaylistStatus status = readStatus(pContext);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Gives UNKNOWN if the key was never written; otherwise valueOf maps the stored name back, so it
   * must match an existing PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper pContext) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences =
        pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Called on the main thread as each intent arrives and before it is queued, so CANCEL acts while
   * the worker is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
    if (pIntent != null) {
      final String action = pIntent.getAction();
      if ("com.BelvaRix.Aghani.Audio68029.PlaylistManager.action.CANCEL".equals(action)) {
        // LOAD and EXPAND read this flag on the worker; nothing resets it in this instance, so
        // LOAD or EXPAND intents still queued to it also end as cancelled.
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

    // The CANCEL intent is passed to super as well, so it gets queued and reaches onHandleIntent,
    // which ignores it.
    return super.onStartCommand(pIntent, pFlags, pStartId);
  }

  /**
   * Marked volatile because the main thread (onStartCommand, onDestroy) and the worker thread
   * (onHandleIntent) both access these fields.
   */
  private volatile PlaylistStore store;
  private volatile PlaylistBuilder expander;
  private volatile boolean cancelled;

  /**
   * Shared across all instances of this class in the process; LOAD and EXPAND overwrite it, while
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

}
