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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * its own thread. 
 */
public class Audio68030_PlaylistManager extends IntentService {

    /**
     * current playlist being played/displayed
     */
    private static Playlist currentPlaylist = null;

    /**
     * loader, serializer and de-serializer for playlist
     */
    private volatile PlaylistStore store;

    /**
     *  flag to indicate if cancel has been invoked on this playlist manager instance
     */
    private volatile boolean cancelled;

    /**
     * last status recorded by the this instance of the playlist manager, cached here,
     * as well as saved in the shared preference settings of the mobile device
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * expands a playlist from a source list of audio, text, and image file-names
     * (and their titles, descriptions and track-types)
     */
    private volatile PlaylistBuilder expander;



    public Audio68030_PlaylistManager() {
        // The name given to super names the worker thread. Intents reach onHandleIntent one at a
        // time, in the order they arrived.
        super("Audio68030_PlaylistManager");
    }


    /**
     * return reference to the current playlist
     *
     * @return reference to the current playlist being played/displayed
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it is shared by every instance of this class and outlives each
        // service run. It is not shared with the other manager class.
        return currentPlaylist;
    }


    /**
     * load a playlist from a file
     *
     * @param fileName the playlist file to be loaded
     * @param maxAge maximum age of the playlist file in milliseconds (0 or less for no limit)
     * @return the newly loaded playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // create a file-store to load the playlist from disk
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Time is taken before opening, so time spent opening the file does not add to its
                // age.
                long now = System.currentTimeMillis();

                // A missing file is reported as NOT_FOUND because its exception, a subclass of
                // IOException, is caught first. Any other I/O failure becomes ERROR_LOADING.
                store.open(this, fileName);

                // load playlist, only if the store has not failed, and not been cancelled
                if (!store.isCancelled() && !store.isFailed()) {
                    // is the playlist '*now* older than the max-age param provided to us?
                    long age = now - store.timestamp;
                    // A negative age means the stored timestamp is later than now, and with a
                    // limit set that counts as stale too. With maxAge 86400000 (24 hours), a file
                    // written 90000000 ms ago is stale and one written 3600000 ms ago is read. A
                    // maxAge of 0 or less skips the check, even for future timestamps.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // deserialize the playlist
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundEx) {
                // the file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * determines the status reported most recently by this playlist manager (saved in the
     * shared preferences of the app). Returns the tasks's current status.
     *
     * @param wrapper context wrapper to get access to the shared preference setting of the app
     * @return the current status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Until a status has been saved, callers get UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences("com.BelvaRix.Aghani.Audio68030.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * set the current playlist to the playlist provided
     *
     * @param newPlaylist the input playlist (empty/null to clear the current playlist)
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }



    /**
     * save the playlist provided to the file with the name provided
     *
     * @param playlist the playlist to be saved (must not be empty/null)
     * @param fileName the file to what name the playlist must be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, skips the write and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // From here the store holds the playlist being written, so onDestroy and CANCEL act on
            // this write store.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.writePlaylist(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast an intent to say the playlist file has been saved,
                // along with the file-name of the playlist that was saved
                Intent broadcast = new Intent();
                broadcast.setAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_SAVED");
                // Every category on an intent must appear in a receiver's filter, so receivers of
                // these broadcasts must list CATEGORY_DEFAULT.
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Extra keys are the same for both manager classes, while the actions carry the
                // class number, so receivers tell the managers apart by action.
                broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // coming here on failure to write to the file, send a broadcast notification
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * save the status of the playlist manager in the shared preference settings of the app
     *
     * @param newStatus the newly reported status of the playlist manager
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The preference file name belongs to this class alone, so each manager class keeps its
        // own status. readStatus must use the same name.
        SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.Audio68030.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor pref_editor = preferences.edit();
            if (pref_editor != null) {
                pref_editor.putString("STATUS", newStatus.name());
                // commit() writes before returning, so readStatus called from elsewhere right
                // after sees this value.
                pref_editor.commit();
            }
        }
    }


    /**
     * broadcast an intent to say the playlist could not be loaded, expanded or saved
     *
     * @param fileName the name of the file that could not be saved or loaded
     * @param playlistId the id of the playlist that was being expanded / saved
     */

