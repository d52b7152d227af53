/*
 * Shows a playlist of audio tracks taken from resource arrays, drives the bound AudioService by
 * starting it with play, pause, stop, previous and next intents, and uses the bound
 * AudioCacheService to download, delete and report cached copies. onStart binds both services and
 * registers four broadcast receivers. onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters. Between those two calls, the receivers work directly on the
 * package-visible fields and methods, such as playlist, seekBar, updateSeekBar and
 * refreshCacheStatus. An expandable playlist is loaded from a saved JSON file or expanded by
 * Audio68024_PlaylistManager, whose broadcasts install it; otherwise it is built directly. Repeat
 * and shuffle modes are kept in shared preferences and copied to both the activity's playlist and
 * the service's.
 */
package com.BelvaRix.Aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * Activity to display and control a list of streaming and local audio files.
 */
public class Audio68024 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Name of the saved playlist file. loadPlaylist, expandPlaylist and savePlaylist all pass it
     * to the playlist manager, so they read and write the same file.
     */
    static final String PLAYLIST_FILENAME = "Audio68024_playlist.json";

    /**
     * Dialog ids for showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills it each time it is shown.
     */
    private final static int ABOUT_DIALOG = 0;
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups.
    private final static int MENU_GROUP_ALARM = 3;
    /**
     * Group ids tell onContextItemSelected which action was picked. They share one switch with
     * RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, which also serve as group ids, so each
     * value has to stay distinct from those two and from every other group.
     */
    private final static int MENU_GROUP_SHARE_NOW_PLAYING = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_MANUAL_DOWNLOAD = 11;
    private final static int MENU_GROUP_MANUAL_QUEUE = 12;
    private final static int MENU_GROUP_DELETE_CACHED_COPY = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PAUSE = 15;
    private final static int MENU_GROUP_RESUME = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_STOPPED_POS = 18;
    private final static int MENU_GROUP_DELETE_QUEUED_TRACK = 19;

    /**
     * Shared by all instances. onCreate asks it whether the action bar's home button should act as
     * up.
     */
    private static HomeUpHelper sThemeHelper = new HomeUpHelper();
    private static boolean sShowControls = true;

    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the dialog's scroll
     * view while the dialog shows, and onCreate restores it.
     */
    int infoScrollY;
    /**
     * The six trackInfo strings feed the track info dialog. setTrackInfo fills them, and
     * onPrepareDialog shows each non-empty one in its own section. They survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The context menu sets it, and postTrackInfo or a
     * failed asset open clears it. onCreate treats a saved one as an interrupted fetch and then
     * does not wait for a saved playlist.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. onDestroy cancels it, and postTrackInfo drops the reference once
     * results arrive.
     */
    InfoTask infoTask;
    /**
     * URI of a live stream that hasNewHtml compares against; a matching URI gets empty metadata
     * instead of a fetch. Volatile makes a write on one thread visible to reads on another. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private Audio68024$AudioServiceReceiver audioReceiver;
    private Audio68024$SetRingtoneReceiver ringtoneReceiver;
    private Audio68024$PlaylistManagerReceiver playlistReceiver;
    private Audio68024$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cache sync task. refreshCacheStatus replaces it and onStop cancels it.
     */
    private Audio68024CacheSyncTask statusTask;
    /**
     * Root of the track info dialog's layout. onCreateDialog inflates it, and both onPrepareDialog
     * and onSaveInstanceState search it.
     */
    private View trackInfoView;
    /**
     * These flags gate context menu entries, checked both when the menu is built and when an entry
     * is chosen. shareMenuEnabled gates the share item of the options menu instead.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between getting the playlist through the manager (load or expand) and building it
     * directly. onRestart and onStop act only when it is true, and it survives recreation.
     */
    private boolean playlistExpandable;
    private boolean isRetained;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    /**
     * Refresh item of the options menu. It stays null until onCreateOptionsMenu finds it, and it
     * is null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress is requested before the refresh item exists, so onCreateOptionsMenu can
     * show it later. It is also kept across recreation.
     */
    private boolean showProgress;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it from whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Constructed along with the activity, so it posts to the thread that created the activity.
     * Track info results and errors reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioConnection(this);
    private ServiceConnection cacheConnection = new Audio68024CacheConnection(this);
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast statusToast = null;
    /**
     * Display rotation captured in onCreate. It stays -1 until then, or when there is no default
     * display.
     */
    private int rotation = -1;
    //@formatter:off
    int themeId = -1;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. The receivers read and replace it, and playTrack and onClick
     * hand this same object to the audio service.
     */
    Playlist playlist;
    /**
     * updateSeekBar looks the bar up again on each call, and onStop clears it.
     */
    SeekBar seekBar;
    /**
     * onStart sets cacheBindPending when it asks to bind the cache service. onStop unbinds when
     * either flag is set and clears both, so a bind still in flight is also undone.
     */
    boolean cacheServiceBound;
    boolean cacheBindPending;
    /**
     * Bound service references. Either may be null before binding completes or after teardown, so
     * uses check for null first or go through isServicePlayingPlaylist, which does.
     */
    AudioCacheService cacheService;
    AudioService audioService;
    CacheStore cacheStore;
    /**
     * Mirror of the current title text. setTrackTitle writes it, it is saved across recreation,
     * and the receiver compares it with no_track.
     */
    String statusText;
    boolean isBound = false;
    /**
     * When true, the next refreshList that finds both a playlist and a service may start track 0
     * and then clears the flag. onCreate resets it to false.
     */
    boolean needsListRefresh;
    boolean blinkVisible = false;
    /**
     * onStart binds the audio service only when neither isBound nor bindRequested is set, so a
     * second bind is not made while one is pending. onStop unbinds when either is set and clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * Player type read from preferences on each onStart.
     */
    private PlayerType streamKind = PlayerType.STREAM;
    /**
     * Added to list positions to give playlist indexes, and subtracted when scrolling to a track.
     * No code in this class assigns it, so it stays 0 and positions equal indexes.
     */
    private int listOffset;
    /**
     * Blink ticker. The receiver starts it when the service reports Paused and stops it on
     * Preparing, Stopped and Playing.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(
            new Audio68024BlinkTask(this));
    /**
     * Posted from updateSeekBar one second ahead, and only while the service is playing.
     */
    Runnable seekUpdater = new Audio68024ProgressUpdater(this);
    //@formatter:on

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (feed, artist, album)", leaving out empty parts. A shared URI is appended
        // after a space. Example: title "Song", no feed, artist "A", album "B" gives "Song (A,
        // B)". With no title the URI alone is used. A null item or an empty URI gives an empty
        // string, returned without the listening_to format.
        String nowPlaying = "";

        if (item != null) {
            // A non-empty title takes this branch. A null or empty title falls to the URI branch
            // below.
            nowPlaying = item.getTitle();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String feed = item.getFeed();
                String artist = item.getArtist();
                String album = item.getAlbum();
                boolean hasFeed = (feed != null && feed.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);

                if (hasFeed || hasArtist || hasAlbum) {
                    nowPlaying = nowPlaying + " (";
                    if (hasFeed) {
                        nowPlaying = nowPlaying + feed;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;

                        }
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isUriShared()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.getUri();
                }
            } else {
                // A null URI also lands in the else branch below and gives an empty string.
                nowPlaying = item.getUri();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = item.getUri();
                } else {
                    // Display nothing
                    nowPlaying = "";
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for the ringtone type only, that the
     * device has telephony. The first failed check shows a long toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist's audio folder and the type, and its
     * result comes back as a broadcast to the ringtone receiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String sdCardStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.getStreamType().isLiveStream()) {
                        // getTypeLabel names the type in the message. It throws for any value
                        // other than the three RingtoneManager types, which are the only ones
                        // passed here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds are
                        // allowed on a device without a phone.
                        if (!hasTelephony()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getAudioFolder());
                            intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved file, passing the age limit in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on the latter the receiver calls
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68024.PlaylistManager.action.LOAD", null,
                this, Audio68024_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing for a null list view. The first call creates the adapter around the current
     * playlist, and later calls hand the current playlist to the existing adapter.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68024);
                setListAdapter(adapter);
            } else {
                // The existing adapter is assumed to be a PlaylistAdapter; any other type throws
                // ClassCastException here.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position that savePositionState stored in this activity's own
            // preferences. With nothing saved, the list goes to row 0 at offset 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Redraws the rows and starts a fresh cache sync for them.
            refreshCacheStatus();

            // Starts track 0 when the service asks for auto-play, or when it is idle and holds a
            // different playlist. The flag is cleared only when both the playlist and the service
            // exist, so a call made before the service binds leaves it set for a later call.
            if (needsListRefresh) {
                if (playlist != null && audioService != null) {
                    boolean playlistIsLoaded = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isAutoPlayRequested()
                            || (audioService.isIdle() && !playlistIsLoaded)) {
                        playTrack(0);
                    }
                    needsListRefresh = false;
                }
            }
        }
    }

    /**
     * Fill in the track info fields from the item and its stream metadata, if any.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Compared by identity, so only the exact object returned by StreamMetadata.empty() counts
        // as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and current song "News" give "Radio", two line separators,
            // then "News". With an empty current song, the title stands alone.
            if (metadata.getCurrentSong().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline by a nonzero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate. Each line comes from a
            // string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for a freshly fetched item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps that URI to.
     */
    boolean hasCachedCopy(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Redraws the list with the cache's states and starts the task that brings them in line with
     * the player; a task still running is replaced.
     */
    void refreshCacheStatus() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (statusTask != null) {
            // A task from an earlier call is cancelled, with interruption allowed, before the new
            // one is created, so statusTask refers to the latest task.
            statusTask.cancel(true);
        }
        statusTask = new Audio68024CacheSyncTask();
        // The activity reference is set before execute, so the task has it from the start.
        statusTask.activity = this;
        statusTask.execute();
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's current track and state.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service has no
        // playlist yet, the new one is handed over without further checks.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebug();
                // Compares against the activity's playlist field. Both receiver paths assign that
                // field to the new playlist before calling, so there this compares the service
                // playlist with newPlaylist itself.
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    // When the service holds a different playlist altogether, it is left alone and
                    // the new playlist is not handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track in the new playlist. When the service
                    // playlist's index is valid and holds the service's current item, that same
                    // index is used. Otherwise the item is looked up in the new playlist by
                    // identity, then by URI. Example: the service's index is -1 and its current
                    // item sits at 5 in the new playlist, so index 5 is set.
                    int resumeIndex = audioServicePlaylist.getCurrentIndex();

                    // Make sure to restore the ready track on the audio service
                    // playlist to the new playlist.
                    if (resumeIndex == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(resumeIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            resumeIndex = newPlaylist.indexOf(item);
                            if (resumeIndex == -1) {
                                resumeIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            resumeIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(resumeIndex)) {
                        newPlaylist.setCurrentIndex(resumeIndex);
                    }
                }
                // Make the state of the new playlist the same as the old one.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // saveState is called right after setPlaylist, so the service's saved state is taken
            // with the new playlist in place.
            audioService.setPlaylist(newPlaylist);
            audioService.saveState();
        }
    }

    /**
     * Clears the task and the pending item first, so a later onSaveInstanceState no longer stores
     * the item as pending. It then posts TrackInfoShower with the parameter's item, which shadows
     * the cleared field.
     */
    void postTrackInfo(AudioItem pendingInfoItem,
                       StreamMetadata metadata) {
        infoTask = null;
        this.pendingInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoShower(this, pendingInfoItem, metadata));
        }
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other order show off. Nothing happens
     * when the layout lacks the indicator.
     */
    void updateShuffleIndicator(PlayOrder order) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {

            switch (order) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Sets the order on the activity's playlist and, for SHUFFLE, reshuffles it.
     */
    private void setShuffleMode(PlayOrder order, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same order. For SHUFFLE it is shuffled only when
        // hasSameOrder says its order differs from the activity playlist's newly shuffled one, or
        // when the activity has no playlist.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // Update audio service playlist order independent of
        // current playing playlist or not
        if (audioPlaylist != null) {
            audioPlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        // The mode is persisted under PLAYLIST_MODE in the AudioActivity preferences that
        // getPlaylistMode reads. commit writes synchronously, so the next read sees it.
        SharedPreferences sharedPreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode both show the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, whichever exist, then
     * updates the icon and persists REPEAT_MODE for getRepeatMode. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of the two buttons is visible: true shows pause and hides play, false does the
     * reverse. Each button is looked up on first use, and a missing one is skipped.
     */
    void updatePlayPauseButtons(boolean playPressed) {
        // Be sure updates only appear if the service is actually
        // playing a playlist.
        playPressed = playPressed && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPressed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPressed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String html) {
        // Null never counts as new, and neither does a value equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * chosen track.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        ListAdapter adapter = getListAdapter();
        // Requires the list adapter to be set, which refreshList does; the item is read from it by
        // the same index. A null item or a missing service stops here.
        AudioItem item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.saveState();
            // Auto-resume is turned off, then the service is started with its play action and the
            // index in TRACK_INDEX.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the view makes the next updateSeekBar reload the title from the service,
            // since it sets the title only while this view is null.
            trackTitleView = null;
            // When not yet bound, a bind is requested and no seek bar update is made here. When
            // bound, the bar is updated at once.
            if (!isBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reuses one Toast and only changes its text, instead of making a new toast for each message.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    final void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds an empty playlist carrying the fixed id, the stored modes and this class name, makes
     * it the manager's current playlist, and asks the manager to fill it from the four track
     * arrays and save it. The result arrives as PLAYLIST_EXPANDED; there the receiver installs the
     * filled playlist and hides the progress shown here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68024.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio68024_PlaylistManager.class);
        // Create the playlist to be expanded and make it current.
        Playlist playlist = new PlaylistBuilder(this)
                .setId("Audio68024/playlist_487197_499528_68024")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName())
                .build();
        if (playlist != null) {
            Audio68024_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio68024_track_files);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio68024_track_titles);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio68024_track_descriptions);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio68024_track_types);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // Just load the current playlist.
            refreshList(getListView());
        }
    }

    /**
     * Stores the text in statusText before showing it, so the receiver's no_track comparisons and
     * the saved state see the same value even when the view is missing.
     */
    final void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode, and it never returns null. The fallbacks below
     * therefore run only when getSharedPreferences returns null; they try the playlist, then the
     * service, then OFF.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. An unknown
     * stored name throws, and the fallbacks run only without preferences.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder order = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = PlayOrder.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the first visible row and its top offset for refreshList to restore with
     * setSelectionFromTop. Example: row 12 scrolled 30 pixels past the top saves 12 and -30. With
     * no rows shown, the top is 0.
     */
    private void savePositionState() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        // Save the playlist index position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current track are also saved, but only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them. The
     * receivers, prev, next, the seek bar and the button updates all use it as their gate.
     */
    final boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // TRUE if the device has a telephone (or the telephony service is unavailable), FALSE otherwise.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes the text from the service's now-playing text when it has a current track, ignoring
     * no_track, and adds the item's URI when shared. Otherwise the text comes from the playlist's
     * current item through buildNowPlayingText. Example: text "Song" with a shared URI gives the
     * listening_to string for "Song", a space, then the URI. With no usable text, a shared URI
     * alone is used.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            // Display audio service now-playing information
            String nowPlayingText = audioService.getNowPlayingText();
            String itemText = "";
            if (nowPlayingText != null && nowPlayingText.length() > 0
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isUriShared()) {
                itemText = "";
                if (nowPlaying.length() > 0) {
                    itemText = itemText + " ";
                }
                itemText = itemText + item.getUri();
                nowPlaying += itemText;
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
        }

        // Empty text falls back to the listening_to string with the app title.
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to,
                    ActivityHelper.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return intent;
    }

    /**
     * Shows the spinner in the refresh item if it exists. Otherwise it sets showProgress, so
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Also clears showProgress, so a request still waiting for the menu is dropped.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgress = false;
    }

    /**
     * Update the status of the seek bar to whether the audio service is playing or not.
     */
    final void updateSeekBar() {
        // Looks the bar up on every call, since onStop clears the field. The bar is enabled only
        // while the service plays this playlist; otherwise it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the seekbar and current time to reflect what the audio service is doing
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The maximum is the track's duration, so progress values are in the same unit
                    // as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the bar and time then show 0 and 0:00.
                    // A duration of -1 likewise gives a total of 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Only while playing does seekUpdater run after 1000 ms. A paused or stopped
                    // track is not polled.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(
                        this));

                // The buttons follow isPlaying rather than the last broadcast state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist to save is handed over through
     * setCurrentPlaylist just before the service starts, and the receiver ignores the
     * PLAYLIST_SAVED reply.
     */
    final void savePlaylist() {
        // Save the state of the playlist the audio service is using.
        Intent intent = new Intent(
                "com.BelvaRix.Aghani.Audio68024.PlaylistManager.action.SAVE", null, Audio68024.this,
                Audio68024_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio68024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int responseCode, final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and starts its current track,
                // or index 0 without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.saveState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));

                    intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean moved = false;
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the activity's playlist index moves and the list is redrawn,
                // without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to the previous track manually.
                        playlist.moveToPrevious();
                        moved = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (moved) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (viewId == R.id.next) {
                boolean moved = false;
                // Works like prev, moving forward with MANUAL as the reason when the service is
                // not playing this playlist.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to the next track manually.
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        moved = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (moved) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for each.
                PlayOrder shuffleMode = getPlaylistMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        // The item id is the list position given in onCreateContextMenu, and listOffset turns it
        // into a playlist index; the group id picks the action. An id of -1 and any unknown group
        // go to the superclass.
        boolean result = false;
        final int index = menuItem.getItemId();
        if (index != -1) {
            final int listIndex = listOffset + index;
            switch (menuItem.getGroupId()) {
            case RingtoneManager.TYPE_RINGTONE:
                result = true;
                // The enabled flags are checked again here, on top of the checks made when the
                // menu was built.
                if (ringtoneEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = true;
                if (notificationEnabled) {
                    setAsRingtone(listIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                result = true;
                if (alarmEnabled) {
                    setAsRingtone(listIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            case MENU_GROUP_SHARE_NOW_PLAYING:
                result = true;
                if (shareEnabled) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listIndex);
                        if (item != null) {
                            // Shares text for the chosen row's item, not for what is playing. An
                            // empty text falls back to the app title.
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityHelper.getAppTitle(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                result = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        item.getStreamType().isLiveStream();

                        // Only records the item and opens the progress dialog. onPrepareDialog
                        // then starts the fetch for it.
                        pendingInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                result = true;
                // PLAY and PAUSE both call playTrack for the chosen row.
                playTrack(listIndex);
                break;
            case MENU_GROUP_PAUSE:
                result = true;
                playTrack(listIndex);
                break;
            case MENU_GROUP_RESUME:
                result = true;
                // Acts only when the row is the current track of the playlist the service holds.
                // The service's state is saved and auto-resume is turned off before the pause
                // action is sent.
                if (audioService != null) {
                    if (playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(listIndex))) {
                        audioService.saveState();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                result = true;
                // Same gate as resume, but sends the service's stop action.
                if (audioService != null) {
                    if (playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(listIndex))) {
                        audioService.saveState();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOPPED_POS:
                result = true;
                boolean updated = false;
                // Resets the saved position to 0. When the row is the service's current track, the
                // service's position is reset too. The cache's progress record for the track key
                // is reset when the cache service is bound. The list is redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.saveState();
                        audioService.setAutoResume(false);
                        // Reset position to 0.
                        audioService.setPosition(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(listIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // Just update the cached playlist.
                        cacheService.setProgress(playlist.getTrackKey(listIndex), 0);
                        updated = true;
                    }
                }

                if (updated) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_MANUAL_DOWNLOAD:
                result = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    // Only cacheable, non-live items are downloaded. With the cache service bound,
                    // download is called with true as its last argument. Otherwise a DOWNLOAD
                    // intent starts the service with AUTOPLAY true, and the cache receiver plays
                    // the track when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries that flag.
                    if (item != null && item.isCacheable()) {
                        if (!item.getStreamType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.getUri(),
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY",
                                        true);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_MANUAL_QUEUE:
                result = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    // Same as download-and-play, but with false as the last argument or AUTOPLAY
                    // false, so the track is only fetched.
                    if (item != null && item.isCacheable()) {
                        if (!item.getStreamType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.getUri(),
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED_COPY:
                result = true;
                // onCreateContextMenu offers this group while a download is in progress; it calls
                // cancelDownload for the item's URI, and only with the cache service bound.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            case MENU_GROUP_DELETE_QUEUED_TRACK:
                result = true;
                // onCreateContextMenu offers this group when a cached file exists. It deletes the
                // cache through the bound service, or through a DELETE intent when unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
                                    item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Becomes true when a saved pending item shows that a track info fetch was interrupted.
        boolean showInfo = false; // Assume no infoTask will be created.

        setContentView(R.layout.audio_list);

        // Inflate the music control layout.
        ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            musicViewStub.setInflatedId(ViewStub.NO_ID);
            View musicView = musicViewStub.inflate();
            if (musicView == null) {
                musicViewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) musicView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // An IllegalArgumentException from the parser leaves the layout's default
                        // color.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing to keep color scheme default
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // -1 means unset, so the theme id is resolved once per instance.
        if (themeId == -1) {
            themeId = ActivityHelper
                    .getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.setupActionBar(actionBar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio68024_background_image);
        }

        // Restores what onSaveInstanceState stored, under the same keys. Restoring the title also
        // refills statusText through setTrackTitle.
        if ((savedInstanceState != null)) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Cleared here; refreshList acts on it only when true.
        needsListRefresh = false;

        // Manage the audio playlist
        if (!Audio68024_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // When the manager is neither loading nor expanding, an expandable playlist is first
            // loaded from the saved file. Otherwise the playlist is built directly from the four
            // track arrays with the stored modes and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio68024_track_types,
                    R.array.Audio68024_track_files);
            if (playlistExpandable) {
                // Need to explicitly create an expanded playlist from the
                // list of tracks.
                needRefreshAction = true;

                // Firstly load in the saved playlist (if file exists).
                long timeDelta = 1000l * 60 * 60 * 24;
                // The age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It becomes 0 when
                // a track info dialog is showing or was being fetched.
                if (showingTrackInfo || showInfo) {
                    // If showing dialog already for track info, don't wait for saved playlist.
                    timeDelta = 0;
                }
                loadPlaylist(timeDelta);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId("Audio68024/playlist_487197_499528_68024")
                        .setTracks(
                                this,
                                R.array.Audio68024_track_files,
                                R.array.Audio68024_track_titles,
                                R.array.Audio68024_track_descriptions,
                                R.array.Audio68024_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // A playlist load or expansion is already in progress.
            if (savedInstanceState == null) {
                // While the manager is busy, its broadcast delivers the playlist later. A fresh
                // start only recomputes whether the playlist is expandable, and a recreation keeps
                // the restored flags.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio68024_track_types,
                        R.array.Audio68024_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner again.
            if (Audio68024_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.apply(this);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            // Stores the current display rotation in the rotation field.
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter position plus listOffset gives the playlist index. Menu items keep the plain
        // position as their id, and onContextItemSelected adds the offset back.
        int contextIndex = adapterInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_GROUP_TRACK_INFO,
                        adapterInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RingtoneManager.TYPE_RINGTONE, adapterInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(RingtoneManager.TYPE_NOTIFICATION,
                        adapterInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, adapterInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_NOW_PLAYING,
                        adapterInfo.position, 0,
                        R.string.audio_context_menu_share);
            }

            // The cache entries are offered only for a cacheable track that is not live.
            if (item != null && item.isCacheable()
                    && !item.getStreamType().isLiveStream()) {
                // A cached file offers reset position and delete. A running download offers
                // cancel. Otherwise download-and-play and download are offered.
                if (hasCachedCopy(item.getUri())) {
                    menu.add(MENU_GROUP_STOPPED_POS, adapterInfo.position, 0,
                            R.string.audio_context_menu_reset_position);
                    menu.add(MENU_GROUP_DELETE_QUEUED_TRACK, adapterInfo.position, 0,
                            R.string.audio_context_menu_delete_from_cache);
                } else if (cacheService != null
                        && cacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_DELETE_CACHED_COPY, adapterInfo.position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_MANUAL_DOWNLOAD, adapterInfo.position, 0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_MANUAL_QUEUE, adapterInfo.position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case ABOUT_DIALOG:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The layout is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog shows.
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new Audio68024ClickListener(this))
                    .setOnCancelListener(
                            new Audio68024CancelListener(this));
            dialog = builder.create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            // An indeterminate spinner shown while track info loads; cancelling it goes to
            // Audio68024CancelTaskListener.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new Audio68024CancelTaskListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it holds the
                    // now-playing text of that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show all the other items in the overflow menu.
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Start lookup for refresh menu item from the action bar.
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set. A spinner requested
            // earlier is shown now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Cancels a running info fetch and drops the references. The background image's drawables
        // are released.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view,
            final int position, final long id) {
        // The row position plus listOffset gives the playlist index; a negative index is ignored.
        int playlistIndex = listOffset + position;
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            result = true;
            break;
        case R.id.refresh:
            // Save the playlist index position
            savePositionState();
            expandPlaylist();
            result = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            result = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle items leave result false, so the item still goes on to ActivityHelper
            // and the superclass.
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.goto_current_track:
            // Scrolls to the track that the service plays from this playlist; otherwise the toast
            // tells there is none.
            if (playlist != null) {
                AudioService service = audioService;
                if (service != null && service.hasCurrentTrack() && isServicePlayingPlaylist()) {
                    // The playlist index minus listOffset gives the list row. Returning here skips
                    // the no-track toast.
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }

            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
            break;
        }

        // Later handlers are asked only when the switch did not handle the item.
        result = result || ActivityHelper.handleOptionsItem(this, menuItem)
                || super.onOptionsItemSelected(menuItem);

        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();
        // Stores the scroll position each time the screen leaves the foreground.
        savePositionState();
        isRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown, so the fields are refilled and, for the progress
        // dialog, a new fetch starts every time.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when its string is
                // non-empty and hidden together otherwise. The album, year, shoutcast and
                // description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll runnable is posted to the scroll view's queue rather than
                            // run at once.
                            scrollView.post(new Audio68024ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem item = pendingInfoItem;
            if (item != null) {
                // For a live stream, the URI is what gets fetched as metadata.
                if (item.getStreamType().isLiveStream()) {
                    String html = item.getUri();
                    // A live stream whose URI equals lastBadHtml gets empty metadata at once
                    // instead of a fetch.
                    if (!hasNewHtml(html)) {
                        // A URI equal to lastBadHtml, or a null one, goes straight to
                        // postTrackInfo with empty metadata.
                        postTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingInfoItem = item;
                        Audio68024PlaybackListener listener = new Audio68024PlaybackListener(
                                this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(
                                listener);
                        infoTask = metadataTask;
                        // The fetch runs in a MetadataFetchTask, whose listener receives the
                        // result for this item.
                        metadataTask.execute(html);
                    }
                } else {
                    pendingInfoItem = item;
                    Audio68024TrackInfoHandler listener = new Audio68024TrackInfoHandler(
                            this, item);
                    // Non-live assets are opened from the app's assets, with the playlist's audio
                    // folder as a prefix. Other items go to FileInfoTask with their URI.
                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(
                                listener);
                        infoTask = metadataTask;
                        try {
                            String fileName = item.getUri();
                            // Without a playlist the fallback below is used. Example: folder
                            // "audio" and URI "t1.mp3" open "audio/t1.mp3" from the assets.
                            if (playlist == null) {
                                throw new IOException("No playlist for asset folder");
                            }
                            String audioFolder = playlist.getAudioFolder();
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            metadataTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // An open failure clears the task and the pending item, then posts
                            // Audio68024PrepareRunnable with the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio68024PrepareRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(item.getUri());
                    }
                }
            } else {
                // A null pending item posts the error runnable instead of starting any fetch.
                if (handler != null) {
                    handler.post(new Audio68024TrackErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Update the shuffle play mode.
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode.
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();

            if (subMenu != null) {
                PlayOrder order = getPlaylistMode();
                itemMenu = subMenu
                        .findItem(order == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (itemMenu != null) {
                    itemMenu.setChecked(true);
                }
            }
        }

        // Update the repeat play mode.
        itemMenu = menu.findItem(R.id.repeat_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                // Checks the repeat entry that matches the stored mode; off is the default.
                int subItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                }
                itemMenu = subMenu.findItem(subItemId);
                if (itemMenu != null) {
                    itemMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Acts only for an expandable playlist. EXPANDED status expands again; SAVED loads the
        // file if it is no older than 24 × 60 × 60 × 1000 = 86,400,000 ms. Any other status leaves
        // the playlist as it is.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio68024_PlaylistManager
                    .getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load in a saved playlist if it is no more than one day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The list state is only stored here and is applied later in onResume.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once, then cleared, so a later resume does not jump back to it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        isRetained = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current listState to resume app
        listState = getListView().onSaveInstanceState();
        // Save member state to be restored if activity destroyed.
        savedInstanceState.putParcelable("listState", listState);
        // The pending item is saved only while a fetch is running; its presence tells onCreate a
        // fetch was interrupted.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows and its layout exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        // These keys match the reads in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        // Set the action bar theme.
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // The player type is reread from preferences on every start.
        streamKind = PodcastPreferences.getPlayerType(this);

        // Binding only when neither flag is set keeps a second bind from being made while one is
        // pending.
        if ( !isBound && !bindRequested ) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.BelvaRix.Aghani.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE",
                    0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service stays bound until onStop and loads this screen's cache.
        if ( !cacheServiceBound ) {
            // The pending flag is set before binding, so onStop unbinds even when the connection
            // has not arrived yet.
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts.
        if ( audioReceiver == null ) {
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // clears the field, so each onStart registers it exactly once.
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio68024$AudioServiceReceiver(
                    this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio68024$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvaRix.Aghani.Audio68024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio68024$PlaylistManagerReceiver(
                    this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Register for the cache service's state changes and loads.
        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                    "com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The activity is set before registering, so the first broadcast already finds it.
            cacheReceiver = new Audio68024$AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }

        // Update seek bar to reflect current state
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save changes to the playlist before leaving the activity.
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if ((!Audio68024_PlaylistManager
                    .isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }

        // Cancelling here pairs with refreshCacheStatus; no sync task runs while the screen is
        // stopped.
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        // Unbinds when bound or a bind is pending.
        if (isBound || bindRequested) {
            // Unbinding also covers a bind still pending, since bindRequested is set before the
            // connection arrives.
            unbindService(audioConnection);
            isBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }

        // Unregister broadcast receivers
        if ( audioReceiver != null ) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if ( cacheReceiver != null ) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these view references makes the lookups run again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Removes the spinner and drops any pending request to show it.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
