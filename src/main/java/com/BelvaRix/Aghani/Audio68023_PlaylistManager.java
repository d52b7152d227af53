package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages playlists.
 */
public class Audio68023_PlaylistManager extends IntentService {

    /**
     * Each manager keeps its status in its own preferences file, so the two managers never
     * overwrite each other's state. The EXTRA_ keys below are the same strings in both managers.
     * Only the action and broadcast names tell them apart.
     */
    public static final String PREFS_NAME = "com.BelvaRix.Aghani.Audio68023.PlaylistManager";

    public static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.BelvaRix.Aghani.Audio68023.PlaylistManager.broadcast.ERROR";

    /**
     * Parameter of a broadcast.
     *   Contains the status of a playlist.
     */
    public static final String EXTRA_STATUS = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";

    /**
     * Parameter of a broadcast.
     *   Contains a playlist's identifier.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum age (milliseconds) of a loaded playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the playlist file.
     *   Used as an input parameter to specify the playlist file to be loaded, or
     *   as an output parameter in responses to a load request.
     */
    public static final String EXTRA_PLAYLIST_FILENAME = "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME";

    /**
     * Resource identifier of a tracks string array resource.
     *   Specifies the files selected to build a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource identifier of tracks string array resource.
     *   Specifies the titles of tracks comprising a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource identifier of tracks string array resource.
     *   Specifies the descriptions of tracks comprising a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource identifier of tracks string array resource.
     *   Specifies the track types of tracks comprising a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Flag to indicate if a playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANSION = "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static, so the playlist outlives a single service instance. EXPAND and SAVE work on
     * it. Only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing clears it. Every later LOAD or EXPAND handled by
     * this instance therefore reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio68023_PlaylistManager() {
        super("Audio68023_PlaylistManager");
    }

    /**
     * Returns a reference to the current Playlist object.
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads an existing play list file.
     * If successful, returns the loaded Playlist object.
     * If unsuccessful, returns null.
     * @param fileName  Name of the file to load from.
     * @return playlist
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        store = new PlaylistStore();

        if (store != null) {
            // FileNotFoundException is caught ahead of IOException, its superclass. A missing file
            // reports NOT_FOUND and any other read error reports ERROR_LOADING.
            try {
                // The time is taken before loading, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                store.load(this, fileName);

                // If the store was cancelled during load, or had already finished, nothing is read
                // and the status stays LOADING.
                if (!store.isCancelled() && !store.isFinished()) {

                    // A maxAgeMilliseconds of zero or less turns the age check off. A negative
                    // age, where the timestamp is later than now, counts as stale. For example,
                    // with the default of 86400000 ms (24 hours), a file stamped 25 hours ago has
                    // an age of 90000000. It is rejected as STALE and null is returned.
                    long age = now - store.timestamp;

                    // Load playlist file only if it is new enough.
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the PlaylistManager saved in persistent storage (shared preferences).
     * If the status object does not exist, its value is set to UNKNOWN.
     *
     * @return previously saved status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The name must match the one setStatus writes to.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                String name = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                ret = PlaylistStatus.valueOf(name);
            }
            else {
                ret = PlaylistStatus.UNKNOWN;
            }
        }

        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio68023_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist in the data store.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, or a null or empty file name, skips the write. It ends in ERROR_SAVING
        // with an error broadcast that may carry a null file name.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {

            // SAVING is set before the write so that onDestroy leaves this store running.
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistStore(playlist);

            if (store == null) {
                return;
            }
            try {
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intentMessage = new Intent();
                intentMessage.setAction(BROADCAST_PLAYLIST_SAVED);
                intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                intentMessage.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                sendBroadcast(intentMessage);
                return;
            } catch (IOException ioex) {
                // After an IOException, control falls through to the ERROR_SAVING branch below.
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets and saves the status of the PlaylistManager in private preferences.
     * @param value  New status.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set first because broadcastError reports status.name() in EXTRA_STATUS.
        status = value;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putString(STATUS_KEY, value.name());
                    // commit() writes synchronously, so readStatus in any component sees the new
                    // value as soon as this returns.
                    editor.commit();
                }
        }
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent intentMessage = new Intent();
        intentMessage.setAction(BROADCAST_ERROR);
        intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status field, so callers set the status before calling.
        intentMessage.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intentMessage.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistID != null) {
            intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intentMessage);
    }

    /**
     * These helpers read the persisted status, so other components can query progress without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Do not cancel save operation.
        // Allow it to completely finish the operation.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending())) {
            // The store is cancelled only outside SAVING, so a write in progress runs to
            // completion.
            store.state = TaskState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isWorking())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            //
            // Load Action
            //
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work, so isLoadingOrExpanding reports the
                // load at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylistFile(fileName, maxAgeInMilliseconds);

                    // Cancellation is checked after loading because the flag can be set on the
                    // main thread while the load runs. A builder cancelled by an earlier expansion
                    // in this instance also makes this load report cancellation.
                    if (!cancelled &&
                        ((store == null) || !store.isCancelled()) &&
                        ((builder == null) || !builder.isCancelled())) {

                        // If the playlist has been loaded do something.
                        if (playlist != null) {

                            // Notify requesting activity that the playlist loaded.
                            if (playlist != null) {
                                // The current playlist is replaced only on success. A failed or
                                // stale load keeps the previous one.
                                Intent intentMessage = new Intent();
                                intentMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentMessage.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set current default playlist.
                                currentPlaylist = playlist;

                                intentMessage.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                                sendBroadcast(intentMessage);
                            }
                        }
                        else {
                            // Notify requesting activity of failure to load.
                            Intent intentMessage = new Intent();
                            intentMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS carries the reason loadPlaylistFile recorded, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            intentMessage.putExtra(EXTRA_STATUS, status.name());
                            intentMessage.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                            sendBroadcast(intentMessage);
                        }
                    }
                    else {
                        // Notify requesting activity of cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A null or empty file name is rejected before any store is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }
            //
            // Expand Action
            //
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist. Without one, the request ends in
                // ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (basePlaylist != null) {

                    // The ID is read before building, so error broadcasts can name the base
                    // playlist even when building fails.
                    String basePlaylistID = basePlaylist.getId();

                    // A missing extra gives 0, which is never a valid resource identifier, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);


                    // A null file name passes this test, so doSave can be true. In that case
                    // savePlaylist rejects the name with ERROR_SAVING.
                    final boolean doSave = !"".equals(fileName)?
                                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false):
                                      false;

                    // If cancel action was called, cancel expanding the play list.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    }
                    else if (basePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName()  );

                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);

                                // Expand the play list.
                                playlist = builder
                                           .setTitle    (basePlaylist.getTitle())
                                           .setOwner    (basePlaylist.getOwner())
                                           .setPath     (basePlaylist.getPath())
                                           .setItems    (basePlaylist.getItems())
                                           .addTracks   (files, titles, descriptions, trackTypes)
                                           .build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over a built playlist, so a cancel
                    // during building always reports CANCELLED_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation was already reported above.
                    }
                    else if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Notify requesting activity that the playlist has been expanded.
                            Intent intentMessage = new Intent();
                            intentMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentMessage.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set current default playlist.
                            currentPlaylist = playlist;

                            // Receivers get only the ID. The expanded playlist itself is reached
                            // through getCurrentPlaylist.
                            intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(intentMessage);
                        }

                        // Save the playlist if requested.
                        if (doSave) {
                            // The current playlist was already replaced, so the playlist saved
                            // here is the one just broadcast. The status moves on from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistID);
                    }
                }
                else {
                    // A previously loaded play list is needed to expand the new play list.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            //
            // Save action
            //
            else if (ACTION_SAVE.equals(action)) {
                // The status is persisted at once so isSavingOrExpanding reports the save. With a
                // null playlist or file name it becomes ERROR_SAVING straight away.
                setStatus(PlaylistStatus.SAVING);

                // This always saves the current playlist. The intent supplies only the file name.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                savePlaylist(playlist, fileName);
            }
            //
            // Cancel action
            //
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. CANCEL therefore reaches
     * store and builder while onHandleIntent is still busy with an earlier intent on the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            //
            // Cancel Action
            //
            // Cancels the data load or expansion operation.
            // Replies to the request with a not loaded  or cancelled status.
            // Operation tries to finish as quickly as possible.
            //
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stop this service.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass. If it is ever handled,
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