    private void broadcastError(String fileName, String playlistId) {
        // use the status of the playlist manager, to generate the appropriate broadcast intent
        Intent broadcast = new Intent();
        broadcast.setAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The kind of error travels only as this status name, so setStatus must be called before
        // this method, as every caller here does.
        broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }


    /**
     * static method to ask the playlist manager if a playlist
     * is being expanded by a parallel thread of execution
     *
     * @param wrapper android context wrapper (provides access to shared preference settings)
     * @return true if the last reported status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * static method to ask the playlist manager if a playlist
     * is being loaded or expanded by a parallel thread of execution
     *
     * @param wrapper android context wrapper (provides access to shared preference settings)
     * @return true if the last reported status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus curr_status = readStatus(wrapper);
        return (
            (curr_status == PlaylistStatus.LOADING) ||
            (curr_status == PlaylistStatus.EXPANDING)
        );
    }


    /**
     * static method to ask the playlist manager if a playlist
     * is being saved or expanded by a parallel thread of execution
     *
     * @param wrapper android context wrapper (provides access to shared preference settings)
     * @return true if the last reported status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus curr_status = readStatus(wrapper);
        return (
            (curr_status == PlaylistStatus.SAVING) ||
            (curr_status == PlaylistStatus.EXPANDING)
        );
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * called when the playlist manager is about to be destroyed.
     * must cancel any pending I/O operations
     */
    @Override
    public void onDestroy() {
        // set the playlist store cancel flag to true (unless we're saving a playlist, in which
        // case we cannot cancel a save - we have to finish the task)
        if ((status != PlaylistStatus.SAVING) &&
            (store != null) &&
            (store.isPending() || store.isRunning())
        ) {
            store.state = TaskState.CANCELLED;
        }

        // ask the playlist expander to cancel
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours. Sending 0 or
                // a negative value turns the age check off.
                final long maxAge = intent.getLongExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && ! "".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist read
                    // just before a cancel is dropped and the current playlist stays as it was.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // broadcast an intent to say the playlist file has been loaded (or not),
                        // along with the file-name of the playlist that was loaded.
                        // set the new playlist as the current playlist the activity is to display
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist in response see the new
                                // one.
                                setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or FRESH if the read gave null.
                            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }


            if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so one must already be set. Otherwise
                // ERROR_EXPANDING is broadcast with neither file name nor id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept before expansion, so error broadcasts name the playlist being
                    // expanded whatever becomes current later.
                    final String playlistId = playlist.getId();

                    // A missing resource-id extra reads as 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING. Only an empty name turns saving off here.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);

                                newPlaylist = expander
                                    .withDescription(playlist.getDescription())
                                    .with(playlist.getImage())
                                    .with(playlist.getCreated())
                                    .with(playlist.getUpdated())
                                    .addTracks(files, titles, descs, types)
                                    .build();
                            }
                        }
                    }


                    // constructing the playlist could be cancelled - take care of this
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if ((expander != null) && expander.isCancelled()) {
                        // The builder can be cancelled mid-build from onStartCommand or onDestroy.
                        // Whatever it returned is then dropped and the current playlist kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // broadcast an intent to say the playlist has been expanded and updated
                        // along with the id of the playlist that was expanded
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                                sendBroadcast(broadcast);
                            }

                            // Saving comes after the EXPANDED broadcast, so status moves
                            // EXPANDING, EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }


            if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the arguments are checked. savePlaylist sets it again and
                // then replaces it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    Audio68030_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME")
                );
                return;
            }


            // cancel the current load/expand task (if any) in progress
            if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.CANCEL".equals(action)) {
                // we can only cancel an unfinished load or expand operation
                // cancelling a save operation is not without risks
                return;
            }
        }
    }


    /**
     * override the regular method to handle this android intent (to add support
     * to cancel the current on-going load or expand operation (if any)
     *
     * @param intent intent to launch this service
     * @param flags start-flags
     * @param startId start-id
     * @return integer indicating what happens when we get killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // is the intent actually a cancellation notice ?
        if (intent != null) {
            String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread, so a cancel has to be flagged here to reach a running load or expand.
                // The queued CANCEL intent is only handled after that work ends. The flag is never
                // cleared, so every later intent this instance handles sees it.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even when other start requests are
                // queued, so onDestroy follows and intents still waiting are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
