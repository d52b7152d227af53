/*
 * Runs as an IntentService that loads a playlist from a file, expands the shared current playlist
 * with track data from string-array resources, and saves it, handling queued intents one at a time
 * on a worker thread. Each step records its progress in a status kept both in the instance and in
 * private SharedPreferences, so other classes can poll it through readStatus and the static
 * helpers, and each outcome is reported with a broadcast. A loaded or expanded playlist replaces
 * the static current playlist, which EXPAND and SAVE then read, so a LOAD or a setCurrentPlaylist
 * call must come before them. CANCEL is handled on the main thread in onStartCommand, which flags
 * the volatile fields the worker checks and then stops the service.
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

// Audio68018_PlaylistManager saves, restores and expands a playlist
public class Audio68018_PlaylistManager extends IntentService {

    // Current playlist, shared with other classes of the app
    private static Playlist currentPlaylist = null;
    /**
     * Being static, the playlist outlives any one service instance: LOAD and EXPAND replace it on
     * success, EXPAND builds from it, and SAVE writes it out.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Status of the playlist manager - kept in this instance and also in
    // preferences so it can be checked by other classes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Have we been asked to cancel?
    private volatile boolean cancelled = false;

    // Used for store/restore activity
    private volatile PlaylistStore playlistStore;

    // Used for expanding a playlist
    private volatile PlaylistBuilder expander;

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public Audio68018_PlaylistManager() {
        super("Audio68018_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs after stopSelf, including the one a CANCEL triggers. While the status is SAVING the
     * store is not marked, so a write in progress is not flagged as cancelled. A pending or
     * running expander is cancelled whatever the status. No status is written here, so the last
     * one stays in preferences after the service stops.
     */
    @Override
    public void onDestroy() {
        // Cancel playlistStore operation, unless it's saving
        if (status != PlaylistStatus.SAVING) {
            // Only a store that is still pending or running is marked; one that has finished keeps
            // its own final state.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        // Also cancel expander operation if already at work
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Set status (instance and SharedPreferences)
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and the NOT_LOADED broadcast, while the preferences copy
        // is what readStatus and the static helpers see from other components.
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.BelvaRix.Aghani.Audio68018.PlaylistManager", MODE_PRIVATE);
        // A null prefs or editor only skips the persisted copy; the field has already changed, so
        // broadcasts still carry the new status.
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString("STATUS", newStatus.name());
        // commit writes before returning, so a poll made right after this call sees the new value.
        editor.commit();
    }

    // Broadcast an error to all listeners to this playlist manager's broadcasts
    private void broadcastError(String fromFilename, String fromPlaylistID) {
        // The STATUS extra is read from the field, so each caller sets its error status first. A
        // null filename or ID leaves that extra out. For example, an EXPAND with no current
        // playlist sends ERROR with STATUS ERROR_EXPANDING and nothing else.
        Intent broadcast = new Intent();
        broadcast.setAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
        if (fromFilename != null) {
            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", fromFilename);
        }
        if (fromPlaylistID != null) {
            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", fromPlaylistID);
        }
        sendBroadcast(broadcast);
    }

    // Retrieve status from SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads only the preferences, so it works without a reference to the running service and
        // still reports the last status after the service has stopped. A missing key gives
        // UNKNOWN; a stored string that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.BelvaRix.Aghani.Audio68018.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // isExpanding helper - for other classes to check whether an expand is in progress
    static boolean isExpanding(ContextWrapper context) {
        // After an expand finishes the stored status becomes EXPANDED, or one of the error
        // statuses, so this turns false.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // isLoadingOrExpanding helper - for other classes to check whether a newly-loaded playlist, or an expand, is in progress
    static boolean isLoadingOrExpanding(ContextWrapper context) {
         // LOADING also stays stored when a load's store ends cancelled without throwing, until
         // onHandleIntent sets CANCELLED_LOADING.
         PlaylistStatus status = readStatus(context);
         return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // isSavingOrExpanding helper - for other classes to check whether a save, or an expand, is in progress
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // With SAVE_AFTER_EXPANDING the stored status goes EXPANDING, EXPANDED, SAVING, so this is
        // false only briefly between the two steps.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Load playlist from file (helper)
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        // The store is assigned to the field, not a local, so onStartCommand on the main thread
        // can mark it cancelled while load runs on the worker thread.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the age is measured from when the load
                // started, not when it ended.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A store that ends cancelled without throwing leaves the status at LOADING and
                // returns null; one that ends failed sets ERROR_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    // For example, with a max age of 86,400,000: a playlist saved 25 hours earlier
                    // has an age of 90,000,000, which is over the limit, so the status is STALE
                    // and null is returned. One saved 1 hour earlier has an age of 3,600,000, so
                    // it is FRESH and returned. A max age of 0 or below turns the check off; a
                    // negative age, a saved time after now, counts as stale.
                    long age = timeNow - playlistStore.savedTimeMillis;
                    if ((maxAgeMilliSec > 0) && ((age < 0) || (age > maxAgeMilliSec))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass. NOT_FOUND lets PLAYLIST_NOT_LOADED receivers tell a missing file
                // from an unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is null on every path except FRESH; the status set above tells the caller
        // why.
        return playlist;
    }

    // Save playlist to file (helper)
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an ERROR broadcast carrying whatever filename was given.
        if ((playlistToSave != null) && (filenameToSave != null) && (!"".equals(filenameToSave))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so CANCEL and onDestroy can reach it; onDestroy leaves it alone
            // while the status is SAVING.
            playlistStore = new PlaylistStore(playlistToSave);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filenameToSave);
                sendBroadcast(broadcast);
                // Returning here keeps the success path away from the error status and broadcast
                // below; an IOException falls through to them.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    // The handler for intents sent to this service - load, expand or save a playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents run one at a time on the worker thread, so a LOAD, EXPAND and SAVE sent in that
        // order run in that order, and each sees the current playlist the previous one left.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the filename check, so pollers see LOADING at once,
                // even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);

                // Get extras - filename, max age in ms
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 86,400,000 ms, that is 24 hours.
                final long maxAgeMilliSec =
                        intent.getLongExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename goes to ERROR_LOADING without creating a store.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Checked after loadPlaylist returns, so a CANCEL that arrives during the load
                    // wins even if a playlist was read. The expander test looks at whatever
                    // expander an earlier EXPAND in this instance left. The cancelled field is
                    // only ever set to true, so once set every later LOAD in this instance ends in
                    // the cancel branch.
                    if (!cancelled &&
                        (playlistStore == null || !playlistStore.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers can fetch it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Any playlist loadPlaylist returned is dropped, and the current playlist
                        // stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // The filename here is null or empty; broadcastError adds the FILENAME extra
                    // only when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Sanity check - is there a currentPlaylist to expand?
                Playlist basePlaylist = Audio68018_PlaylistManager.getCurrentPlaylist();
                // An EXPAND sent before any LOAD or setCurrentPlaylist finds nothing to build from
                // and ends here.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Get base playlist ID
                    String playlistID = basePlaylist.getId();

                    // Get extras - files/titles/descriptions/type res IDs, also filename; also whether or not to do store afterwards.
                    Playlist playlist = null;
                    // Missing resource IDs default to 0. An ID that names no string array makes
                    // getStringArray throw Resources.NotFoundException, which is not caught in
                    // this method.
                    int filesResID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean storeAfterwards = false;
                    String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME, which is null, passes this test too, so
                    // SAVE_AFTER_EXPANDING is still read, and savePlaylist then rejects the null
                    // name with ERROR_SAVING. An empty name keeps storeAfterwards false.
                    if (!"".equals(filename)) {
                        storeAfterwards = intent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Expand now
                    if (cancelled) {
                        // A CANCEL seen before any work starts ends the intent, and the return
                        // skips the result checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else {
                        // Expand track titles/descriptions.
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand can cancel it from the
                                // main thread while the chain below runs; the builder starts from
                                // the base playlist's ID and name.
                                expander =
                                        new PlaylistBuilder(basePlaylist.getId(),
                                                            basePlaylist.getName());
                                if (expander != null) {
                                    // All four arrays are fetched before the chain starts. The
                                    // chain copies tracks, playback position, current track index
                                    // and repeat mode from the base playlist, passes the arrays to
                                    // expandTracks, and build's result becomes the new playlist.
                                    String[] trackFiles = resources.getStringArray(filesResID);
                                    String[] trackTitles = resources.getStringArray(titlesResID);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(typesResID);
                                    playlist =
                                            expander
                                                    .withTracks(basePlaylist.getTracks())
                                                    .withPlaybackPosition(basePlaylist.getPlaybackPosition())
                                                    .withCurrentTrackIndex(basePlaylist.getCurrentTrackIndex())
                                                    .withRepeatMode(basePlaylist.getRepeatMode())
                                                    .expandTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // We were cancelled?
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is tested before the result, so a CANCEL during the chain
                        // reports CANCELLED_EXPANDING even if build returned a playlist, and the
                        // shared playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        // Expanding completed, all good, store info about it
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before sending, so receivers of
                            // PLAYLIST_EXPANDED can read the expanded playlist through
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // Want us to store it also?
                        if ((storeAfterwards) && (playlist != null)) {
                            // The save runs inside the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
                            // PLAYLIST_SAVED or ERROR broadcast follows PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when getResources gave null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even when savePlaylist will reject its inputs and switch to
                // ERROR_SAVING, for example when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio68018_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
       }
    }

    // A CANCEL intent cancels every operation in progress and stops the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent. The volatile fields make
        // the new values visible to that thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.CANCEL".equals(action)) {
                // LOAD and EXPAND check this flag after their work. Here the store is marked
                // cancelled whatever the status, whereas onDestroy spares a store while the status
                // is SAVING.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which then runs onDestroy.
                stopSelf();
            }
        }

        // CANCEL is passed on as well, so it is queued and later reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
