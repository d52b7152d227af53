/*
 * List screen for one fixed playlist of audio tracks, built from resource arrays, with player
 * controls driven by an audio service and per-track actions for caching, ringtones, sharing and
 * track info. onStart binds the audio and cache services and registers four receivers whose
 * callbacks update the views and fields kept here; onStop saves an expandable playlist, unbinds
 * the services and unregisters the receivers. An expandable playlist is loaded or expanded by the
 * playlist manager service and arrives later through the playlist receiver; any other list is
 * built at once in onCreate. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the activity's playlist and the service's.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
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

public class Audio119299 extends SherlockListActivity
                                  implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int TRACK_RINGTONE = 1;
    /**
     * Each value is used as the group id in menu.add in onCreateContextMenu, while the item id
     * carries the row position; onContextItemSelected switches on the group.
     */
    private static final int TRACK_NOTIFICATION_SOUND = 2;
    private static final int TRACK_ALARM_SOUND = 3;
    private static final int TRACK_SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_DOWNLOAD = 12;
    private static final int TRACK_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_PLAY = 14;
    private static final int TRACK_PLAY_AGAIN = 15;
    private static final int TRACK_PAUSE = 16;
    private static final int TRACK_STOP = 17;
    private static final int TRACK_RESET_POSITION = 18;
    private static final int TRACK_DELETE_DOWNLOAD = 19;

    /**
     * Milliseconds in one day, the maximum age passed to loadPlaylist for the saved playlist file;
     * onCreate passes 0 instead when track info was showing.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Used only in onCreate, to decide whether the action bar shows home-as-up.
     */
    private static HomeUpHelper themeProvider = new HomeUpHelper();
	static boolean debugEnabled = true;
    private View trackInfoView;
    /**
     * -1 means not yet chosen. onCreate then replaces it with ActivityHelper.getThemeId, and
     * the value is used for the action bar title and the share fallback text.
     */
    int themeId = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with no_track
     * by the service receiver when the player stops.
     */
    String statusText;
    Playlist playlist;
    /**
     * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
     * shows the spinner as soon as it finds the item.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays need expanding through the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; without it, showProgress can only remember
     * the request.
     */
    private boolean needRefreshAction;
    boolean blinkVisible = false;
    boolean cacheServiceBound;
    /**
     * Set before bindService so that onStop unbinds the cache connection even if the service has
     * not connected yet.
     */
    boolean cacheBindPending;
    AudioService audioService;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareEnabled = true;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, then cleared
     * so a later resume does not jump back.
     */
    private Parcelable listScrollState;
    private ImageView backgroundImage;
    private final Handler uiHandler = new Handler();
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is kept so each new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    AudioCacheService audioCacheService;
    boolean serviceBound = false;
    /**
     * Stops a second bindService call while the first is pending; onStop clears it together with
     * serviceBound so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection audioConnection = new PlayerServiceConnection(
                                                                this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(
                                                                    this);
    private Audio119299$AudioServiceReceiver audioServiceReceiver;
    private Audio119299$SetRingtoneReceiver ringtoneReceiver;
    private Audio119299$PlaylistManagerReceiver playlistReceiver;
    private Audio119299$AudioCacheServiceReceiver cacheReceiver;
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    /**
     * Ticker driven by BlinkRunnable; the service receiver starts it on pause and stops it in the
     * other states.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(
                                                new BlinkRunnable(this));
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Posted on the seek bar one second ahead by updatePlayerControls while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdater(this);
    /**
     * isNewHtml answers false for this URL, so onPrepareDialog skips the network fetch for it and
     * shows the item with empty metadata; it survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * At most one sync task is kept: syncCacheStates cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheStateSyncTask cacheSyncTask;
    CacheStore cacheStore;
    /**
     * Texts shown by the track info dialog, filled by showTrackInfo and saved across recreation; a
     * null or empty field hides its whole row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, read from the view in onSaveInstanceState
     * and restored in onCreate with 0 as default.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value in saved state counts as the info dialog
     * being open, which makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled in onDestroy and cleared when its result is posted.
     */
    InfoTask trackInfoTask;
    /**
     * Added to each list position to form a playlist index. It is private and never assigned in
     * this class, so it stays 0 and positions equal indexes.
     */
    private int listOffset;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private int rotation = -1;
	/**
	 * When true, updateListAdapter starts track 0 if the service is idle or busy with another
	 * list; onCreate resets it to false.
	 */
	boolean needsServiceSync;

    /**
     * Joins the non-empty parts as 'title (artist, album, year)'; for example title T, artist A,
     * no album and year Y give 'T (A, Y)'. A remote item then gets a space and its URI. Without a
     * title the URI alone is used.
     */
    private String buildListeningText(final AudioItem item) {
        String listeningToText = "";
        if ( item != null ) {
            listeningToText = item.getTitle();
            if ( listeningToText != null
                 && listeningToText.length() > 0  ) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist
                    = artist != null
                      && artist.length() > 0;
                boolean hasAlbum
                    = album != null
                      && album.length() > 0;
                boolean hasYear
                    = year != null
                      && year.length() > 0;
                // The brackets appear only when at least one of artist, album or year is present,
                // and the parts are joined by ', ' in that fixed order.
                if ( hasArtist || hasAlbum || hasYear ) {
                    listeningToText += " (";
                    if ( hasArtist ) {
                        listeningToText += artist;
                        if ( hasAlbum ) {
                            listeningToText
                                += ", " + album;
                        }
                        if ( hasYear ) {
                            listeningToText
                                += ", " + year;
                        }
                    }
                    else if ( hasAlbum ) {
                        listeningToText += album;
                        if ( hasYear ) {
                            listeningToText
                                 += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }
                // Here the text already holds the title, so a remote URI always follows a space.
                if ( item.isRemote() ) {
                    if ( listeningToText.length() > 0 ) {
                        listeningToText += " ";
                    }
                    listeningToText += item.getUri();
                }
            }
            else {
                // No title: the text is the URI, and a null or empty URI gives ''.
                listeningToText = item.getUri();
                if ( listeningToText != null
                     && listeningToText.length() > 0 ) {
                    listeningToText = item.getUri();
                }
                else {
                    listeningToText = "";
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format. A null item, or one with
        // neither title nor URI, gives "".
        return listeningToText.length() > 0
               ? getString(R.string.listening_to, listeningToText) : "";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows its own toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type; its result comes back as a broadcast to the ringtone receiver.
     */
    private void setAsSound(int listIndex, int type) {
        if ( Environment.MEDIA_MOUNTED.equals(
                 Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem selected = null;
                // An invalid index leaves selected null and ends in the could-not-get-item toast.
                if ( playlist.isValidIndex(listIndex) ) {
                    selected = playlist.getItem(listIndex);
                }
                if ( selected != null ) {
                    if ( selected.getType().isLiveStream() ) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony()
                              && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent
                            = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM",
                            selected);
                        intent.putExtra(
                            "com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        intent.putExtra(
                            "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * setAsSound, its only caller, passes one of these three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing; otherwise the single toast is created on first use and
        // its text replaced on each call.
        if ( toastText != null && toastText.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "",
                                        Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty playlist carrying the current modes and hands it to the manager through its
     * static setter. It then starts the EXPAND action with the ids of the four track arrays and
     * the file name, asking the manager to fill the list and save it. The answer arrives at the
     * playlist receiver as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        final Intent expandIntent
            = new Intent(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio119299_PlaylistManager.class);
        final Playlist newPlaylist
            = new PlaylistBuilder(this)
                    .setName("Audio119299/playlist_487197_499528_119299")
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
        if ( newPlaylist != null ) {
            // The static setter must run before startService, because the manager picks the
            // playlist up from there rather than from the intent.
            Audio119299_PlaylistManager.setPlaylist(newPlaylist);
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119299_track_files);
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119299_track_titles);
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119299_track_descriptions);
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119299_track_types);
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
                "Audio119299_playlist.json");
            expandIntent.putExtra(
                "com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(expandIntent);
            // Starts the spinner, or remembers to start it if the refresh item does not exist yet.
            showProgress();
        }
        else {
            // The builder gave no playlist: the user sees a toast and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(
                this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
                updateListAdapter(getListView());
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper is called before super.onBackPressed, while the activity is still in front.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            final int id = view.getId();
            // Play hands this playlist to the service first, so the TRACK_INDEX in the intent
            // refers to it; with no playlist index 0 is sent.
            if (id == R.id.play) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent intent
                        = new Intent(audioService.getPlayAction(), null,
                                     this,
                                     audioService.getClass());
                    intent.putExtra(
                        "com.BelvaRix.Aghani.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.BelvaRix.Aghani.extra.PLAYER_TYPE",
                        0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if ( audioService != null ) {
                    final Intent intent
                        = new Intent(audioService.getPauseAction(),
                                     null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if ( audioService != null ) {
                    final Intent intent
                        = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the current index of the local list moves and the rows redraw,
                // with no playback started.
                if ( isPlayingPlaylist() ) {
                    final Intent intent
                        = new Intent(audioService.getPreviousAction(), null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final BaseAdapter adapt
                            = (BaseAdapter)getListAdapter();
                        if ( adapt != null ) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if ( isPlayingPlaylist() ) {
                    final Intent intent
                        = new Intent(audioService.getNextAction(),
                                     null,
                                     this,
                                     audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        final BaseAdapter adapt
                            = (BaseAdapter)getListAdapter();
                        if ( adapt != null ) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE: any order other than SEQUENTIAL counts
                // as shuffled and switches to SEQUENTIAL.
                if ( getPlaylistMode() == PlayOrder.SEQUENTIAL ) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                                    getString(
                                        R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                                    getString(
                                        R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(
                                    R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(
                                    R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(
                                    R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        // Starts true, so every case except default reports the item as handled even when nothing
        // could be done.
        boolean handled = true;
        final int index = item.getItemId();
        // The item id is the row position set in onCreateContextMenu; adding listOffset turns it
        // into a playlist index, and the group id selects the action. An id of -1 or an unknown
        // group goes to the superclass.
        if ( index != -1 ) {
            final int listIndex = index + listOffset;
            switch (item.getGroupId()) {
            case TRACK_RINGTONE:
                if ( ringtoneEnabled ) {
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TRACK_NOTIFICATION_SOUND:
                if ( notificationEnabled ) {
                    setAsSound(listIndex,
                               RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TRACK_ALARM_SOUND:
                if ( alarmEnabled ) {
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case TRACK_SHARE:
                if ( shareEnabled ) {
                    // Builds the share text from the chosen track; with no usable text it falls
                    // back to listening_to with the app title. The ACTION_SEND intent is started
                    // directly, and only after the playlist and item checks passed.
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem selected = playlist.getItem(listIndex);
                        if ( selected != null ) {
                            String listeningToText
                                = buildListeningText(selected);
                            if ( listeningToText.length() == 0 ) {
                                listeningToText
                                    = getString(R.string.listening_to,
                                                ActivityHelper
                                                    .getAppTitle(
                                                        this,
                                                        themeId));
                            }
                            shareIntent
                                = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT, listeningToText);
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case TRACK_INFO:
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the fetch, which keeps working after recreation because pendingItem is
                // saved.
                if ( playlist != null ) {
                    AudioItem selected = playlist.getItem(listIndex);
                    if ( selected != null ) {
                        selected.getType().isLiveStream();
                        pendingItem = selected;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Only a downloadable track that is not a live stream is fetched. A bound cache
            // service is called directly; otherwise an intent starts the service with FROM_URI and
            // AUTOPLAY set.
            case TRACK_DOWNLOAD_AND_PLAY:
                if ( playlist != null ) {
                    final AudioItem audio
                        = playlist.getItem(listIndex);
                    if ( audio != null
                         && audio.isDownloadable()
                         && !audio.getType().isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(
                                audio.getUri(), false,
                                true);
                        }
                        else {
                            final Intent intent
                                = new Intent(
                                    "com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.BelvaRix.Aghani.extra.FROM_URI",
                                audio.getUri());
                            intent.putExtra(
                                "com.BelvaRix.Aghani.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }
                    }
                }
                break;
            // Same path as download-and-play, but AUTOPLAY is false, so the cache receiver only
            // refreshes the list when the file arrives.
            case TRACK_DOWNLOAD:
                if ( playlist != null ) {
                    AudioItem selected = playlist.getItem(listIndex);
                    if ( selected != null
                         && selected.isDownloadable()
                         && !selected.getType().isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService
                                .download(
                                    selected.getUri(),
                                    false, false);
                        }
                        else {
                            final Intent intent
                                = new Intent(
                                    "com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.BelvaRix.Aghani.extra.FROM_URI",
                                selected.getUri());
                            intent.putExtra(
                                "com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case TRACK_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ( playlist != null && audioCacheService != null ) {
                    final AudioItem audio
                        = playlist.getItem(listIndex);
                    if ( audio != null ) {
                        audioCacheService.cancelDownload(audio.getUri());
                    }
                }
                break;
            case TRACK_PLAY:
                playTrack(listIndex);
                break;
            case TRACK_PLAY_AGAIN:
                playTrack(listIndex);
                break;
            case TRACK_PAUSE:
                // Acts only on the row that is the current track of the list the service holds.
                // Auto-advance is turned off before the pause intent is sent, so the service is
                // not told to move on to another track.
                if ( audioService != null && playlist != null
                     && (playlist.isSameAs(audioService
                                 .getPlaylist())
                         && playlist.isCurrentIndex(listIndex)) ) {
                    audioService.refresh();
                    audioService.setAutoAdvance(false);
                    final Intent pauseIntent
                        = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case TRACK_STOP:
                if ( audioService != null && playlist != null
                     && (playlist.isSameAs(audioService
                                 .getPlaylist())
                         && playlist.isCurrentIndex(listIndex)) ) {
                    audioService.refresh();
                    audioService.setAutoAdvance(false);
                    final Intent stopIntent
                        = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case TRACK_RESET_POSITION:
                // For the track the service is on, both the player position and the stored cache
                // progress go to 0. For any other track only the stored progress is reset, and
                // only with a bound cache service. The rows redraw when something changed.
                if ( audioService != null && playlist != null ) {
                    boolean queueChanged = false;
                    if ( playlist.isSameAs(audioService.getPlaylist())
                         && playlist.isCurrentIndex(listIndex) ) {
                        audioService.refresh();
                        audioService.setAutoAdvance(false);
                        audioService.setPosition(0);
                        if ( audioCacheService != null ) {
                            audioCacheService
                                    .setProgress(
                                        playlist.getEntry(listIndex),
                                        0);
                        }
                        queueChanged = true;
                    }
                    else {
                        if ( audioCacheService != null ) {
                            audioCacheService
                                    .setProgress(
                                        playlist.getEntry(listIndex),
                                        0);
                            queueChanged = true;
                        }
                    }
                    if ( queueChanged ) {
                        final BaseAdapter adapt
                            = (BaseAdapter)getListAdapter();
                        if ( adapt != null ) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case TRACK_DELETE_DOWNLOAD:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // that starts it.
                if ( playlist != null ) {
                    final AudioItem audio
                        = playlist.getItem(listIndex);
                    if ( audio != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCache(
                                audio.getUri());
                        }
                        else {
                            final Intent intent
                                = new Intent(
                                    "com.BelvaRix.Aghani.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.BelvaRix.Aghani.extra.FROM_URI",
                                audio.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
		return handled;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The stub gets the controls layout; NO_ID keeps the inflated root's own id, and the
        // control ids are then found through findViewById.
        final ViewStub stub
            = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(
                R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView trackTitle
                    = (TextView)inflated.findViewById(
                        R.id.track_title);
                if ( trackTitle != null ) {
                    try {
                        // If parsing fails, the text keeps the colour from the layout.
                        trackTitle.setTextColor(ColorParser.parse(
                                                    "#bebebe"));
                    }
                    catch (IllegalArgumentException ignoreAndUseDefault) {
                    }
                }
            }
        }
        // Buttons may already be set by updatePlayPauseButtons; each one is wired only when the
        // layout has it.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev
            = (ImageButton)findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setOnClickListener(this);
        }
        final ImageButton next
            = (ImageButton)findViewById(R.id.next);
        if ( next != null ) {
            next.setOnClickListener(this);
        }
        final View shuffleIndicator
            = findViewById(R.id.indicator_shuffle_box);
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setOnClickListener(this);
        }
        final View repeatIndicator
            = findViewById(R.id.indicator_repeat_box);
        if ( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener(this);
        }
        // The theme is resolved only while the value is still -1.
        if ( themeId == -1 ) {
            themeId = ActivityHelper.getThemeId(this);
        }
        final ActionBar bar = getSupportActionBar();
        if ( bar != null ) {
            ActivityHelper.setupActionBar(bar, false,
                             themeProvider.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, bar, themeId);
        }
        final ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage
            = (ImageView)findViewById(R.id.background_image);
        if ( backgroundImage != null ) {
            ImageLoader.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.audio119299_background_image);
        }
        // Restores the saved fields. A pending item also counts as showing info, so the load below
        // asks for a maximum age of 0.
        boolean isShowingInfo = false;
        if ( savedInstanceState != null ) {
            isShowingInfo = showingTrackInfo
                = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml
                = savedInstanceState.getString(
                    "LastBad7Html");
            pendingItem
                = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if ( pendingItem != null ) {
                isShowingInfo = true;
            }
            trackInfoTitle
                = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum
                = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist
                = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear
                = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast
                = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription
                = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY
                = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText
                = savedInstanceState.getString(
                    "StatusText");
            // The saved title is put back into the view at once, before any service broadcast
            // arrives.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressWhenReady
                = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction
                = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        needsServiceSync = false;
        // When the manager is idle, an expandable list is loaded from its file and arrives later
        // through the playlist receiver. Any other list is built at once from the four arrays and
        // shown.
        if ( !Audio119299_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable
                = Playlist.isExpandable(this,
                             R.array.Audio119299_track_types,
                             R.array.Audio119299_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                loadPlaylist((isShowingInfo || showingTrackInfo)
                                                ? 0 : ONE_DAY);
            }
            else {
                playlist
                    = new PlaylistBuilder(this)
                        .setName("Audio119299/playlist_487197_499528_119299")
                        .setTracks(
                            this,
                            R.array.Audio119299_track_files,
                            R.array.Audio119299_track_titles,
                            R.array.Audio119299_track_descriptions,
                            R.array.Audio119299_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        }
        else {
            // When the manager is already busy, its broadcast will deliver the list. Only a fresh
            // start sets the refresh flags here, since a recreated activity already restored them,
            // and the spinner is shown if an expansion is running.
            if ( savedInstanceState == null ) {
                needRefreshAction
                    = playlistExpandable
                        = Playlist.isExpandable(
                            this,
                            R.array.Audio119299_track_types,
                            R.array.Audio119299_track_files);
            }
            if ( Audio119299_PlaylistManager.isExpanding(this) ) {
                showProgress();
            }
        }
        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(
            this, (LinearLayout)findViewById(
                      R.id.contentLayout));
        WindowHelper.apply(this);
		// Records the screen rotation at creation time.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
		// Each item added below uses the raw list position as its id; onContextItemSelected adds
		// listOffset back.
		final AdapterView.AdapterContextMenuInfo info
			= (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int index = info.position + listOffset;
        if ( playlist != null && playlist.isValidIndex(index) ) {
            final AudioItem audioItem
                = playlist.getItem(index);
            if ( audioItem != null ) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(TRACK_INFO, info.position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }
            // The ringtone entry is only offered when enabled and the device has telephony, which
            // setAsSound checks again.
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(TRACK_RINGTONE, info.position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(TRACK_NOTIFICATION_SOUND, info.position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(TRACK_ALARM_SOUND, info.position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(TRACK_SHARE, info.position, 0,
                         R.string.audio_context_menu_share);
            }
            // The cache entries are offered only for a downloadable track that is not live.
            if ( audioItem != null && audioItem.isDownloadable()
                 && !audioItem.getType().isLiveStream() ) {
                // A file that exists at the cache path offers reset and delete; a running download
                // offers cancel; otherwise both download entries appear.
                if ( isCached(audioItem.getUri()) ) {
                    menu.add(TRACK_RESET_POSITION, info.position, 0,
                             R.string.audio_context_menu_reset_position);
                    menu.add(TRACK_DELETE_DOWNLOAD, info.position, 0,
                             R.string.audio_context_menu_delete_from_cache);
                }
                else if ( audioCacheService != null
                          && audioCacheService.getStatus(audioItem.getUri())
                             == CacheState.DOWNLOADING ) {
                    menu.add(TRACK_CANCEL_DOWNLOAD, info.position, 0,
                             R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(TRACK_DOWNLOAD_AND_PLAY, info.position, 0,
                             R.string.audio_context_menu_download_and_play);
                    menu.add(TRACK_DOWNLOAD, info.position, 0,
                             R.string.audio_context_menu_download);
                }
            }
        }
	}

    @Override
	protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once by this method and then reused; content that changes
        // for each showing is filled in onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater
                    = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(
                                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(
									android.R.string.ok,
                                    new DialogDismissClickListener(
                                            this))
                             .setOnCancelListener(
                                new DialogCancelHandler(this))
                             .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog is handled by CancelLoadingListener.
                pd.setOnCancelListener(
                    new CancelLoadingListener(this));
                break;
            case DIALOG_ABOUT:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
        final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        // The share provider receives an intent built now, so it carries the track text known when
        // the menu is created.
        if ( shareActionEnabled ) {
            final MenuItem item
                = optionsMenu.findItem(R.id.share);
            if ( item != null ) {
                final ShareActionProvider provider
                    = (ShareActionProvider)item.getActionProvider();
                if ( provider != null ) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, optionsMenu);
        // The refresh item is kept so showProgress and hideProgress can swap its action view, and
        // a spinner requested earlier is shown now.
        if ( needRefreshAction ) {
            refreshMenuItem
                = optionsMenu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(optionsMenu);
	}

	@Override
    protected void onDestroy() {
        // The helper is called before super.onDestroy; the info task, item and service references
        // are then dropped.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Clearing the drawables releases the background image before the activity goes away.
        if ( backgroundImage != null ) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {
        // A row tap plays the track at list position plus offset.
        final int index = listOffset + position;
        if ( index >= 0 ) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        final int id = item.getItemId();
        if ( id == R.id.goto_current_track ) {
            // Scrolls to the track that the service plays from this playlist; otherwise shows the
            // no_current_track message.
            if ( playlist != null ) {
                AudioService service = audioService;
                if ( service != null && service.hasCurrentTrack() && isPlayingPlaylist() ) {
                    // The playing item's playlist index minus listOffset gives the list position
                    // to scroll to.
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }
            Toast.makeText(
                this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
        }
		else if ( id == R.id.share ) {
			final Intent intent = createShareIntent();
			startActivity(intent);
            handled = true;
		}
		else if ( id == R.id.shuffle_mode_on ) {
            // handled stays false for the shuffle items, so the item is also offered to
            // ActivityHelper and the superclass.
            setPlaylistMode(PlayOrder.SHUFFLE, null);
        }
        else if ( id == R.id.shuffle_mode_off ) {
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        }
        else if ( id == R.id.repeat_mode_single ) {
            // Repeat items count as handled only when a playlist exists; setRepeatMode also
            // updates the service and the preferences.
            if ( playlist != null ) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if ( id == R.id.repeat_mode_all ) {
            if ( playlist != null ) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if ( id == R.id.repeat_mode_off ) {
            if ( playlist != null ) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                final Intent intent
                    = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if ( id == R.id.refresh ) {
            // The scroll position is saved first, so updateListAdapter can restore it when the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            handled = true;
        }
		// Items not handled above are offered to ActivityHelper, then to the superclass.
		return handled
               || ActivityHelper.handleOptionsItem(this, item)
               || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saves the scroll position and the playlist state on every pause, after super.onPause.
        savePlaylistState();
        retainingConfig = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
                // Shows or hides each field's heading, line and text as a group. The title falls
                // back to track_has_no_title; artist, album, year, trackInfoShoutcast and
                // description rows appear only when their field is non-empty.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView titleText
                        = (TextView)
                              trackInfoView.findViewById(
                                    R.id.title_text);
                    if ( titleText != null ) {
                        if ( trackInfoTitle != null
                             && trackInfoTitle.length() > 0  ) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(
                                getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeader
                        = trackInfoView
                              .findViewById(R.id.artist_heading);
                    View artistLine
                        = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                        = (TextView)trackInfoView
                                        .findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null
                         && trackInfoArtist.length() > 0 ) {
                        if ( artistHeader != null ) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if ( artistText != null ) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( artistHeader != null ) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if ( artistText != null ) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader
                        = trackInfoView.findViewById(
                                R.id.album_heading);
                    View albumLine
                        = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                        = (TextView)trackInfoView
                                        .findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null
                         && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeader != null ) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if ( albumText != null ) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( albumHeader != null ) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if ( albumText != null ) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader
                        = trackInfoView.findViewById(
                                R.id.year_heading);
                    View yearLine
                        = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                        = (TextView)trackInfoView
                                        .findViewById(R.id.year_text);
                    if ( trackInfoYear != null
                         && trackInfoYear.length() > 0 ) {
                        if ( yearHeader != null ) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if ( yearText != null ) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( yearHeader != null ) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if ( yearText != null ) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader
                        = trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                    View shoutcastLine
                        = trackInfoView.findViewById(
                                R.id.shoutcast_line);
                    TextView shoutcastText
                        = (TextView)trackInfoView
                                        .findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null
                         && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeader != null ) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastText != null ) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( shoutcastHeader != null ) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if ( shoutcastText != null ) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeader
                        = trackInfoView.findViewById(
                                R.id.description_heading);
                    View descriptionLine
                        = trackInfoView.findViewById(
                                R.id.description_line);
                    TextView descriptionText
                        = (TextView)trackInfoView
                                        .findViewById(R.id.description_text);
                    if ( trackInfoDescription != null
                         && trackInfoDescription.length() > 0  ) {
                        if ( descriptionHeader != null ) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionText != null ) {
                            descriptionText.setText(
                                trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                       trackInfoView.findViewById(
                                                        R.id.scrollview);
                            if ( scrollView != null ) {
                                // Posted rather than run now, so it runs after the scroll view has
                                // laid out the new text.
                                scrollView.post(
                                    new ScrollToPositionRunnable(
                                        this,
                                        scrollView));
                            }
                        }
                    }
                    else {
                        if ( descriptionHeader != null ) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if ( descriptionText != null ) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
			case DIALOG_TRACK_INFO_PROGRESS:
                // Picks how pendingItem's info is fetched. Live streams fetch stream metadata from
                // their URL unless it equals lastBadHtml, assets are read from the app's assets,
                // and other items go to FileInfoTask. Each task reports back through its callback
                // object.
                AudioItem item = pendingItem;
                if ( item != null ) {
                    if ( item.getType().isLiveStream() ) {
                        if ( isNewHtml(item.getUri()) ) {
                            pendingItem = item;
                            final AudioCallbacks callbacks
                                    = new AudioCallbacks(this,
                                                            item);
                            final MetadataFetchTask task
                                    = new MetadataFetchTask(
                                                    callbacks);
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        }
                        else {
                            // A URL that isNewHtml rejects skips the fetch and posts the item with
                            // empty metadata.
                            postTrackInfo(item,
                                            StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final TrackInfoLoadedHandler callbacks
                                = new TrackInfoLoadedHandler(
                                        this, item);
                        if ( item.isAsset() ) {
                            final MetadataLoadTask task
                                    = new MetadataLoadTask(callbacks);
                            trackInfoTask = task;
                            try {
                                String fileName = item.getUri();
                                final String folderName
                                        = playlist != null
                                              ? playlist.getFolder() : null;
                                // A non-empty folder is prefixed; for example folder f and URI
                                // a.mp3 open f/a.mp3.
                                if ( folderName != null
                                     && !"".equals(folderName) ) {
                                    fileName = folderName + "/" + fileName;
                                }
                                final AssetFileDescriptor afd
                                        = getAssets()
                                              .openFd(fileName);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if ( uiHandler != null ) {
                                    uiHandler.post(
                                        new TrackInfoFallbackRunnable(
                                                this,
                                                    item));
                                }
                            }
                        }
                        else {
                            final FileInfoTask task
                                = new FileInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        }
                    }
                }
                else if ( uiHandler != null ) {
                    uiHandler.post(
                        new TrackInfoErrorRunnable(this));
                }
				break;
      	}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            final SubMenu shuffleItems = shuffleItem.getSubMenu();
            if ( shuffleItems != null ) {
                // Checks the submenu item that matches the stored play order; any order other than
                // SEQUENTIAL checks the shuffle-on item.
                final int itemId
                    = getPlaylistMode() == PlayOrder.SEQUENTIAL
                          ? R.id.shuffle_mode_off
                          : R.id.shuffle_mode_on;
                final MenuItem item
                    = shuffleItems.findItem(itemId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            final SubMenu repeatItems = repeatItem.getSubMenu();
            if ( repeatItems != null ) {
                // Checks the submenu item that matches the stored repeat mode, with repeat off as
                // the default.
                final RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                final MenuItem item
                    = repeatItems.findItem(itemId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestart() {
		super.onRestart();
        // On return to an expandable list, the manager's status decides: EXPANDED expands again
        // and SAVED loads the file with a maximum age of one day; any other status does nothing.
        if ( playlistExpandable ) {
            LifecycleHelper.onRestart();
            final PlaylistStatus status
                = Audio119299_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
        // Held until onResume, when the list view can take it.
        listScrollState = savedInstance.getParcelable("listState");
	}

    @Override
    protected void onResume() {
		super.onResume();
        if ( listScrollState != null ) {
            // Applied once and then cleared, so a later resume does not jump back.
            getListView().onRestoreInstanceState(listScrollState);
            listScrollState = null;
        }
        LifecycleHelper.onResume(this);
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
        // Flags a configuration change in progress; onPause clears it again.
        retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
    }

    private void savePlaylistState() {
        // Records the first visible row and its top offset; for example a list scrolled 30 px into
        // row 5 stores listIndex 5 and listTop -30, which updateListAdapter restores with
        // setSelectionFromTop. The player state and current track are saved as well.
        final int currentIndex
            = getListView().getFirstVisiblePosition();
        final View topView
            = getListView().getChildAt(0);
        final int topMargin
            = topView == null
                    ? 0 : topView.getTop();
        final SharedPreferences prefs
            = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            final SharedPreferences.Editor editor
                = prefs.edit();
            if ( editor != null ) {
                editor.putInt("listIndex", currentIndex);
                editor.putInt("listTop", topMargin);
                if ( playlist != null ) {
                    editor.putString("playerState",
                                     playlist.getState().name());
                    editor.putInt("currentTrack",
                                  playlist.getCurrentIndex());
                }
                // commit writes at once, so a following updateListAdapter reads the new values.
                editor.commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // The list state is stored in the field as well as in the bundle.
        listScrollState = getListView().onSaveInstanceState();
        savedInstance.putParcelable("listState", listScrollState);
        if ( pendingItem != null ) {
            savedInstance.putParcelable("GettingTrackInfo",
                                        pendingItem);
        }
        savedInstance.putString("LastBad7Html", lastBadHtml);
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the value
        // held in the field is not saved.
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView
                = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstance.putInt("TrackInfoScrollY",
                                     trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast",
                                trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription",
                                trackInfoDescription);
        savedInstance.putBoolean("StartProgressWhenActionReady",
                                 progressWhenReady);
        savedInstance.putBoolean("NeedRefreshAction",
                                 needRefreshAction);
        savedInstance.putBoolean("PlaylistIsExpandable",
                                 playlistExpandable);
        savedInstance.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
        LifecycleHelper.onStart(this);
        final ActionBar bar = getSupportActionBar();
		ActivityHelper.applyActionBarTheme(bar, themeId);
		// Read again on each start so preference changes apply.
		streamType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. The START intent creates the service if needed, and
        // serviceBindRequested keeps a second bind from happening before the connection reports.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            final Intent intent
                    = new Intent("com.BelvaRix.Aghani.audio.action.START",
                                    null, this,
                                    AudioService.class);
            intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE",
							0);
			bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // The cache service stays bound until onStop and loads this screen's cache.
        if ( !cacheServiceBound ) {
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START",
                                   null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and nulls the field, so they pair once per start and stop.
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter
                = new IntentFilter(
                    "com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.BelvaRix.Aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio119299$AudioServiceReceiver(this);
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            final IntentFilter filter
                = new IntentFilter(
                    "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio119299$SetRingtoneReceiver(this);
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null ) {
            final IntentFilter filter
                = new IntentFilter(
                    "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio119299$PlaylistManagerReceiver(this);
            if ( playlistReceiver != null ) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if ( cacheReceiver == null ) {
            final IntentFilter filter
                = new IntentFilter(
                    "com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            filter.addAction(
                "com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This receiver has no constructor argument, so the activity is set through its field
            // before registration.
            cacheReceiver = new Audio119299$AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }
        // Draws the controls from whatever service state is known; they are drawn again when the
        // service connects or broadcasts.
        updatePlayerControls();
    }

	/**
	 * An expandable playlist is saved unless the manager is busy with it. The cache sync task is
	 * cancelled, the service unbound and the receivers removed. Cached views are dropped and the
	 * spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        // A save is skipped while the manager is saving or expanding, so it does not compete with
        // a running job.
        if ( playlistExpandable
             && !Audio119299_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested too, and clears both flags so the next onStart
        // binds again.
        if ( serviceBound || serviceBindRequested ) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( cacheServiceBound || cacheBindPending ) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // The cached views are dropped, so later lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        LifecycleHelper.onStop(this);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The stored name wins, with OFF when the key is missing. valueOf never returns null, so the
     * playlist and service fallbacks run only when getSharedPreferences returns null; a stored
     * name that is no RepeatMode constant throws.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences prefs
            = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                                   Context.MODE_PRIVATE);
        if ( prefs != null ) {
            mode = RepeatMode.valueOf(
                       prefs.getString("REPEAT_MODE",
                                       RepeatMode.OFF.name()));
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.getRepeatMode();
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode: the stored name, with SEQUENTIAL when missing, and the fallbacks
     * only when there are no preferences.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder order = null;
        final SharedPreferences prefs
            = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                                   Context.MODE_PRIVATE);
        if ( prefs != null ) {
            order = PlayOrder.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                        PlayOrder.SEQUENTIAL.name()));
        }
        if ( order == null ) {
            if ( playlist != null ) {
                order = playlist.getPlayOrder();
            }
            else if ( audioService != null ) {
                order = audioService.getPlayOrder();
            }
            else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    final void setCurrentTime(String currentTime) {
        // The view is looked up on first use and kept; onStop does not clear this one.
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText(totalTime);
        }
    }

    private void showProgress() {
        // Without the refresh item the request is remembered, and onCreateOptionsMenu replays it.
        if ( refreshMenuItem != null ) {
            refreshMenuItem
                .setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

	final void hideProgress() {
		// Clears the pending flag as well, so a spinner requested before the menu existed never
		// shows.
		if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
		}
        progressWhenReady = false;
	}

    final void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so the text can still be saved and
        // restored.
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

	 final void updatePlayerControls() {
		// The seek bar is looked up again on each call. It is enabled only while the service plays
		// this playlist. A position of -1 shows 0 and 0:00, a duration of -1 shows 0:00, and while
		// playing the progress runnable is posted after 1000 ms.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingPlaylist() ) {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the title view has not been looked up yet, as
                    // after playTrack or onStop clear it.
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPos = audioService.getPosition();
                    if ( seekPos != -1 ) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int trackDuration = audioService.getDuration();
                    if ( trackDuration != -1 ) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    boolean isNewHtml(String url) {
        // Null is never new; any other URL is new unless it equals lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    boolean isCached(String uri) {
        // Cached means the cache service is bound, the URI is non-empty and a file exists at the
        // path the service gives for it.
        return audioCacheService != null && uri != null
               && uri.length() > 0
               && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Redraws the list with the cache's states and starts the task that brings them in line with
     * the player; a task still running is replaced.
     */
    void syncCacheStates() {
        final BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
        }
        // The player field is set before execute, so the task can reach the activity as it runs.
        cacheSyncTask = new CacheStateSyncTask();
        cacheSyncTask.player = this;
        cacheSyncTask.execute();
    }

    void updateListAdapter(ListView listView) {
        if ( listView != null ) {
            // The adapter is created on the first call; later calls only swap in the current
            // playlist, keeping the list view's adapter.
            if ( getListAdapter() == null ) {
                final PlaylistAdapter adapter
                    = new PlaylistAdapter(
                        this, playlist,
                        R.layout.audio_list_row_audio119299);
                setListAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter
                    = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs
                = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                // The position saved by savePlaylistState is restored, starting at the top when
                // none was saved.
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            syncCacheStates();
            if ( needsServiceSync && playlist != null
                 && audioService != null ) {
               final boolean playingPlaylist
                    = playlist.isSameAs(
                        audioService.getPlaylist());
                // Starts the first track only if the service is idle or is running another list,
                // then clears the flag so this happens once.
                if ( audioService.isIdle()
                     || (audioService.isStarted()
                         && !playingPlaylist) ) {
                    playTrack(0);
                }
                needsServiceSync = false;
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the
    // service's current track selected when both lists match.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Both a service and a new list are needed; otherwise nothing is handed over.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.checkConsistency();
                // When the service's list isEqualTo the activity's, nothing is remapped. Otherwise
                // the service's list must be the same list as newPlaylist, or the method returns
                // without handing anything over.
                if ( !servicePlaylist.isEqualTo(playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The service's index is kept only when its item matches the service's current
                    // item; otherwise the current item is looked up in the new list, first by item
                    // and then by URI. For example, a current item that moved from index 3 to 5
                    // gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1
                         || !AudioItem.isSame(
                                servicePlaylist.getItem(index),
                                audioService.getCurrentItem()) ) {
                        final AudioItem item
                            = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = newPlaylist.indexOfItem(item);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so its rows match the service.
                newPlaylist.setState(audioService.getState());
            }
            // With no list in the service yet, the new one is handed over without remapping.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    void showTrackInfo(AudioItem item,
                       StreamMetadata metadata) {
		if ( metadata != null
             && metadata != StreamMetadata.empty() ) {
            final String newLine
                = System.getProperty("line.separator");
            // A non-empty song title goes below the item's title after a blank line.
            if ( metadata.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.getTitle() + newLine + newLine
                                    + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            int current = metadata.getCurrentListeners();
            int peak = metadata.getPeakListeners();
            int most = metadata.getMaxListeners();
            int total = metadata.getListenerLimit();
            final int bitrate = metadata.getBitrate();
            String online
                = getString(R.string.metadata_status_offline);
            // Any non-zero online status counts as online.
            if ( metadata.getOnlineStatus() != 0 ) {
                online = getString(R.string.metadata_status_online);
            }
            // Lines in order: online status, current listeners out of the limit, peak, maximum and
            // bitrate, joined by the system line separator.
            final StringBuffer buffer = new StringBuffer();
            buffer.append(online).append(newLine);
            buffer.append(getString(
                R.string.metadata_current_listeners,
                current, total)).append(newLine);
            buffer.append(getString(
                R.string.metadata_peak_listeners, peak))
                  .append(newLine);
            buffer.append(getString(
                R.string.metadata_max_listeners, most))
                    .append(newLine);
            buffer.append(getString(
                R.string.metadata_bitrate, bitrate));
            trackInfoShoutcast = buffer.toString();
		}
		else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
		}
        // Artist, album and year are always cleared, so the dialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
	}

    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Clears the running task and pending item before posting, so a saved state no longer
        // reports a fetch in progress.
        trackInfoTask = null;
        pendingItem = null;
        if ( uiHandler != null ) {
            uiHandler.post(new PlayItemRunnable(this, item, metadata));
        }
    }

    private void updateShuffleIndicator(PlayOrder order) {
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            switch (order) {
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    private void setPlaylistMode(PlayOrder order,
                                 String toastText) {
        // The activity's list takes the order and is shuffled for SHUFFLE. The service's list
        // takes it too, but is shuffled only when there is no activity list or it does not
        // matchesOrder it. The choice is then stored and the indicator updated.
        if ( playlist != null ) {
            playlist.setPlayOrder(order);
            if ( order == PlayOrder.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if ( audioService != null ) {
            current = audioService.getPlaylist();
        }
        if ( current != null ) {
            current.setPlayOrder(order);
            if ( order == PlayOrder.SHUFFLE
                      && (playlist == null
                          || !current
                                .matchesOrder(playlist)) ) {
                current.shuffle();
            }
        }
        updateShuffleIndicator(order);
        final SharedPreferences prefs
            = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                                   Context.MODE_PRIVATE);
        if ( prefs != null ) {
            final SharedPreferences.Editor editor
                = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", order.name());
                // Saved at once, so the next getPlaylistMode reads the new order.
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        final ImageView repeatIndicator
            = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            Drawable drawable = null;
            switch (mode) {
                // Any mode without its own icon shows the repeat-off icon.
                case OFF:
                    drawable
                        = getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off);
                    break;
                case ONE_TRACK:
                    drawable
                        = getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one);
                    break;
                case ALL_TRACKS:
                    drawable
                        = getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all);
                    break;
                default:
                    drawable
                        = getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off);
                    break;
            }
            repeatIndicator.setImageDrawable(drawable);
        }
    }

    void updateModeIndicators() {
        // Both indicators are set from the stored preferences, not from the playlist.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRepeatMode(RepeatMode mode,
                                String toastText) {
        // Unlike the play order, the repeat mode is given to the service itself rather than to its
        // playlist.
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs
            = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
                                   Context.MODE_PRIVATE);
        if ( prefs != null ) {
            final SharedPreferences.Editor editor
                = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    void stopTicker() {
        // Does nothing until the elapsed-time view has been looked up; then it stops the ticker
        // and makes the view visible.
        if ( progressTicker != null && timeCurrentView != null ) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startTicker() {
        if ( progressTicker != null ) {
            progressTicker.start();
        }
    }

    void resetSeekBar() {
        // The seek bar is looked up only when no reference is held; onStop clears it.
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final boolean isPlayingPlaylist() {
        // Needs a service and a playlist that isSameAs the service's list; most play-state checks
        // go through here.
        return audioService != null && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no
        // telephony.
        boolean hasTelephony = true;
        final TelephonyManager manager
            = (TelephonyManager)getSystemService(
                                    Context.TELEPHONY_SERVICE);
        if ( manager != null ) {
            if ( manager.getPhoneType()
                        == TelephonyManager.PHONE_TYPE_NONE ) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    final void savePlaylist() {
        final Intent intent
            = new Intent(
                "com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.SAVE", null, this,
                Audio119299_PlaylistManager.class);
        intent.putExtra(
            "com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
            "Audio119299_playlist.json");
        // The static setter runs before startService, because the manager takes the list from
        // there.
        Audio119299_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is younger than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long expiresAfterMilliSecs) {
        final Intent intent
            = new Intent("com.BelvaRix.Aghani.Audio119299.PlaylistManager.action.LOAD", null, this,
                            Audio119299_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
                        "Audio119299_playlist.json");
        intent.putExtra(
            "com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiresAfterMilliSecs);
        startService(intent);
    }

    void playTrack(int index) {
        if ( playlist != null ) {
            // The same index selects the playlist entry and the adapter row, which holds while
            // listOffset is 0.
            playlist.setCurrentIndex(index);
        }
        final AudioItem selectedItem
			= (AudioItem) getListAdapter()
									.getItem(index);
        // The service gets the list and a play intent for the index, with auto-advance turned off
        // first.
        if ( selectedItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
			audioService.refresh();
            audioService.setAutoAdvance(false);
            final Intent intent
                        = new Intent(audioService.getPlayAction(),
                                     null, Audio119299.this,
                                     audioService.getClass());
			intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
							index);
            startService(intent);
			// Dropping the title view makes updatePlayerControls look it up again and show the new
			// track's title.
			trackTitleView = null;
   			// Without a bound service the same intent binds it; otherwise the controls redraw at
   			// once.
   			if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
   			}
            else {
				updatePlayerControls();
			}
        }
    }

	void updatePlayPauseButtons(boolean isPlaying) {
			// Counts as playing only when the service plays this playlist; exactly one of play and
			// pause is visible.
			isPlaying
			= isPlaying && isPlayingPlaylist();
			if ( playButton == null ) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Intent createShareIntent() {
		String text = "";
		// While the service has a track, its now-playing text is used unless it is empty or
		// no_track, plus the URI for a remote item, even when the service plays another list.
		// Otherwise the playlist's current item is used, and the app title is the last fallback.
		if ( audioService != null
			 && audioService.hasTrack() ) {
			String trackTitle = audioService.getNowPlayingText();
			if ( trackTitle != null
				 && (trackTitle.length() > 0
					 && !trackTitle.equals(
								getString(
									R.string.no_track))) ) {
				text
					= getString(
							R.string.listening_to,
							trackTitle);
			}
			AudioItem item
				= audioService.getCurrentItem();
			if ( item != null && item.isRemote() ) {
				if ( text.length() > 0 ) {
					text += " ";
				}
				text += item.getUri();
			}
		}
		else if ( playlist != null
				  && playlist.getCurrentIndex() != -1 ) {
			final String listeningToText
				= buildListeningText(
					playlist.getCurrentItem());
			text = listeningToText;
		}
		if ( text.length() == 0 ) {
			text
				= getString(
					R.string.listening_to,
					ActivityHelper.getAppTitle(this,
									  themeId));        }
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

}
