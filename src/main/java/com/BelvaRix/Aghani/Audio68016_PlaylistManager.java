/*
 * Handles playlist LOAD, EXPAND and SAVE intents one by one on an IntentService worker thread,
 * announcing each result by broadcast. A static field holds the working playlist. LOAD replaces it
 * with what a PlaylistStore reads, and EXPAND rebuilds it through a PlaylistBuilder from four
 * string-array resources, optionally saving afterwards. SAVE writes it out through a fresh store.
 * Every stage stores a PlaylistStatus both in a field and in private SharedPreferences, where
 * readStatus and the is* helpers let other components poll it. CANCEL is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the live store or builder, then
 * stops the service.
 */
package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68016_PlaylistManager extends IntentService {

    /**
     * Static, so it survives beyond one service instance; the worker thread replaces it on LOAD
     * and EXPAND, and SAVE writes what it holds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * volatile since it is written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    /**
     * Once CANCEL sets it, nothing resets it, so every later LOAD or EXPAND on this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio68016_PlaylistManager() {
        super("Audio68016_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Gives back a playlist only if the data loads, is non-empty and valid, and passes the age
     * test. Otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in status, or
     * leaving status untouched for an empty or invalid store.
     */
    private Playlist loadPlaylist(String from, long maxAge) {
        Playlist result = null;

        store = new PlaylistStore();
        if (store != null) {
            long now = 0;
            try {
                now = System.currentTimeMillis();
                store.load(this, from);
                if (!store.isEmpty() && !store.isInvalid()) {
                    long age = now - store.lastModified;
                    // The test is off when maxAge is zero or negative. Example: maxAge 1000 and
                    // lastModified 1500 ms in the past give age 1500, which exceeds 1000, so STALE
                    // and null. A lastModified ahead of now yields a negative age and counts as
                    // stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Must precede the IOException catch because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Gives UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException for text
     * that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.BelvaRix.Aghani.Audio68016.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Requires a playlist and a non-empty name. If either is missing, or save throws IOException,
     * it sets ERROR_SAVING and broadcasts an error that includes the name when it is not null.
     */
    private void savePlaylist(Playlist playlist, String to) {
        if (playlist != null && to != null && !"".equals(to)) {
            // SAVING precedes the new store, so onDestroy will not cancel this write, though a
            // CANCEL via onStartCommand still marks the store cancelled.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, to);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", to);
                sendBroadcast(i);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(to, null);
    }
    /**
     * commit is synchronous, so another component's readStatus sees this value as soon as the call
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.Audio68016.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra reads the field, so the matching setStatus call has to come first.
     */
    private void broadcastError(String to, String id) {
        Intent i = new Intent();
        i.setAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
        if (to != null)
            i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", to);
        if (id != null)
            i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(i);
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts here as well, and in isSaving below.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Invoked on the main thread as the service stops, possibly mid-onHandleIntent on the worker;
     * a store write under SAVING is left running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting()))
            store.state = TaskState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }
    /**
     * Called on the worker thread for each queued intent in turn; every branch records a busy
     * status before starting work so pollers can see it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                // The default is used only when the extra is missing; a value of zero or less
                // accepts data of any age.
                long maxAge = intent.getLongExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // An empty store is reported as CANCELLED_LOADING, and a CANCEL that arrived
                    // during loading overrides a successful read.
                    if (cancelled || (store != null && store.isEmpty()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            i = new Intent();
                            i.setAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loaded;
                            i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // loadPlaylist gave null; STATUS names STALE, NOT_FOUND or ERROR_LOADING,
                        // or LOADING if the store was invalid.
                        i = new Intent();
                        i.setAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist current = currentPlaylist;
                if (current != null) {
                    String id = current.getId();
                    // An absent extra yields 0; every id has to name a string-array resource,
                    // since getStringArray throws Resources.NotFoundException otherwise.
                    int resIDOfFiles = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIDOfTitles = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIDOfDescriptions = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIDOfTypes = intent.getIntExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME");
                    // A null name passes this test, and savePlaylist then sets ERROR_SAVING.
                    boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches only a CANCEL received before this point; one arriving while
                    // building is detected through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(current.getId(), current.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(resIDOfFiles);
                                String[] titles = resources.getStringArray(resIDOfTitles);
                                String[] descriptions = resources.getStringArray(resIDOfDescriptions);
                                String[] types = resources.getStringArray(resIDOfTypes);
                                // Title, artist, album and path come from the current playlist and
                                // tracks from the four arrays; the main thread can cancel this
                                // build via onDestroy or CANCEL.
                                expanded = expander
                                        .setTitle(current.getTitle())
                                        .setArtist(current.getArtist())
                                        .setAlbum(current.getAlbum())
                                        .setPath(current.getPath())
                                        .setTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Prevents the cancellation already broadcast above from being reported again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        // If a save follows, SAVED or ERROR_SAVING overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            i = new Intent();
                            i.setAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, as in LOAD, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(i);
                        }
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // Either getResources or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.SAVE".equals(action)) {
                // With valid input savePlaylist sets SAVING once more; without a current playlist
                // or a name it jumps to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME"));
            } else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread ahead of queuing, which lets CANCEL take effect while the worker
     * handles an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) store.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stops the service whatever is still queued, which leads to onDestroy.
                stopSelf();
            }
        }
        // CANCEL is queued for onHandleIntent anyway, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
