/*
 * Handles playlist load, save and expand requests sequentially on the IntentService worker thread
 * and announces each result with a broadcast. Loading reads a file through a PlaylistStore,
 * rejects it when its timestamp is too old, and otherwise stores it in the static currentPlaylist.
 * Expanding rebuilds that current playlist with tracks taken from four string-array resources
 * through a PlaylistBuilder and can save the result afterwards. Progress is kept as a
 * PlaylistStatus in a volatile field and in a private SharedPreferences entry that the static is…
 * helpers read. Cancellation arrives through onStartCommand on the main thread and is seen by the
 * worker once its current call returns.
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
 * An {@link IntentService} subclass for loading and expanding playlists in a background thread.<br>
 * <br>
 * There are methods in this class for the following actions:<br>
 * <ul>
 * <li><code>ACTION_LOAD</code>: Load a playlist via the {@link PlaylistStore} class.</li>
 * <li><code>ACTION_SAVE</code>: Save a playlist via the {@link PlaylistStore} class.</li>
 * <li><code>ACTION_EXPAND</code>: Expand a playlist via the {@link PlaylistBuilder} class.</li>
 * </ul>
 * <p/>
 */
public class Audio68010_PlaylistManager extends IntentService
{

    /**
     * Action and broadcast strings include this class's name so its requests stay separate from
     * the other manager's, whereas the EXTRA_ keys are identical between the two classes.
     */
    private static final String ACTION_LOAD = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME
            = "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID
            = "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID
            = "com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each result broadcast uses CATEGORY_DEFAULT; the error broadcast always includes
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.ERROR";
    /**
     * Static and unsynchronised: it survives service instances and is read and written through the
     * static accessors, a successful load and a successful expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Shared between the worker thread (onHandleIntent) and the main thread (onStartCommand,
     * onDestroy), hence volatile; the last store and builder stay referenced after they finish.
     */
    private volatile PlaylistStore store = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Nothing resets this flag, so after one cancel every load and expand this instance handles is
     * reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value, so updateStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Gives back a playlist only if the store neither failed nor was cancelled and the file is no
     * older than ageThreshold; otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING
     * recorded where that applies.
     */
    private Playlist loadPlaylist(String playlistFilename, long ageThreshold)
    {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before load so the read time is not added to the file's age.
                long startTime = System.currentTimeMillis();
                store.load(this, playlistFilename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long fileAge = startTime - store.timestamp;
                    // ageThreshold of 0 or below skips the age test; a timestamp later than
                    // startTime makes fileAge negative and counts as stale. Example: threshold
                    // 86400000, fileAge 100000000 gives STALE; fileAge 60000 gives FRESH.
                    if (ageThreshold > 0 && (fileAge < 0 || fileAge > ageThreshold)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!store.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one or it is never reached. If the store ends cancelled
                // without throwing, status is not changed here.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * <code>readStatus()</code> is provided to allow the app to know if a playlist is being managed
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned as is when the preferences hold no "STATUS" key.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file as updateStatus, or the stored status is never
        // found.
        SharedPreferences prefs = context.getSharedPreferences(
                                                              "com.BelvaRix.Aghani.Audio68010.PlaylistManager",
                                                              Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException on a string that is not a PlaylistStatus
            // name; updateStatus writes name(), which always round-trips.
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                                   PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Playlists are loaded/set into the <code>currentPlaylist</code> variable as they are loaded
     * and/or expanded.
     *
     * @param playlist The playlist to be set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Requires a playlist and a non-empty filename. On success it broadcasts SAVED and returns; a
     * rejected argument or an IOException falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The field now points at the save task, which onDestroy skips while status is SAVING
            // but a cancel in onStartCommand still marks.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, playlistFilename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the field and persists the name synchronously with commit(), so a readStatus call
     * made after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.Audio68010.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                                 newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason sent is the current status, so callers set it first; null arguments are simply
     * omitted from the intent.
     */
    private void broadcastError(String playlistFilename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Static checks on the persisted status, usable from any ContextWrapper; they show the last
     * recorded state rather than whether work is in progress.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    public Audio68010_PlaylistManager()
    {
        // Passed to IntentService as the name of its worker thread.
        super("Audio68010_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running save is not interrupted; other running or pending store tasks get their state
        // set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        // The builder is cancelled regardless of status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one by one on a single worker thread, so operations of one instance
        // never overlap; only onStartCommand can act concurrently, from the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; a value of 0 or less disables the age limit.
                final long maxAgeMilliseconds = intent.getLongExtra(
                                                                          EXTRA_MAX_AGE_MILLISECS,
                                                                          86400000L);
                if (playlistFilename == null ||
                        "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(playlistFilename,
                                            maxAgeMilliseconds);
                    // Checked once the load has returned: the service flag or either task being
                    // cancelled counts. The builder from an earlier expand is still held, so its
                    // cancelled state also turns this load into CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that query getCurrentPlaylist get
                            // the loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the current playlist, however it was set; if there is none, the result
                // is ERROR_EXPANDING with neither filename nor id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Saved ahead of time since a successful expand replaces currentPlaylist, and
                    // error broadcasts report the id it started with.
                    final String originalPlaylistID = playlist.getId();
                    // An absent id extra reads as 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an unresolvable id, which is not caught in
                    // this method.
                    final int arrayID_filepaths = intent.getIntExtra(
                                                                           EXTRA_FILES_RES_ID, 0);
                    final int arrayID_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int arrayID_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                        0);
                    final int arrayID_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilePath = intent.getStringExtra(
                                                                                EXTRA_FILENAME);
                    final boolean savePlaylistAfterExpanding;
                    String saveFilename = "";
                    // A missing filename extra is null, not "". In that case saveFilename becomes null
                    // and a requested save ends in ERROR_SAVING.
                    if (!"".equals(playlistFilePath)) {
                        saveFilename = playlistFilePath;
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                                                                   EXTRA_SAVE_AFTER_EXPANDING,
                                                                                   false);
                    } else {
                        savePlaylistAfterExpanding = false;
                    }

                    // Checked only before building; a cancel during the build is detected
                    // afterwards through expander.isCancelled().
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        expandedPlaylist = null;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field first so a cancel from onStartCommand or
                                // onDestroy can reach the builder mid-build.
                                expander
                                        = new PlaylistBuilder(playlist.getId(),
                                                                   playlist.getTitle()
                                );
                                if (expander != null) {
                                    String[] originalFilenames = resources.getStringArray(
                                                                                                 arrayID_filepaths);
                                    String[] titles = resources.getStringArray(arrayID_titles);
                                    String[] descriptions = resources.getStringArray(
                                                                                            arrayID_descriptions);
                                    String[] trackTypes = resources.getStringArray(
                                                                                          arrayID_trackTypes);

                                    // Carries over id and title through the constructor plus
                                    // description, author, category and cover art, then appends
                                    // tracks from the four resource arrays without checking here
                                    // that their lengths agree.
                                    expandedPlaylist = expander
                                            .setDescription(playlist.getDescription())
                                            .setAuthor(playlist.getAuthor())
                                            .setCategory(playlist.getCategory())
                                            .setCoverArt(playlist.getCoverArt())
                                            .addTracks(originalFilenames,
                                               titles,
                                               descriptions,
                                               trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // expander may still hold a cancelled builder from an earlier request, so a
                    // cancel already reported above is not reported again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers find the expanded
                                // playlist as current.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(broadcast);
                            }
                            // Runs on the worker after the EXPANDED broadcast, so the stored
                            // status then passes through SAVING to SAVED or ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                                    saveFilename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistID);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Acts on currentPlaylist as it stands; a null playlist leads savePlaylist to
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,
                                    playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            } else {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled on the main thread before queueing so a cancel reaches a busy worker immediately
        // instead of after the current intent.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service calls onDestroy, which cancels a store or builder task that is
            // still running or pending.
            stopSelf();
        }
        // The cancel intent is queued by super as usual and reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
