/*
 * Shows one album's tracks as a list and drives playback through a bound AudioService, using play,
 * pause, stop, previous and next controls, a seek bar, shuffle and repeat toggles, and a context
 * menu for each row. The playlist comes either straight from resource arrays or from the
 * Audio68010_PlaylistManager service, which loads, expands and saves a JSON file and answers by
 * broadcast. onStart binds the player and cache services and registers four receivers; onStop
 * unbinds and unregisters them all. The receivers update the activity's package-private fields,
 * such as playlist, audioService and seekBar. Shuffle and repeat choices are kept in a shared
 * preferences file, and the list scroll position in the activity's own preferences.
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

public class Audio68010 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Static and shared by all instances; onCreate asks it whether the action bar uses home-as-up
     * for the "classic" style.
     */
    private static HomeUpHelper actionBarStyler = new HomeUpHelper();
    /**
     * -1 means not read yet; onCreate fetches the theme once and keeps it, and it is also used for
     * the app-title fallback in sharing.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by showToast, so quick repeated toggles replace its text rather
     * than stacking messages.
     */
    private Toast toast = null;
    /**
     * bindPending is set as soon as bindService is called, and onStop unbinds when either flag is
     * set, then clears both.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;
    private View trackInfoView;
    /**
     * Each of these flags gates one entry of the row context menu; shareActionEnabled decides
     * whether the action-bar share provider is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Saved across recreation; when true at creation, the playlist is loaded with a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    /**
     * At most one sync task is kept: syncCacheStates cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask2 cacheSyncTask;
    boolean blinkVisible = false;
    /**
     * Null until the player connection delivers it, and set back to null in onDestroy; every use
     * here checks it first.
     */
    AudioService audioService;
    private Audio68010$AudioServiceReceiver audioServiceReceiver;
    CacheStore cacheStore;
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    SeekBar seekBar;
    boolean cacheBound;
    boolean cacheBindPending;
    /**
     * Posts track-info results and error toasts back to the thread that created the activity.
     */
    private final Handler uiHandler = new Handler();
    static boolean loggingEnabled = true;
    private Audio68010$SetRingtoneReceiver ringtoneReceiver;
    private boolean playlistExpandable;
    private Audio68010$PlaylistManagerReceiver playlistReceiver;
    private Audio68010$AudioCacheServiceReceiver cacheReceiver;
    Playlist playlist;
    /**
     * Saved list scroll state, applied once in the next onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Added to an adapter row position to get the playlist index; the context menu, list clicks
     * and go-to-current all use it.
     */
    private int listOffset;
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotationValue = -1;
    /**
     * Only non-null once the options menu exists and the refresh action is shown; spinner calls
     * made before that are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Cleared in onCreate; while true, refreshList starts track 0 if the service is idle or busy
     * with another playlist.
     */
    boolean selectionPending;
    /**
     * Decides whether the options menu keeps the refresh item; set when the playlist can be
     * expanded.
     */
    private boolean showRefreshAction;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists and saved across
     * recreation.
     */
    String statusText;
    private ServiceConnection playerConnection = new PlayerServiceConnectionAlt(this);
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
    /**
     * Started when playback pauses and stopped in the Preparing, Playing and Stopped states.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(new BlinkRunnableAlt(this));
    /**
     * Posted on the seek bar one second after updateSeekBar, and only while the service is
     * playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnableAlt(this);

    /**
     * These trackInfo fields hold the contents of the track-info dialog, filled by setTrackInfo
     * and saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value in the saved state makes onCreate
     * reload the playlist with zero maximum age.
     */
    AudioItem pendingInfoItem;
    InfoTask infoLoadTask;

    /**
     * Compared with a live stream's URL in isNewMetadata and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds share text in the form "title (artist, album, year) uri" and wraps it in the
     * listening_to string. Empty parts and their commas are left out: a title "Song" with artist
     * "A", an empty album and year "2001" gives "Song (A, 2001)". A null item, or one with
     * neither title nor URI, gives an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String description = "";
        if (item != null)
        {
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                description += title;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }

                // The URI goes after the parenthesised details, separated by one space, only when
                // the item asks for it.
                if (item.includeUriInShare())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else
            {
                // With no title, the artist, album and year are ignored and the URI alone is used.
                String url = item.getUri();
                if (url != null && url.length() > 0)
                {
                    description = item.getUri();
                }
            }
        }

        if (description.length() > 0)
        {
            // Only non-empty text is wrapped, so callers can test for length zero and fall back to
            // the app title.
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

    /**
     * soundType takes the RingtoneManager types, as getSoundTypeLabel expects. The
     * checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * telephony for ringtones. Each failure shows its own toast and sets nothing.
     */
    private void setSoundFromTrack(int position, int soundType)
    {
        String message;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast, not an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (!item.getType().isLiveStream())
                    {
                        // Devices without a phone radio refuse only the ringtone type;
                        // notification and alarm sounds still go ahead.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The work goes to SetRingtoneService with the item, the playlist's
                            // audio folder and the type; its outcome comes back as a broadcast.
                            Intent soundIntent = new Intent(this, SetRingtoneService.class);
                            soundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
                            soundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                            soundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(soundIntent);
                        }
                        else
                        {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds;
     * onCreate passes 0 or one day (1000*60*60*24 = 86,400,000). The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.LOAD", null, this,
            Audio68010_PlaylistManager.class);
        load.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68010_playlist.json");
        load.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Shows the current playlist and makes the first adapter or swaps the playlist into the
     * existing one. It then restores the scroll position saved by savePlaylistPosition, redraws
     * the cache states, and handles a pending auto-start.
     */
    void refreshList(ListView list)
    {
        if (list != null)
        {
            if (getListAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio68010);
                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Reads the activity's own preferences, not the shared AudioActivity file; both
                // default to 0, the top of the list.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            syncCacheStates();

            if (selectionPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending selection starts the first track only when nothing is playing, or when
                // the service is busy with a different playlist; it never interrupts this one.
                if (audioService.isIdle() || (audioService.isBusy() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                selectionPending = false;
            }
        }
    }

    private boolean isNewMetadata(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the track at a playlist index. It moves the playlist's cursor, hands the playlist to
     * the service and sends the play action with TRACK_INDEX. It reads the item through the list
     * adapter, so refreshList must have set one.
     */
    void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.update();
                // Turned off before every explicit play request here.
                audioService.setContinuous(false);

                Intent startPlayer = new Intent(audioService.getPlayAction(), null,
                    Audio68010.this, audioService.getClass());
                startPlayer.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
                startService(startPlayer);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindPending = true;
                    // If the service isn't bound yet, it is bound with the same play intent; the
                    // seek bar refresh is then left to the connection.
                    bindService(startPlayer, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the total-time view the first time and caches it; if the layout lacks it, the call
     * does nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        String label;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    /**
     * Like setTotalTime, the view is cached after the first lookup and a missing view is ignored;
     * onStop doesn't clear this one.
     */
    final void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. The empty builder
     * result is placed in the manager's static slot first, because the EXPAND intent carries only
     * resource ids and the file name. SAVE_AFTER_EXPANDING stores the result, and the spinner
     * stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    final void expandPlaylist()
    {
        Intent expand = new Intent("com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio68010_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this)
            .setPath("Audio68010/playlist_487197_499528_68010")
            .setBuildMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName())
            .build();

        if (newPlaylist != null)
        {
            Audio68010_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68010_track_files);
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68010_track_titles);
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68010_track_descriptions);
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68010_track_types);
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68010_playlist.json");
            expand.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expand);

            showRefreshProgress();
        }
        else
        {
            // If the builder gives nothing, the toast is shown and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state keeps the title even when
     * no title view exists.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF; a stored name such
     * as "ONE_TRACK" gives ONE_TRACK. valueOf throws for an unknown name. The playlist, service
     * and OFF fallbacks below apply only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallbacks when preferences are null.
     */
    final PlayOrder getShuffleMode()
    {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset, for example row 5 scrolled 12 px up gives
     * listIndex 5 and listTop -12. It also stores the playlist's player state and current index;
     * commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        int top = firstRow == null ? 0 : firstRow.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same as this activity's;
     * most controls and all receivers branch on this.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            hasTelephony = telephony.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Builds the share text in order of preference. First the service's now-playing text, skipped
     * if it is empty or reads no_track, with the URI added when the item allows. Next the
     * playlist's current item through describeTrack. Last the app title.
     */
    private Intent createShareIntent()
    {
        String trackDesc = "";
        if (audioService != null && audioService.isTrackLoaded())
        {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track)))
            {
                trackDesc = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.includeUriInShare())
            {
                if (trackDesc.length() > 0) { trackDesc += " "; }
                trackDesc += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            trackDesc = describeTrack(playlist.getCurrentItem());
        }

        if (trackDesc.length() == 0)
        {
            String albumTitle = ActivityHelper.getAppTitle(this, themeId);
            trackDesc = getString(R.string.listening_to, albumTitle);
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, trackDesc);

        return share;
    }

    /**
     * If the menu item doesn't exist yet, the request is remembered and onCreateOptionsMenu
     * applies it once the item is found.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed won't show
     * later.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
     * while the service plays this playlist. Its maximum is the duration, and a position of -1
     * shows as 0 and "0:00". The change listener is attached again on each call.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                boolean active = audioService.isTrackLoaded();
                if (active)
                {
                    int size = audioService.getDuration();
                    seekBar.setMax(size);

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Progress polling is restarted only while playing; a paused or
                        // loaded-but-stopped track keeps a static bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager's static slot must hold this playlist before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    final void savePlaylist()
    {
        Intent save = new Intent("com.BelvaRix.Aghani.Audio68010.PlaylistManager.action.SAVE", null, this,
            Audio68010_PlaylistManager.class);
        save.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68010_playlist.json");
        Audio68010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the on-screen controls. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it plays this playlist, and otherwise just move the
     * local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play re-sends this playlist and its current index, or 0 without a playlist,
                    // so pressing play after browsing starts the selected row.
                    audioService.setPlaylist(playlist);
                    audioService.update();

                    Intent startPlayer = new Intent(audioService.getPlayAction(), null,
                        Audio68010.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    startPlayer.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
                    startPlayer.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    startService(startPlayer);
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                        Audio68010.this, audioService.getClass());
                    startService(pause);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                        Audio68010.this, audioService.getClass());
                    startService(stop);
                }
            }

            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent prev = new Intent(audioService.getPrevAction(), null,
                        Audio68010.this, audioService.getClass());
                    startService(prev);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent next = new Intent(audioService.getNextAction(), null,
                        Audio68010.this, audioService.getClass());
                    startService(next);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns shuffle off.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the row context menu. The group id picks the action and the item id carries the row
     * position from onCreateContextMenu, and listOffset is added to turn it into a playlist index.
     * Every known group counts as handled; other groups, and an item id of -1, fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean processed = false;
        int index = item.getItemId();
        if (index != -1)
        {
            index += listOffset;

            // The group numbers here must match the ones onCreateContextMenu adds: 1 to 4 for
            // sounds and share, 6 for info, 11 to 13 and 18 to 19 for the cache.
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        // A missing playlist or item shows a toast, and share stays null so no
                        // chooser opens.
                        Intent share = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                String trackDesc = describeTrack(shareItem);
                                if (trackDesc.length() == 0)
                                {
                                    String albumTitle = ActivityHelper.getAppTitle(this,
                                        themeId);
                                    trackDesc = getString(R.string.listening_to, albumTitle);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null)
                        {
                            infoItem.getType().isLiveStream();

                            // The info dialog loads the data itself: onPrepareDialog for dialog 3
                            // reads pendingInfoItem.
                            pendingInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isCacheable()
                                && !cacheItem.getType().isLiveStream())
                        {
                            // With the cache service bound, it is called directly. Otherwise the
                            // DOWNLOAD intent starts it, and AUTOPLAY true makes the cache
                            // receiver play the track once it is DOWNLOADED or ALREADY_IN_CACHE.
                            if (cacheService != null)
                            {
                                cacheService.download(cacheItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent download = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", cacheItem.getUri());
                                download.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isCacheable()
                                && !cacheItem.getType().isLiveStream())
                        {
                            // Same as the download-and-play case, except the last argument is
                            // false and the AUTOPLAY extra is false.
                            if (cacheService != null)
                            {
                                cacheService.download(cacheItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent download = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", cacheItem.getUri());
                                download.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                        {
                            cacheService.cancelDownload(cancelItem.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingItem = isSamePlaylist && playlist.isCurrent(index);
                        // Pause, and stop below, act only when the row is the service's current
                        // track in this playlist; any other row is ignored.
                        if (isPlayingItem)
                        {
                            audioService.update();
                            audioService.setContinuous(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null,
                                Audio68010.this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingItem = isSamePlaylist && playlist.isCurrent(index);
                        if (isPlayingItem)
                        {
                            audioService.update();
                            audioService.setContinuous(false);

                            Intent stop = new Intent(audioService.getStopAction(), null,
                                Audio68010.this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingItem = isSamePlaylist && playlist.isCurrent(index);
                        boolean listChanged = false;
                        // For the playing row, the track is rewound to 0 before the position kept
                        // in its cache entry is reset. For other rows, only that position is
                        // reset, and only when the cache service is bound.

                        if (isPlayingItem)
                        {
                            audioService.update();
                            audioService.setContinuous(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }

                            listChanged = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                                listChanged = true;
                            }
                        }

                        if (listChanged)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deleting uses the bound service when present and otherwise sends
                                // the DELETE intent with the item's URI.
                                cacheService.deleteCache(deleteItem.getUri());
                            }
                            else
                            {
                                Intent deleteCacheFile = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheFile.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", deleteItem.getUri());
                                startService(deleteCacheFile);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            processed = true;
        }

        return processed || super.onContextItemSelected(item);
    }

    /**
     * Sets up views and controls, restores saved state, and then picks where the playlist comes
     * from. If the manager is already loading or expanding, its broadcast is awaited. An
     * expandable playlist is loaded from the saved file. Otherwise it is built directly from
     * resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        boolean showInfoOnLoad = false;

        setContentView(R.layout.audio_list);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated != null)
            {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        // If the color parser throws IllegalArgumentException, the title keeps the
                        // layout's color.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
            else
            {
                // Inflating the view failed.
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; prev and next are only looked up here.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1)
        {
            themeId = ActivityHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean hideActionBar = false;
            ActivityHelper.setupActionBar(actionBar, hideActionBar,
                actionBarStyler.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage,
                getResources(), R.drawable.audio68010_background_image);
        }

        // The keys read here are the ones onSaveInstanceState writes; a missing key gives null or
        // false.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                showInfoOnLoad = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is applied at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            showRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        selectionPending = false;

        if (Audio68010_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start, expandability is worked out here; after recreation, the saved
            // flags are kept.
            if (icicle == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio68010_track_types,
                        R.array.Audio68010_track_files);
                showRefreshAction = playlistExpandable;
            }

            if (Audio68010_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio68010_track_types,
                    R.array.Audio68010_track_files);
            if (playlistExpandable)
            {
                showRefreshAction = true;
                // Zero maximum age forces a fresh load while track info is shown or pending;
                // otherwise a file up to one day old (86,400,000 ms) is accepted.
                long maxAge =
                    showingTrackInfo || showInfoOnLoad ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
            else
            {
                playlist = new PlaylistBuilder(this)
                    .setPath("Audio68010/playlist_487197_499528_68010")
                    .setTracks(this, R.array.Audio68010_track_files,
                        R.array.Audio68010_track_titles,
                        R.array.Audio68010_track_descriptions,
                        R.array.Audio68010_track_types)
                    .setBuildMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();

                refreshList(list);
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this,
            (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }
    }

    /**
     * Builds the row menu. Each item's id is the adapter position, and its group says which action
     * onContextItemSelected takes. The cache entries depend on the track's state: cached rows
     * offer reset and delete, downloading rows offer cancel, and the rest offer the two download
     * choices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows outside the playlist get no entries and an empty menu.
        final int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setSoundFromTrack.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries are offered only for a cacheable track that is not live.
            if (item != null && item.isCacheable() && !item.getType().isLiveStream())
            {
                // isCached checks that the cache file exists on disk, so a partly downloaded file
                // may count as cached.
                if (isCached(item.getUri()))
                {
                    menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else if (cacheService != null && cacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING)
                {
                    menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dialog 0 is the about box, 2 shows the track info, and 3 is the indeterminate progress shown
     * while info loads; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ResetLoadingFlagOnClick(this))
                    .setOnCancelListener(new ResetLoadingFlagOnCancel(this))
                    .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new CancelTrackInfoLoadListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // The share intent is built when the menu is created, so the provider shares
                // whatever track was current at that moment.
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeps the refresh item for the spinner and replays a spinner request made before the
        // menu existed.
        if (showRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Cancels a running info task and drops references to the service and item, then clears
        // the background drawables.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position,
        long id)
    {
        int index = position + listOffset;

        // A negative index, possible only with a negative listOffset, is ignored.
        if (index >= 0)
        {
            playTrack(index);
        }

        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                        Audio68010.this, audioService.getClass());
                    startService(stop);
                }
                processed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the expanded list comes back.
                savePlaylistPosition();
                expandPlaylist();
                processed = true;
                break;

            case R.id.share:
                Intent share = createShareIntent();
                startActivity(share);
                processed = true;
                break;

            // These return false, so the item also reaches ActivityHelper and the superclass.
            case R.id.shuffle_mode_on:
                // The shuffle entries report false, so the item also reaches
                // ActivityHelper.handleOptionsItem and the superclass.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a playlist and then report unhandled.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the track that the service plays from this playlist; otherwise shows
                // the no_current_track message.
                if (playlist != null)
                {
                    AudioService service = audioService;
                    if (service != null && service.hasCurrentTrack() && isPlayingPlaylist())
                    {
                        // The item's playlist index minus listOffset gives the list row to select.
                        getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        // Unhandled items go first to ActivityHelper and then to the superclass.
        return processed || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);

        super.onPause();

        // Saves the scroll position on each pause, so refreshList can return to it.
        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they show. Dialog 2 shows each info field, hiding its heading,
     * divider and text when the field is empty. Dialog 3 starts the task that fetches info for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing title is replaced with the track_has_no_title text rather than
                        // hidden like the other fields.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is queued on the scroll view rather than done at once,
                            // and only when there is a description to scroll.
                            scrollView.post(new ScrollToPositionTask2(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingInfoItem != null)
            {
                final AudioItem item = pendingInfoItem;
                // Live streams fetch metadata only when the URL differs from the last one.
                // Otherwise the dialog is filled from the empty StreamMetadata.
                if (item.getType().isLiveStream())
                {
                    final String metadataUrl = item.getUri();
                    // Only a live-stream URL that differs from lastBadHtml starts a fetch; an
                    // equal URL shows the empty metadata at once.
                    if (isNewMetadata(metadataUrl))
                    {
                        pendingInfoItem = item;

                        ItemCallbackAlt callback =
                            new ItemCallbackAlt(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoLoadTask = task;
                        task.execute(new String[] { metadataUrl });
                    }
                    else
                    {
                        StreamMetadata info = StreamMetadata.empty();
                        showTrackInfo(item, info);
                    }
                }
                else
                {
                    pendingInfoItem = item;

                    InfoCallbackAlt callback =
                        new InfoCallbackAlt(this, item);

                    if (item.isAsset())
                    {
                        MetadataLoadTask task = new MetadataLoadTask(callback);

                        infoLoadTask = task;
                        try
                        {
                            // Asset paths are prefixed with the playlist's audio folder when it is
                            // non-empty, so folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                            String urlPath = item.getUri();

                            String audioFolder = playlist != null ? playlist.getAudioFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                urlPath = audioFolder + "/" + urlPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(urlPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // TrackInfoUpdateTask is posted to the UI thread.
                            ex.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new TrackInfoUpdateTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that aren't assets are read by URI through FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);

                        infoLoadTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    // With no pending item there is nothing to load, so an error toast is posted
                    // instead.
                    uiHandler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                PlayOrder mode = getShuffleMode();
                int itemId = mode == PlayOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode)
                {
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
                item = sub.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: a finished expansion runs again, and a saved
        // file is reloaded if under one day old.
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Audio68010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, when the list is ready to take it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The flag is set before the superclass call; onPause clears it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is stored in the field as well as the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last saved
        // value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", showRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers four receivers. Each binding is guarded by
     * its flags and each receiver by its null field, so a second onStart before onStop doesn't
     * bind or register twice. It ends by refreshing the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            Intent start = new Intent("com.BelvaRix.Aghani.audio.action.START", null,
                Audio68010.this, AudioService.class);
            // Binding uses the generic START action; playback itself is asked for later with the
            // service's play action.
            start.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service stays bound until onStop and loads this activity's cache file.
        if (!cacheBound)
        {
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null,
                Audio68010.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio68010$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio68010$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio68010$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver has no constructor taking the activity, so its activity field must be
            // set before it is registered.
            cacheReceiver = new Audio68010$AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }

        // The seek bar is refreshed now, while a bind still in flight will have its own connection
        // callback.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so a save isn't
        // started on top of one in progress.
        if (playlistExpandable && !Audio68010_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed binding or one still in flight.
        if (serviceBound || bindPending)
        {
            // Unbinding must match the bindService calls in onStart and playTrack; both flags are
            // cleared afterwards.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Each receiver registered in onStart is unregistered and set to null, so the next onStart
        // registers it again.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called once a metadata task has a result: it clears the task and pending item, then shows
     * the result on the UI thread through ShowInfoRunnable.
     */
    void showTrackInfo(AudioItem item, StreamMetadata info)
    {
        infoLoadTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new ShowInfoRunnable(this, item, info));
        }
    }

    /**
     * Fills the dialog fields. A live stream's song title goes under the item title after a blank
     * line, so "Radio" and "Tune" give "Radio", an empty line and then "Tune". The stream status
     * text reads online when getStreamStatus is non-zero. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    void setTrackInfo(AudioItem item, StreamMetadata info)
    {
        // The empty placeholder is recognised by identity with StreamMetadata.empty().
        if (info != null && info != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                .append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getListenerLimit())))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.getPeakListeners())))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.getMaxListeners())))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                .toString();
        }
        else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache's
     * path exists.
     */
    boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Redraws the list with the cache's states and starts the task that brings them in line with
     * the player; a task still running is replaced.
     */
    void syncCacheStates()
    {
        // The rows are redrawn first so they show the cache's current states before the task
        // finishes.
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask2();
        // The task needs its player set before execute.
        cacheSyncTask.player = this;
        cacheSyncTask.execute();
    }

    // Hands the new playlist to the service, keeping its current track if it plays an equal playlist.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                // If the service plays a different playlist, the method returns before
                // setPlaylist, so the service keeps its own.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise that item is searched for in the new playlist, by item
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it replaces the
                // service's playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.update();
        }
    }

    /**
     * Applies the mode to both playlists, saves it under PLAYLIST_MODE and updates the icon. A
     * toast shows only for non-empty text; the menu paths pass null.
     */
    private void setShuffleMode(PlayOrder mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
            audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When the service's playlist is already in this playlist's order, it is not
                    // shuffled again, so both keep the same shuffled order.
                    boolean shuffleMatchesPlaylist = servicePlaylist.isSameOrder(playlist);
                    if (!shuffleMatchesPlaylist)
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    void updateShuffleIcon(PlayOrder mode)
    {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and saves REPEAT_MODE; a
     * toast shows only for non-empty text.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            "com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * plays this playlist, so playback of another playlist leaves play visible.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * One toast is made lazily and reused, so each new message replaces the last.
     */
    private void showToast(String text)
    {
        if (toast == null)
        {
            toast = Toast.makeText(Audio68010.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

}
