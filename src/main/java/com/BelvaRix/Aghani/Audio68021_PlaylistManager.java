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
* The playlist manager is responsible for loading the playlist file,
* expanding it, and saving an expanded playlist to a file.
*
* After playlist processing you should receive an intent. See the
* associated static strings.
*
* To find out the status of the playlist manager,
* use Audio68021_PlaylistManager.readStatus(this)
*
*/
public class Audio68021_PlaylistManager extends IntentService {

    // Status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A cancelled request will not be allowed to continue
    private volatile boolean cancelled;

    // The currently active playlist store object if any.
    private volatile PlaylistStore playlistFile;

    // The currently active playlist expander object if any.
    private volatile PlaylistBuilder expander;

    // The current playlist.
    // It is null until a playlist has been loaded
    // or successfully expanded.
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives this service instance and other components can read it
     * while the service is stopped.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Action and broadcast names carry the class number, but the extra keys below do not, so they
     * are shared with Audio68020_PlaylistManager.
     */
    public static final String                              // Actions for messages to the service:
        ACTION_EXPAND = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.EXPAND",
        ACTION_LOAD = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.LOAD",
        ACTION_SAVE = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.CANCEL";
    public static final String                              // String extras and prefs
        EXTRA_FILENAME = "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
        EXTRA_FILES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_PLAYLIST_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
    public static final String                              // General API extras
        EXTRA_MAX_AGE_MILLISECS = "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String                              // Broadcasts:
        ACTION_BROADCAST_LOADED = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_LOADED",
        ACTION_BROADCAST_NOT_LOADED = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        ACTION_BROADCAST_EXPANDED = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        ACTION_BROADCAST_SAVED = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_SAVED",
        ACTION_BROADCAST_ERROR = "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.ERROR";

    /**
     * One preference file per manager, so the numbered managers do not overwrite each other's
     * status.
     */
    private static final String PREFS_FILENAME = "com.BelvaRix.Aghani.Audio68021.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio68021_PlaylistManager() {
        // Names the worker thread.
        super("Audio68021_PlaylistManager");
    }


    /**
    * Loads the requested playlist from a file in primary internal storage.
    * @return the loaded playlist, or null if unsuccessful.
    * @param playlistFilename The playlist filename in primary internal storage.
    * @param maxAgeMillis The length of time in milliseconds before a playlist should
    * be refreshed. If <=0 the age of the playlist is ignored.
    */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist playlist = null;

        // Can't load file unless we have the playlist store object to do it.

        this.playlistFile = new PlaylistStore();
        if (playlistFile != null) {

            try {

                // Taken before loading so time spent reading the file does not count toward the
                // playlist's age.
                long referenceTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFilename);
                // If the store reports cancelled without throwing, null is returned and the status
                // stays as the caller left it; if it failed, the status is set to ERROR_LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) { // not cancelled or failed

                    // Is the playlist too old to be used (i.e. should it be refreshed?).
                    // The age is determined from the time stamp of the stored playlist.

                    long playlistAge = referenceTimeMillis - playlistFile.timestampMillis;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // maxAgeMillis 86,400,000, a playlist 90,000,000 ms old is STALE, and one
                    // 3,600,000 ms old is FRESH.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {

                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!this.playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
    * Reads the last status from the shared preferences.
    * @param wrapper
    * @return the last stored status,
    * or UNKNOWN if no status has been stored yet.
    */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, status.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    //
    // Sets the current playlist.
    //
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
    * Saves the playlist in primary internal storage.
    * @param playlist to save
    * @param playlistFilename
    */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // The filename, possibly null, is passed on; broadcastError omits a null filename.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // Persisting SAVING here is what keeps onDestroy from cancelling the store during the
        // save.
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new PlaylistStore(playlist);
        if (playlistFile == null) {
            return;
        }

        try {

            playlistFile.save(this, playlistFilename);

            // Set status
            setStatus(PlaylistStatus.SAVED);

            // Broadcast confirmation.
            final Intent confirm = new Intent();
            confirm.setAction(ACTION_BROADCAST_SAVED);
            confirm.addCategory(Intent.CATEGORY_DEFAULT);
            confirm.putExtra(EXTRA_FILENAME, playlistFilename);
            sendBroadcast(confirm);

        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
    * Sets the latest status of the playlist manager.
    * @param statusInput The new status.
    */
    private void setStatus(PlaylistStatus statusInput) {

        // Retain in member variable for fast access during the lifetime of the intent service
        status = statusInput;

        // Store in shared preferences so that readStatus can find it.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, statusInput.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status once this returns. It blocks the calling thread, which is the worker
                // thread here.
                editor.commit();
            }
        }
    }


    /**
    * Broadcasts an error status.
    * @param filename the name of the file to associate with the error, or null.
    * @param playlistId the identifier of the playlist to associate with the error, or null.
    */
    private void broadcastError(String filename, String playlistId) {

        final Intent confirm = new Intent();
        confirm.setAction(ACTION_BROADCAST_ERROR);
        confirm.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before broadcastError.
        confirm.putExtra(EXTRA_STATUS, status.name()); // The enum constant name for the StringExtra
        if (filename != null) {
            confirm.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            confirm.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(confirm);
    }


    /**
    * @return true if the last status is EXPANDING, else false.
    * @param wrapper
    */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the persisted status, not the field, so it works without a running service. A
        // process killed mid-request leaves its last status, such as EXPANDING, in place.
        PlaylistStatus statusInput = readStatus(wrapper);
        return statusInput == PlaylistStatus.EXPANDING;
    }

    /**
    * @return true if the last status is LOADING or EXPANDING, else false.
    * @param wrapper
    */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus statusInput = readStatus(wrapper);
        return statusInput == PlaylistStatus.LOADING || statusInput == PlaylistStatus.EXPANDING;
    }

    /**
    * @return true if the last status is SAVING or EXPANDING, else false.
    * @param wrapper
    */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus statusInput = readStatus(wrapper);
        return statusInput == PlaylistStatus.SAVING || statusInput == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {

        super.onCreate();
    }


    /**
     * Runs on the main thread while the worker thread may still be inside a request.
     */
    @Override
    public void onDestroy() {

        // Cancel ongoing load, if any (unless saving)
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // Skipped while SAVING so destruction does not cancel a save in progress.
            playlistFile.state = TaskState.CANCELLED;
        }
        // Cancel ongoing expansion, if any
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
    * Processes incoming requests to load, expand, or save the current playlist.
    *
    * A cancelled request will not be allowed to continue.
    *
    * A broadcast follows each LOAD, EXPAND and SAVE request.
    *
    * @param intent
    * The argument intent will have the following action, plus the listed action-dependent extras.
    * These are constants defined in this class, prefixed EXTRA_.
    *
    *<ul>
    * <li>The LOAD action loads a playlist,
    *       <ul>
    *        <li>FILENAME - The filename in primary internal storage.</li>
    *        <li>MAX_AGE_MILLISECS - The maximum age of the stored playlist, in milliseconds. </li>
    *       </ul>
    *    </li>
    *
    * <li>The EXPAND action expands the current playlist.
    * FILES_RES_ID - The id of the resource containing the file ids.
    * TITLES_RES_ID - The id of the resource containing the file's human-readable titles.
    * DESCRIPTIONS_RES_ID - The id of the resource containing the file's descriptions.
    * TRACK_TYPES_RES_ID - The id of the resource containing the file's types.
    * SAVE_AFTER_EXPANDING - If true the expanded playlist will be saved to the file whose name is in
    * the extra EXTRA_FILENAME.</li>
    *
    * <li>The SAVE action saves the current playlist in primary internal memory.
    * <ul>
    * <li>FILENAME The filename in primary internal storage.</li>
    * </ul>
    * </li>
    *
    *<li>The CANCEL action cancels the current processing.
    * The service will not respond with any broadcast.</li>
    *</ul>
    */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers queued intents one at a time on a single worker thread, so loads,
        // expansions and saves never overlap within one instance.
        if (intent != null) {

            final String action = intent.getAction();

            // Load

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get parameters

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an
                // int before widening to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                 // Load the playlist
                 Playlist loadedPlaylist;
                 // A missing or empty filename is reported through broadcastError rather than as
                 // NOT_LOADED.
                 if (playlistFilename == null || "".equals(playlistFilename)) {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                 }
                 else {
                    loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                 }

                // The load counts as cancelled if the service, the store
                // or the expander was cancelled.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Checked after the load returns because cancel can arrive from the main
                    // thread at any time. A playlist that loaded fine is then discarded, and
                    // currentPlaylist keeps its previous value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Broadcast loading status of the file.

                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {

                        // Broadcast success with the name of the loaded file.
                        final Intent confirm = new Intent();
                        confirm.setAction(ACTION_BROADCAST_LOADED);
                        confirm.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load; a stale or
                        // missing file leaves the previous one in place.
                        currentPlaylist = loadedPlaylist;
                        confirm.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(confirm);
                    }
                }
                else {

                    final Intent confirm = new Intent();
                    confirm.setAction(ACTION_BROADCAST_NOT_LOADED);
                    confirm.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    confirm.putExtra(EXTRA_STATUS, status.name()); // The enum constant name for the StringExtra
                    confirm.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(confirm);
                }
            }

            // Expand

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Before we can expand a playlist, we need the playlist source in memory!
                // The currentPlaylist is that source.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) { // can't expand unless we have a playlist

                    String playlistId = playlist.getId();

                    // Get the parameters of the playlist

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra yields 0, which names no resource. getStringArray then
                    // throws Resources.NotFoundException, which is not caught here.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Check if the expanded playlist should be saved.
                    // However, the expanded playlist is NEVER saved if an empty filename was provided
                    // to receive the expanded playlist!
                    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveExpandedPlaylist = !("".equals(expandedPlaylistFilename)) && savePlaylist;

                    // Check if expansion was cancelled before it even started...
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        // Reached when CANCEL arrived while an earlier request was being handled,
                        // so expansion is not attempted.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        expandedPlaylist = null;
                    }

                    else if (playlist != null) {         // we have a playlist to expand...

                        // Get the resources used by all expander calls.
                        Resources res = this.getResources();
                        if (res != null) {                   // ...and we have resources

                            // Builder seeded with the source playlist's id and title.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {

                                // Get the parameters to expand the playlist

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the details of the source playlist and add the tracks.
                                expandedPlaylist = expander
                                        .withDescription(playlist.getDescription())
                                        .withArtwork(playlist.getArtwork())
                                        .withCategory(playlist.getCategory())
                                        .withLanguage(playlist.getLanguage())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else {                          // can't expand without the expander
                                expandedPlaylist = null;
                            }
                        }
                        else {                              // can't expand without resources!
                            expandedPlaylist = null;
                        }
                    }
                    else {                                  // can't expand without a playlist!
                        expandedPlaylist = null;
                    }

                    // Cancelled?
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // A builder cancelled during build overrides its result. The expanded
                        // playlist is discarded and currentPlaylist is unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Not cancelled!

                    else if (expandedPlaylist != null) { // expansion successful?
                        // A requested save overwrites EXPANDED straight away, so readStatus then
                        // reports SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast the expanded playlist
                            if (expandedPlaylist != null) {
                                final Intent confirm = new Intent();
                                confirm.setAction(ACTION_BROADCAST_EXPANDED);
                                confirm.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist see
                                // the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                confirm.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(confirm);
                            }

                            // Save the expanded playlist if requested.
                            // If the save fails, the playlist object is still in place.
                            if (saveExpandedPlaylist) {
                                // Runs after the EXPANDED broadcast, so receivers get two
                                // broadcasts: EXPANDED, then SAVED or ERROR.
                                savePlaylist(expandedPlaylist,
                                        expandedPlaylistFilename);
                            }
                    }
                    else {                               // expansion unsuccessful
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }                                                   // playlist was null
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no source playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }

            }

            // Save

            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again once its checks pass, or ERROR_SAVING if they
                // fail.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, playlistFilename);
            }

            // Cancel

            else if (ACTION_CANCEL.equals(action)) {

                // NOP
                // Cancelling is handled in onStartCommand; the status is kept.
            }
        }
    }


    /**
     * Runs on the main thread as each start request arrives, before IntentService queues the
     * intent. CANCEL therefore takes effect even while onHandleIntent is busy with an earlier
     * request on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the running service is asked to cancel, stop all processing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Never cleared, so every request still queued for this instance is treated as
                // cancelled. Only a newly created instance starts with false.
                cancelled = true;

                // Cancel the active store and expander
                if (playlistFile != null) { playlistFile.state = TaskState.CANCELLED; }
                // playlistFile and expander are volatile because the worker thread assigns them
                // and this main-thread code cancels them.
                if (expander != null) { expander.cancel();}

                // Stop the service
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
