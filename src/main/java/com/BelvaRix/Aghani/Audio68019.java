/*
 * Runs the track list screen. It loads or builds one fixed playlist from resource arrays, shows it
 * in a ListView, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. Loading, expanding and saving go to Audio68019_PlaylistManager as service
 * intents, and the receiver classes handle the resulting broadcasts through the package-level
 * fields and static helpers here. Buttons, list clicks and menus either send action intents to the
 * audio service or change the shared playlist. Repeat and shuffle modes live in a named
 * preferences file, while scroll position and player state go to the activity's own preferences.
 * onStart binds the services and registers the receivers, and onStop undoes both.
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

public class Audio68019 extends SherlockListActivity implements View.OnClickListener
{
    // Private constants
    
    private static final String			AUDIO_ACTIVITY_PREFS_NAME			= "com.BelvaRix.Aghani.AudioActivity";
    /**
     * Scroll position keys in the activity's own preferences (getPreferences). savePlayerState
     * writes them and refreshList reads them back.
     */
    private static final String			PREFS_KEY_LIST_INDEX				= "listIndex";
    private static final String			PREFS_KEY_LIST_TOP					= "listTop";
    private static final String			PREFS_KEY_PLAYER_STATE				= "playerState";
    private static final String			PREFS_KEY_CURRENT_TRACK				= "currentTrack";
    /**
     * The mode keys live in the AUDIO_ACTIVITY_PREFS_NAME file and hold enum names, which
     * getRepeatMode and getPlaylistMode decode with valueOf.
     */
    private static final String			PREFS_KEY_REPEAT_MODE				= "REPEAT_MODE";
    private static final String			PREFS_KEY_PLAYLIST_MODE				= "PLAYLIST_MODE";
    
    /**
     * Sent as MAX_AGE_MILLISECS in the LOAD request when onCreate finds the track info dialog
     * shown or being restored. The other age used is ONLY_EXPAND_IF_STALLED.
     */
    private static final long			FULL_EXPANSION_TIMESTAMP			= 0;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the maximum age on an ordinary first load and
     * on a restart whose manager status is SAVED.
     */
    private static final long			ONLY_EXPAND_IF_STALLED				= 1000 * 60 * 60 * 24;							// 1 day
    
    /**
     * The same file name goes into the LOAD, SAVE and EXPAND requests, so all three work on one
     * stored playlist.
     */
    private static final String			PLAYLIST_FILE						= "Audio68019_playlist.json";
    /**
     * Given to the playlist built in onCreate and to the one built for expansion, so both carry
     * the same id.
     */
    private static final String			PLAYLIST_ID							= "Audio68019/playlist_487197_499528_68019";
    
    /**
     * Compile-time defaults copied into the per-instance switches below. Those switches gate the
     * context menu entries and the share options item.
     */
    private static final boolean		USE_RINGTONE						= true;
    private static final boolean		USE_NOTIFICATION_SOUND				= true;
    private static final boolean		USE_ALARM_SOUND						= true;
    private static final boolean		USE_SHARE							= true;
    private static final boolean		USE_SHARE_MENU						= true;
    
    /**
     * Handed to the share action provider in onCreateOptionsMenu as the file where it keeps its
     * share history.
     */
    private static final String			SHARE_HISTORY_FILE_NAME				= "share_history.xml";
    
    // Dialog ids
    
    private static final int			DIALOG_ABOUT						= 0;
    /**
     * Built in onCreateDialog and filled in onPrepareDialog from the trackInfo fields, but only
     * while showingTrackInfo is true.
     */
    private static final int			DIALOG_CUSTOM						= 2;
    /**
     * The wait dialog opened from the track info entry. Preparing it starts the background
     * metadata task for pendingTrackInfoItem.
     */
    private static final int			DIALOG_PROGRESS						= 3;
    
    // Context menu groups
    
    private static final int			GROUP_RINGTONE						= 1;
    private static final int			GROUP_NOTIFICATION_SOUND			= 2;
    private static final int			GROUP_ALARM_SOUND					= 3;
    private static final int			GROUP_SHARE							= 4;
    /**
     * The menu groups 11 to 19 appear as bare numbers in onCreateContextMenu and
     * onContextItemSelected, so a new named group must not reuse those values. In every group the
     * item id holds the list position.
     */
    private static final int			GROUP_TRACK_INFO					= 6;
    
    // Private data
    
    private static boolean				useDefaultFlag						= true;
    /**
     * Static, so one helper is shared by all instances. onCreate asks it whether the action bar
     * shows home as up.
     */
    private static HomeUpHelper			themeHelper							= new HomeUpHelper();
    
    // Broadcast receivers
    
    private Audio68019$AudioServiceReceiver		audioServiceReceiver;
    private Audio68019$SetRingtoneReceiver		setRingtoneReceiver;
    private Audio68019$PlaylistManagerReceiver	playlistManagerReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls all four, so each start registers a fresh set.
     */
    private Audio68019$AudioCacheServiceReceiver	audioCacheServiceReceiver;
    
    // State/preference keys
    
    private static final String			STATE_TRACK_INFO_TITLE				= "TrackInfoTitle";
    private static final String			STATE_TRACK_INFO_ALBUM				= "TrackInfoAlbum";
    private static final String			STATE_TRACK_INFO_ARTIST				= "TrackInfoArtist";
    private static final String			STATE_TRACK_INFO_YEAR				= "TrackInfoYear";
    private static final String			STATE_TRACK_INFO_SHOUTCAST			= "TrackInfoShoutcast";
    private static final String			STATE_TRACK_INFO_DESCRIPTION		= "TrackInfoDescription";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key changed in one
     * place must change in the other, or the value restores as null or false.
     */
    private static final String			STATE_STATUS_TEXT					= "StatusText";
    private static final String			STATE_PROGRESS_WHEN_ACTION_READY	= "StartProgressWhenActionReady";
    private static final String			STATE_NEED_REFRESH_ACTION			= "NeedRefreshAction";
    private static final String			STATE_PLAYLIST_IS_EXPANDABLE		= "PlaylistIsExpandable";
    
    // Saved values
    
    /** The theme style, or -1 until it has been read. */
    int									themeStyle							= -1;
    
    /** The loaded playlist. */
    Playlist							playlist;
    /** Whether to restart playback once the list has been refreshed. */
    boolean								needsPlaylistRefresh;
    /** Whether to start the progress animation when the action is ready. */
    private boolean						progressWhenActionReady;
    /** Saved currently-playing onscreen text. */
    String								statusText;
    
    // Runtime values
    
    // Generic data
    
    private Parcelable					listState;
    /**
     * Set in onCreate from the resource arrays, or taken from the bundle on recreation. It decides
     * whether onRestart re-reads the playlist and whether onStop saves it.
     */
    private boolean						playlistIsExpandable;
    /**
     * Whether we are retaining configuration information across an orientation
     * change.
     */
    private boolean						retainingConfiguration;
    /**
     * Created with no looper argument while the activity is built, so it posts to the UI thread.
     * The track info paths use it to run dialog work there.
     */
    private final Handler				uiHandler							= new Handler();
    /**
     * The view inside the track info dialog. This is current only while the
     * dialog exists.
     */
    private View						trackInfoView;
    /** Whether the metadata AlertDialog is visible. */
    boolean								showingTrackInfo;
    /** Saved metadata title. */
    String								trackInfoTitle;
    /** Saved metadata album. */
    String								trackInfoAlbum;
    /** Saved metadata artist. */
    String								trackInfoArtist;
    /** Saved metadata year. */
    String								trackInfoYear;
    /** Saved shoutcast metadata. */
    String								trackInfoShoutcast;
    /** Saved metadata description. */
    String								trackInfoDescription;
    /** Where to scroll the metadata view. */
    int									trackInfoScrollY;
    /** Whether the options menu shows the refresh action. */
    private boolean						needRefreshAction;
    /** Offset added to list positions to get playlist indices. */
    private int							listOffset;
    /**
     * Filled from the default display's rotation at the end of onCreate. The field initialiser
     * leaves it at -1 before that.
     */
    private int							displayRotation						= -1;
    
    // View data
    
    /** Background image of the list. */
    private ImageView					backgroundImage;
    /** Play button. */
    private ImageButton					playButton;
    /** Pause button. */
    private ImageButton					pauseButton;
    /** Seekbar for forward/rewind of playlist item. */
    SeekBar								seekBar;
    /** Track title for playlist item. */
    private TextView					trackTitleView;
    /** Total length time for playlist item. */
    private TextView					timeTotalView;
    /** Current time for playlist item. */
    TextView							timeCurrentView;
    
    // Audio data
    
    /** The cache service, once bound. */
    AudioCacheService					cacheService;
    /** The playback service, once bound. */
    AudioService						audioService;
    /** The service connection for binding to the cache service. */
    private ServiceConnection			audioCacheServiceConnection			= new Audio68019CacheConnection(this);
    /** The service connection for binding to the playback service. */
    private ServiceConnection			audioServiceConnection				= new Audio68019ServiceConnection(this);
    /** True if a connection was made to the audio cache service. */
    boolean								cacheServiceBound;
    /**
     * Set just before bindService on the cache service. onStop then unbinds even if the connection
     * has not yet reported, and clears this flag together with cacheServiceBound.
     */
    boolean cacheBindPending;
    /** True if a connection was made to the audio service. */
    boolean								serviceBound						= false;
    /** True if we have called bindService(). */
    private boolean						serviceBindRequested				= false;
    /** The current media player type. */
    private PlayerType					streamType							= PlayerType.STREAM;
    
    // List data
    
    LoadingIndicator					progressTicker						= new LoadingIndicator(new Audio68019BlinkRunnable(this));
    
    /**
     * Per-instance copies of the USE_ flags. onCreateContextMenu checks them before adding an
     * entry, and onContextItemSelected checks them again before acting on one.
     */
    private boolean						ringtoneEnabled						= USE_RINGTONE;
    private boolean						notificationSoundEnabled			= USE_NOTIFICATION_SOUND;
    private boolean						alarmSoundEnabled					= USE_ALARM_SOUND;
    private boolean						shareEnabled						= USE_SHARE;
    private boolean						shareMenuEnabled					= USE_SHARE_MENU;
    
    // UI components
    
    /** The refresh action in the options menu. */
    private MenuItem					refreshMenuItem;
    
    /**
     * Created on the first showToast call and reused afterwards, so later messages replace the
     * text of the same toast.
     */
    private Toast						toast								= null;
    
    // Threads
    
    /** The running track info task. */
    InfoTask							trackInfoTask;
    /**
     * Kept across recreation under the bundle key used in onSaveInstanceState. isNewHtml treats a
     * URI equal to it as not new, so that stream is not fetched again.
     */
    volatile String						lastBadHtml;
    
    /** The cache sync task, cancelled when the activity stops. */
    private CacheSyncTask4				cacheSyncTask;
    
    /**
     * Reset to null by clearCacheStore().
     */
    CacheStore							cacheStore;
    /**
     * This is the item that was clicked to get the metadata. This is current
     * only while the progress dialog is visible.
     */
    AudioItem							pendingTrackInfoItem;
    
    // Settings
    
    boolean								blinkVisible						= false;
    
    /** Runnable passed to the handler, to update the position. */
    Runnable							positionUpdater						= new Audio68019ProgressRunnable(this);
    
    /** Create the actual information message for the track. */
    private String buildNowPlayingText(AudioItem item)
    {
        // With a null item the text stays empty, and an empty text is returned as is.
        String text = "";
        
        // Only the title branch adds artist, album, year and the hasExtra URI. Example: title
        // "Song" with album "Best" and year "2001" but no artist gives "Song (Best, 2001)"; title
        // "Song" with only the artist "Band" gives "Song (Band)".
        if (item != null)
        {
            // Start with the title.
            
            text = item.getTitle();
            
            if ((text != null) && (text.length() > 0))
            {
                // Get the artist, album, and year.
                
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean haveArtist = ((artist != null) && artist.length() > 0);
                boolean haveAlbum = ((album != null) && album.length() > 0);
                boolean haveYear = ((year != null) && year.length() > 0);
                
                // Add them in if they exist.
                
                if (haveArtist || haveAlbum || haveYear)
                {
                    // The parts join in artist, album, year order with ", " between them, and
                    // absent parts leave no separator. With all three present the text becomes
                    // "Title (Artist, Album, Year)".
                    text += " (";
                    
                    if (haveArtist)
                    {
                        text += artist;
                        
                        if (haveAlbum)
                        {
                            text += ", " + album;
                        }
                        
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        text += album;
                        
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        text += year;
                    }
                    
                    text += ")";
                }
                
                // Add the URI if the item asks for it.
                
                if (item.hasExtra())
                {
                    // Always true here, because the title was non-empty, so a space always
                    // separates the title text from the URI.
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
            else
            {
                // Just use the URI if that is all we have.
                
                String uri = item.getUri();
                
                // Without a title the URI stands alone and hasExtra is not consulted. With neither
                // a title nor a URI the text stays empty, and the method returns "" without the
                // prefix.
                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.getUri();
                }
                else
                {
                    text = "";
                }
            }
        }
        
        // Combine a non-empty text with a generic prefix.
        
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    /** Set the selected playlist item as a sound option. */
    private void setAsSound(int position, int ringtoneType)
    {
        // External storage must be mounted before anything else is checked. Any other state only
        // shows a toast naming the sound type.
        String mediaState = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            // hasIndex guards the lookup, so an out-of-range position ends in the
            // could-not-get-item toast instead of reaching getItem.
            AudioItem item = playlist.hasIndex(position) ? playlist.getItem(position) : null;
            
            if (item != null)
            {
                // Live streams are refused before the telephony test, whatever the sound type.
                if (item.getType().isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    // Let the background service set the sound.
                    
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // Reached always for notification and alarm sounds, and for a ringtone only
                    // when hasTelephony() is true. The service reports back with RINGTONE_SET or
                    // ERROR broadcasts to setRingtoneReceiver.
                    intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // The result comes back asynchronously as a broadcast, so this method returns
                    // before the sound is set.
                    startService(intent);
                }
                else
                {
                    // Only a ringtone request with hasTelephony() false ends here.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Reached when storage is mounted but the activity has no playlist yet, for example
            // before the manager has answered.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /** Load the playlist into the list. */
    private void loadPlaylist(long timestamp)
    {
        // Asks the manager service to load the stored playlist file. The outcome arrives at the
        // playlist manager receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
        // falls back to expandPlaylist.
        Intent expandIntent = new Intent("com.BelvaRix.Aghani.Audio68019.PlaylistManager.action.LOAD", null, this, Audio68019_PlaylistManager.class);
        expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // A maximum age in milliseconds: either FULL_EXPANSION_TIMESTAMP (0) or
        // ONLY_EXPAND_IF_STALLED (one day).
        expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", timestamp);
        startService(expandIntent);
    }
    
    /** Refresh the playlist view to use new the data. */
    private void refreshList(ListView view)
    {
        // A null view skips everything, including the scroll restore, the cache sync and the
        // playback restart.
        if (view != null)
        {
            // The first call creates the adapter over the current playlist, which may be null.
            // Later calls swap the playlist into the same adapter instead of replacing it.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68019));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore the old scroll position.
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                // These are the first visible row and its pixel offset as savePlayerState stored
                // them. Both default to 0, which puts the list at its top on a first run.
                int index = prefs.getInt(PREFS_KEY_LIST_INDEX, 0);
                int top = prefs.getInt(PREFS_KEY_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // Redraws the rows and restarts the background task that brings cache states up to
            // date for the new data.
            syncCacheStates();
            
            // needsPlaylistRefresh is cleared only when the service is bound. With no service it
            // stays set, so a later refresh can still act on it.
            if (needsPlaylistRefresh && playlist != null)
            {
                if (audioService != null)
                {
                    boolean playingPlaylist = playlist.contains(audioService.getPlaylist());
                    
                    // Playback restarts at track 0 only if the service is still loading or is
                    // playing a playlist this one does not contain. In every other case the flag
                    // is simply cleared.
                    if (audioService.isLoading() || (audioService.isPlaying() && !playingPlaylist))
                    {
                        playTrack(0);
                    }
                    
                    needsPlaylistRefresh = false;
                }
            }
        }
    }
    
    /** Refresh the list of the given activity. */
    static void refreshListView(Audio68019 activity, ListView view)
    {
        // Gives the receiver classes access to the private refreshList.
        activity.refreshList(view);
    }
    
    /** Store the metadata of a live stream as track info text. */
    static void applyStreamTrackInfo(Audio68019 activity, AudioItem item, StreamMetadata metadata)
    {
        // metadata is compared by reference with the shared empty instance, and a match is treated
        // like null: only the item's title and an empty shoutcast text are stored.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            
            // A current song goes below the title after a blank line. For example, a title "Radio"
            // and a song "News" give "Radio", two line separators, then "News".
            if (metadata.getCurrentSong().length() > 0)
            {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
            }
            else
            {
                activity.trackInfoTitle = item.getTitle();
            }
            
            // Builds five lines from string resources: online or offline by a non-zero status,
            // current with unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        
        // Always cleared for a stream. onPrepareDialog hides any row whose value is null or empty,
        // so the artist, album and year rows disappear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // May be null. onPrepareDialog treats null like an empty description and hides that row.
        activity.trackInfoDescription = item.getDescription();
    }
    
    /**
     * Clear the running task, then show the received metadata on the UI
     * thread.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata streamMetadata)
    {
        // Cleared first so that onSaveInstanceState stops saving the item as in flight and
        // onDestroy finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (uiHandler != null)
        {
            // The dialog work is posted to the UI handler, so it runs later even when called from
            // onPrepareDialog. A task callback can also use it through postTrackInfo.
            uiHandler.post(new Audio68019PlayRunnable(this, item, streamMetadata));
        }
    }
    
    /** Init the shuffle indicator. */
    private void updateShuffleIndicator(PlayOrder playlistMode)
    {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (shuffle != null)
        {
            // Any order other than SHUFFLE shows the off image, so new PlayOrder values fall to
            // the default.
            switch (playlistMode)
            {
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /** Set the playlist shuffle mode. */
    private void setPlaylistMode(PlayOrder playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            // The order is set before shuffling, so the shuffle happens on a playlist already
            // marked SHUFFLE.
            playlist.setOrder(playlistMode);
            
            if (playlistMode == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        
        if (audioPlaylist != null)
        {
            audioPlaylist.setOrder(playlistMode);
            
            if (playlistMode == PlayOrder.SHUFFLE)
            {
                // The service's playlist is reshuffled only when there is no activity playlist, or
                // when matches returns false against it. A matching service playlist only gets the
                // new order.
                if ((playlist == null) || (!audioPlaylist.matches(playlist)))
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        
        // Adjust the onscreen shuffle indicator if available.
        
        updateShuffleIndicator(playlistMode);
        
        // Update shared preferences.
        
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                // Stored by enum name in the named preferences file. getPlaylistMode reads it back
                // first on every call, so this write decides the mode shown everywhere.
                prefsEditor.putString(PREFS_KEY_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously on the calling thread, and its success result is
                // ignored.
                prefsEditor.commit();
            }
        }
        
        // Show the toast if requested.
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // Only the indicator box passes a message. The options menu passes null, which skips
            // the toast.
            showToast(toastMessage);
        }
    }
    
    /** Init the repeat indicator. */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeat != null)
        {
            // Any mode other than ONE_TRACK or ALL_TRACKS shows the off image.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /** Set the playlist repeat mode. */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            // The service and the activity playlist each get the mode when present. With neither,
            // only the indicator and the stored preference change.
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        
        // Adjust the onscreen repeat indicator if available.
        
        updateRepeatIndicator(repeatMode);
        
        // Update shared preferences.
        
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                // Read back by getRepeatMode on every call, so the indicators and menus follow
                // this stored value.
                prefsEditor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        // Show the toast if requested.
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /** Update the play/pause buttons according to the playback status. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Play is hidden and pause shown only when playing is true and the service's playlist is
        // contained in the activity's. In every other case play is shown and pause hidden, even
        // while another playlist plays.
        boolean playButtonDisabled = false;
        
        if (playing)
        {
            if ((audioService != null) && (playlist != null) && playlist.contains(audioService.getPlaylist()))
            {
                playButtonDisabled = true;
            }
        }
        
        if (playButton == null)
        {
            // The buttons are looked up lazily and cached in their fields. Views missing from the
            // layout leave that button untouched.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (playButtonDisabled)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (playButtonDisabled)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    static boolean isStateLoggingEnabled()
    {
        return true;
    }
    
    /** Return true if the cache service holds a file for the given URI. */
    static boolean isCachedUri(Audio68019 activity, String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it. While the service is unbound every item counts as uncached.
        return activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Redraw the list with the cache's states and start bringing them in line with the player.
     * A sync still running is replaced.
     */
    void syncCacheStates()
    {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        
        if (adapter != null)
        {
            // Redraws the rows right away with whatever cache states are known, before the sync
            // task runs.
            adapter.notifyDataSetChanged();
        }
        
        if (cacheSyncTask != null)
        {
            // cancel(true) asks a running sync to stop with interruption before the new one
            // starts. onStop cancels and drops it too.
            cacheSyncTask.cancel(true);
        }
        
        cacheSyncTask = new CacheSyncTask4();
        // The task reaches this activity through owner, which is assigned before execute.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }
    
    /** Return true if this is a different metadata item from the last one. */
    private boolean isNewHtml(String html)
    {
        // A null html never counts as new. While lastBadHtml is null, any non-null html is new.
        return (html != null && !html.equals(lastBadHtml));
    }
    
    /** Play the specified track. */
    void playTrack(int index)
    {
        if (playlist != null)
        {
            // The selection moves even when no service is bound or the adapter has no item, so the
            // list shows it selected without playing.
            playlist.select(index);
        }
        
        // Requires a list adapter: getListAdapter() is dereferenced without a null check. The item
        // at index decides whether anything is sent to the service.
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
        
        if ((selectedItem != null) && (audioService != null))
        {
            // The service gets this playlist and is reset before the play intent. The intent
            // carries the track index to start.
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoPlay(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached title view makes the next updateSeekBar write the service's track
            // title.
            trackTitleView = null;
            
            // Bind to the service if not yet bound.
            
            if (serviceBound == false)
            {
                // The play intent doubles as the bind intent. Setting serviceBindRequested lets
                // onStop unbind even before the connection reports, and stops onStart from binding
                // again.
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the seek bar is refreshed from the service right away.
                updateSeekBar();
            }
        }
    }
    
    /** Show the received metadata of the given activity. */
    static void postTrackInfo(Audio68019 activity, AudioItem item, StreamMetadata streamMetadata)
    {
        activity.showTrackInfo(item, streamMetadata);
    }
    
    /** Hand the given playlist to the playback service, keeping its current track and state. */
    static void syncServicePlaylist(Audio68019 activity, Playlist newPlaylist)
    {
        // Nothing happens without a bound service and a non-null new playlist.
        if ((activity.audioService != null) && (newPlaylist != null))
        {
            // When the service has no playlist, the new one is handed over without any selection
            // or state being copied.
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            
            if (oldPlaylist != null)
            {
                Playlist.reset();
                
                // From the receivers, activity.playlist is already newPlaylist, so this asks
                // whether the service's playlist is the same as the new one. If it is, the
                // selection lookup is skipped and only the state is copied.
                if (!oldPlaylist.sameAs((Object) activity.playlist))
                {
                    // An old playlist that does not contain the new one ends the method before
                    // setState and setPlaylist, so the service keeps its current playlist.
                    if (!oldPlaylist.contains(newPlaylist))
                    {
                        return;
                    }
                    
                    // The old index is reused unchanged in the new playlist when it still names
                    // the item the service plays. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its URI. Example: the service plays
                    // X, the old index points elsewhere, and the new list holds X at 5, so the
                    // index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();
                    
                    // Find the track that the service is playing in the new playlist.
                    
                    if ((index == -1) || !AudioItem.isSame(oldPlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            
                            if (index == -1)
                            {
                                // Try the URI.
                                
                                index = newPlaylist.indexOf(currentItem.getUri());
                            }
                        }
                        else
                        {
                            // With no current item there is nothing to find, and -1 leaves the
                            // selection alone.
                            index = -1;
                        }
                    }
                    
                    // An index of -1 or one outside the new list leaves the new playlist's
                    // selection as it was.
                    if (newPlaylist.hasIndex(index))
                    {
                        newPlaylist.select(index);
                    }
                }
                
                // The state is copied whenever the service had a playlist, whether or not the
                // selection moved.
                newPlaylist.setState(activity.audioService.getState());
            }
            
            // The hand-over is always followed by reset, as in playTrack and onClick.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.reset();
        }
    }
    
    /** Update the play/pause buttons of the given activity. */
    static void showPlayingButtons(Audio68019 activity, boolean playing)
    {
        activity.updatePlayPauseButtons(playing);
    }
    
    /**
     * Flash some text on the screen, using Toast.makeText(). The default icon
     * will be used.
     */
    private void showToast(String text)
    {
        // Create and display the toast.
        
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                // The toast is made with empty text and filled by setText, so a single instance
                // serves every message.
                toast = Toast.makeText(Audio68019.this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    static boolean isPositionLoggingEnabled()
    {
        return false;
    }
    
    /** Return true if the given html differs from the last one of the activity. */
    static boolean isNewStreamHtml(Audio68019 activity, String html)
    {
        return activity.isNewHtml(html);
    }
    
    /** Get the name of the sound kind. */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types map to a name. onContextItemSelected passes
                // only these to setAsSound.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return name;
    }
    
    /** Set the total time in the UI. */
    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null)
        {
            // A layout without the view leaves the field null, so each call looks it up again.
            timeTotalView.setText(time);
        }
    }
    
    static boolean isTextLoggingEnabled()
    {
        return true;
    }
    
    static int resetTrackInfoScroll(Audio68019 activity)
    {
        // Stores 0 and returns that same value.
        activity.trackInfoScrollY = 0;
        return 0;
    }
    
    /** Set the position time in the UI. */
    final void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }
    
    static boolean isCacheLoggingEnabled()
    {
        return false;
    }
    
    static AudioItem clearPendingTrackInfoItem(Audio68019 activity)
    {
        // Clears the in-flight item and returns null, the value just stored.
        activity.pendingTrackInfoItem = null;
        return null;
    }
    
    /** Expand the playlist resources into a full list of URIs. */
    final void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.BelvaRix.Aghani.Audio68019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68019_PlaylistManager.class);
        
        // The playlist built here starts empty of tracks but carries the stored order and repeat
        // mode. The manager fills it from the resource arrays named in the extras.
        PlaylistBuilder builder = new PlaylistBuilder(this).setId(PLAYLIST_ID).setLoadMode(PlaylistLoadMode.AUTOMATIC).setOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setTag(getClass().getName());
        
        Playlist expandingPlaylist = builder.build();
        
        if (expandingPlaylist != null)
        {
            // The manager works on its static current playlist, so it must be set before the
            // intent starts. A later savePlaylist overwrites the same slot.
            Audio68019_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68019_track_files);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68019_track_titles);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68019_track_descriptions);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68019_track_types);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // The manager saves the expanded list to PLAYLIST_FILE itself, which is why the
            // receiver's expanded branch has no save call.
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(expandIntent);
            // The progress stays on the refresh item until the receiver gets PLAYLIST_EXPANDED or
            // ERROR_EXPANDING, or until onStop hides it.
            showProgressIndicator();
        }
        else
        {
            // If no playlist could be built, the list is redrawn with whatever playlist the
            // activity already holds, possibly none.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /** Set the track title on the UI. */
    final void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState saves it and
        // onCreate puts it back.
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
     * Drops the task reference without cancelling it and returns null.
     */
    static InfoTask clearTrackInfoTask(Audio68019 activity)
    {
        activity.trackInfoTask = null;
        return null;
    }
    
    /** Get the saved or default repeat mode. */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        // Try to get the current mode.
        
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            // valueOf either returns a constant or throws for an unknown stored name, so the
            // fallbacks below run only when prefs is null. With nothing stored the result is OFF.
            repeatMode = RepeatMode.valueOf(prefs.getString(PREFS_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        
        // Fall back to the playlist, the service, or OFF.
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                // Reached only with prefs null and no activity playlist.
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /** Get the saved or default shuffle mode. */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playOrder = null;
        
        // Try to get the current mode.
        
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            // As with the repeat mode, valueOf never yields null. With nothing stored the result
            // is SEQUENTIAL, and the fallbacks run only when prefs is null.
            playOrder = PlayOrder.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        
        // Fall back to the playlist, the service, or SEQUENTIAL.
        
        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            }
            else
            {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }
    
    /** Save the current playlist state. */
    private void savePlayerState()
    {
        // The first visible row and its pixel top. refreshList later passes both to
        // setSelectionFromTop.
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();
        
        // This is the activity's own preference store, separate from the named file that holds the
        // repeat and shuffle modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            
            if (ed != null)
            {
                ed.putInt(PREFS_KEY_LIST_INDEX, index);
                ed.putInt(PREFS_KEY_LIST_TOP, top);
                
                if (playlist != null)
                {
                    // State and current index are written only when a playlist exists. The scroll
                    // values are written regardless.
                    ed.putString(PREFS_KEY_PLAYER_STATE, playlist.getState().name());
                    ed.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                
                ed.commit();
            }
        }
    }
    
    /** Return true if currently playing the playlist. */
    final boolean isPlayingPlaylist()
    {
        // True only when the activity's playlist contains the service's playlist. It routes prev
        // and next to the service, enables the seek bar and drives the go-to-current-track item.
        return ((audioService != null) && (playlist != null) && playlist.contains(audioService.getPlaylist()));
    }
    
    /** Stop the time blink and show the current time of the given activity. */
    static void stopTimeBlink(Audio68019 activity)
    {
        // The ticker and the time view must both exist. After stopping, the view is forced visible
        // whatever state the ticker left it in.
        if ((activity.progressTicker != null) && (activity.timeCurrentView != null))
        {
            activity.progressTicker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /** Return true unless the device reports no phone radio. */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
        // false, which is what blocks the ringtone entry and request.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /** Create the share intent */
    private Intent createShareIntent()
    {
        // Use the text from current playback.
        
        String shareText = "";
        
        // Active playback takes precedence over the selection. A title that is empty or equal to
        // the no-track text is skipped, and the URI is appended when the current item hasExtra.
        if ((audioService != null) && audioService.isActive())
        {
            String title = audioService.getTrackTitle();
            
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, title);
            }
            
            AudioItem item = audioService.getCurrentItem();
            
            if (item != null && item.hasExtra())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        }
        else
        {
            // Otherwise, use the last selected track.
            
            if (playlist != null)
            {
                // Without active playback the selected track is described as buildNowPlayingText
                // does it. An index of -1 means nothing is selected, and the text stays empty.
                if (playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item);
                }
            }
        }
        
        // If no information about the track is available,
        // use the activity name instead.
        
        if (shareText.length() == 0)
        {
            // Used when neither source produced any text: the listening-to message with the app's
            // title.
            shareText = Audio68019.this.getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio68019.this, themeStyle));
        }
        
        // Set up the Share action.
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        
        return shareIntent;
    }
    
    /**
     * Start displaying an indeterminate progress indicator, suitable for
     * background activity.
     */
    private void showProgressIndicator()
    {
        // The refresh item exists only after onCreateOptionsMenu, and only when needRefreshAction
        // is set. Until then the request waits in progressWhenActionReady, which
        // onCreateOptionsMenu and onSaveInstanceState carry forward.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        }
        else
        {
            // Wait for the menu to completely initialize to display the
            // refresh progress indicator.
            
            progressWhenActionReady = true;
        }
    }
    
    /** Reset the seekbar and the current time of the given activity. */
    static void resetSeekBar(Audio68019 activity)
    {
        if (activity.seekBar == null)
        {
            // The seek bar is looked up only if not yet cached. The time text is reset even when
            // no seek bar is found.
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        
        activity.setTimeCurrent("0:00");
    }
    
    /** Stop displaying the progress indicator. */
    final void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a request made before the menu existed does not
        // turn the progress on later.
        progressWhenActionReady = false;
    }
    
    /** Refresh the SeekBar progress. */
    final void updateSeekBar()
    {
        // Looked up on every call rather than taken from the cache. onStop also nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // Seeking is enabled only while the service plays this activity's playlist. Otherwise
            // the bar is disabled and the times, listener and buttons stay as they were.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isActive())
                {
                    // The max and the progress both use the values from getDuration and
                    // getPosition. A -1 from either shows 0:00 for that time.
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    
                    // Example: a position of 65000 with a duration of 180000 puts the thumb at
                    // 65000 of 180000, with each text from TimeFormatter.format.
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }
                    
                    if (audioService.isRunning())
                    {
                        // positionUpdater is scheduled one second later, and only while the
                        // service is running. A player that is not running schedules nothing, so
                        // the position stops updating.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    // An inactive service shows the thumb at 0 but leaves the time texts
                    // unchanged.
                    seekBar.setProgress(0);
                }
                
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio68019SeekBarListener(this));
                
                // The buttons follow isRunning, so a paused player shows the play button.
                updatePlayPauseButtons(audioService.isRunning());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /** Save the current playlist to a file. */
    final void savePlaylist()
    {
        // Save the playlist.
        
        Intent saveIntent = new Intent("com.BelvaRix.Aghani.Audio68019.PlaylistManager.action.SAVE", null, this, Audio68019_PlaylistManager.class);
        saveIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its static current playlist, so this activity's playlist is placed
        // there just before the SAVE request starts. Null is placed there too when no playlist
        // exists.
        Audio68019_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /** Start the time blink of the given activity. */
    static void startTimeBlink(Audio68019 activity)
    {
        if (activity.progressTicker != null)
        {
            activity.progressTicker.start();
        }
    }
    
    /** Show the saved shuffle and repeat modes on the indicators of the given activity. */
    static void updateModeIndicators(Audio68019 activity)
    {
        // Both indicators follow the stored preferences, not the playlist's own modes.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    
    static void playFirstTrack(Audio68019 activity)
    {
        // Plays playlist index 0 through playTrack, with the same adapter requirement.
        activity.playTrack(0);
    }
    
    static boolean clearPlaylistRefresh(Audio68019 activity)
    {
        // Clears the flag and returns false, the value just stored.
        activity.needsPlaylistRefresh = false;
        return false;
    }
    
    static CacheStore clearCacheStore(Audio68019 activity)
    {
        // Clears the store and returns null, the value just stored.
        activity.cacheStore = null;
        return null;
    }
    
    /** Format a time for display. */
    static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }
    
    // Listener methods
    
    /** Activity result callback */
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
    
    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            // Views with none of the handled ids fall through without effect.
            int id = v.getId();
            
            if (id == R.id.play)
            {
                // Hand the playlist to the service and play the current track.
                
                if (audioService != null)
                {
                    // Play gives the service this playlist, resets it, and starts the selected
                    // track. The index is 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
                    intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go straight to the service and are ignored while it is
                    // unbound.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they just move the playlist's selection and redraw the rows without starting
                // playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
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
                    // Neither the service's playlist nor an activity playlist is available to step
                    // through.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles the order. Any order that is not SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();
                
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode. Any other mode leaves things as they are.
                switch (repeatMode)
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
                    default:
                        // Do nothing.
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean action = true;
        
        // The item id holds the list position that onCreateContextMenu stored. An id of -1 skips
        // all handling and goes to the superclass.
        int pos = item.getItemId();
        
        if (pos != -1)
        {
            // Adjust the position to the current list offset.
            
            pos += listOffset;
            
            // Handle selections made on list items.
            
            switch (item.getGroupId())
            {
                case GROUP_RINGTONE:
                    // Each sound group is checked against its switch again, so a disabled type
                    // does nothing even when the entry is present.
                    if (ringtoneEnabled)
                    {
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)
                    {
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled)
                    {
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case GROUP_SHARE:
                {
                    Intent shareIntent = null;
                    
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(pos);
                            
                            if (audioItem != null)
                            {
                                // The shared text is built as for the current track. An item with
                                // neither title nor URI falls back to the app-title message.
                                String shareText = buildNowPlayingText(audioItem);
                                
                                if (shareText.length() == 0)
                                {
                                    shareText = Audio68019.this.getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio68019.this, themeStyle));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(Audio68019.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio68019.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        // The share starts only when an intent was built. The error paths have
                        // already shown a toast.
                        if (shareIntent != null)
                        {
                            Audio68019.this.startActivity(shareIntent);
                        }
                    }
                }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        
                        if (audioItem != null)
                        {
                            audioItem.getType().isLive();
                            
                            // Remember the item for the background task.
                            
                            pendingTrackInfoItem = audioItem;
                            
                            // The task is started in onPrepareDialog().
                            
                            Audio68019.this.showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Group 11, added as the download-and-play entry. With a bound cache service it
                // downloads directly; otherwise an intent asks AudioCacheService to download with
                // AUTOPLAY set to true.
                case 11:
                    // Download the item into the cache, then play it.
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        
                        // Only cacheable items that are not live are downloaded, the same test
                        // onCreateContextMenu uses for offering the entry.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 12, the download entry: the same two routes as group 11, but AUTOPLAY is
                // false and the direct call passes false as well.
                case 12:
                    // Download the item into the cache.
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13, cancel download, acts only with a bound cache service. No intent is
                // sent when the service is unbound.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both start the item at pos through playTrack.
                case 14:
                    playTrack(pos);
                    break;
                case 15:
                    playTrack(pos);
                    break;
                case 16:
                    // Pause acts only while the service plays this playlist and canPlay accepts
                    // pos. The intent carries no index, so it pauses whatever the service is
                    // playing.
                    if ((audioService != null) && (playlist != null) && (playlist.contains(audioService.getPlaylist()) && playlist.canPlay(pos)))
                    {
                        audioService.reset();
                        audioService.setAutoPlay(false);
                        
                        // Pause the item if it is playing.
                        
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop has the same guard as pause and likewise carries no index.
                    if ((audioService != null) && (playlist != null) && (playlist.contains(audioService.getPlaylist()) && playlist.canPlay(pos)))
                    {
                        audioService.reset();
                        audioService.setAutoPlay(false);
                        
                        // Stop the item if it is playing.
                        
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18, reset position. While the service plays this playlist, it seeks to 0
                // and also zeroes the cached progress when the cache service is bound. Otherwise
                // it only zeroes the cached progress. The rows redraw if either happened.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset;
                        
                        if ((playlist.contains(audioService.getPlaylist())) && (playlist.canPlay(pos)))
                        {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            
                            // Reset the track position.
                            
                            audioService.seekTo(0);
                            
                            // Reset the cached position too.
                            
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            
                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            reset = true;
                        }
                        else
                        {
                            // No service position and no cache to reset, so the list is left as
                            // drawn.
                            reset = false;
                        }
                        
                        if (reset)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19, delete from cache: done by a direct call when the cache service is
                // bound, and by a DELETE intent otherwise.
                case 19:
                    // Delete the cached copy of the item.
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, and its result is returned.
                    action = super.onContextItemSelected(item);
            }
        }
        else
        {
            action = super.onContextItemSelected(item);
        }
        
        return action;
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            // setInflatedId(View.NO_ID) stops the stub from renaming the inflated view, so the
            // control ids from the music_controls layout stay as declared.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                
                if (titleView != null)
                {
                    try
                    {
                        // A parse failure leaves the default text colour.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Ignored.
                    }
                }
            }
        }
        
        // Attach listeners to the play, pause, prev, and next buttons.
        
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        // Handle clicks on the shuffle and repeat box items.
        
        View v = findViewById(R.id.indicator_shuffle_box);
        
        if (v != null)
        {
            v.setOnClickListener(this);
        }
        
        v = findViewById(R.id.indicator_repeat_box);
        
        if (v != null)
        {
            v.setOnClickListener(this);
        }
        
        // Set up theme styling.
        
        if (themeStyle == -1)
        {
            themeStyle = ActivityHelper.getThemeId(this);
        }
        
        // Set up the action bar if available.
        
        ActionBar actionBar = this.getSupportActionBar();
        
        if (actionBar != null)
        {
            // The home-as-up choice comes from the shared helper, and the theme id read above is
            // applied afterwards.
            ActivityHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeStyle);
        }
        
        ListView list = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68019_background_image);
        }
        
        boolean restoringTrackInfo;
        
        if (bundle != null)
        {
            // Restore any show dialog state.
            
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Restores the URI that isNewHtml compares against. On a fresh start it stays null, so
            // any live URI counts as new.
            lastBadHtml = bundle.getString("LastBad7Html");
            
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            
            // Track info counts as being restored when an item was mid-fetch or the info dialog
            // was open. This choice later picks the load age.
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            
            // The saved values go back into the fields that onPrepareDialog reads to refill the
            // dialog.
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            
            statusText = bundle.getString(STATE_STATUS_TEXT);
            
            // Puts the saved status back on screen at once, before any service is bound.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            // Restore the action item.
            
            progressWhenActionReady = bundle.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        // Load the playlist.
        
        needsPlaylistRefresh = false;
        
        // While the manager is already loading or expanding for this screen, no new request is
        // made and the playlist waits for that result.
        if (!Audio68019_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager. Others are built directly from the same
            // resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68019_track_types, R.array.Audio68019_track_files);
            
            if (playlistIsExpandable)
            {
                // An expandable playlist gets the refresh action.
                
                needRefreshAction = true;
                // A normal start loads with a maximum age of one day. While track info is shown or
                // restored, the age is 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? ONLY_EXPAND_IF_STALLED : FULL_EXPANSION_TIMESTAMP);
            }
            else
            {
                PlaylistBuilder plistBuilder = new PlaylistBuilder(this).setId(PLAYLIST_ID).withResources(this, R.array.Audio68019_track_files, R.array.Audio68019_track_titles, R.array.Audio68019_track_descriptions, R.array.Audio68019_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setTag(getClass().getName());
                
                // Built synchronously with the stored order and repeat mode. Without the manager,
                // no broadcast follows for this playlist.
                playlist = plistBuilder.build();
                
                refreshList(list);
            }
        }
        else
        {
            // After recreation these flags already came from the bundle, so only a fresh start
            // recomputes them.
            if (bundle == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68019_track_types, R.array.Audio68019_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            
            // If expanding the list, show the progress bar.
            
            if (Audio68019_PlaylistManager.isExpanding(this))
            {
                // A running expansion shows its progress again, on the refresh item once the menu
                // exists.
                showProgressIndicator();
            }
        }
        
        // Let the volume keys control the music stream.
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.apply(this);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            // Stored for the rest of the activity's life.
            displayRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The entries store the raw list position, and onContextItemSelected adds listOffset
        // again. A position outside the playlist gets a menu without any of these entries.
        int pos = info.position + listOffset;
        
        if ((playlist != null) && playlist.hasIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only for a non-null item.
                menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs hasTelephony() true, the same rule setAsSound() applies.
            if (ringtoneEnabled && hasTelephony())
            {
                // The ringtone entry also requires hasTelephony() to be true, the same rule
                // setAsSound applies.
                menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundEnabled)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmSoundEnabled)
            {
                menu.add(GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
            
            // The cache entries are offered only for a cacheable item that is not live.
            if ((item != null) && item.isCacheable() && !item.getType().isLive())
            {
                // A cached file offers reset and delete, a running download offers cancel, and
                // anything else offers the two download entries. With the cache service unbound,
                // every qualifying item gets the download entries.
                if (isCachedUri(this, item.getUri()))
                {
                    menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else if ((cacheService != null) && (cacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING))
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
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case DIALOG_CUSTOM:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created. onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                // OK and cancel each go to a listener given this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickResetListener(this)).setOnCancelListener(new DialogCancelResetListener(this));
                
                dialog = builder.create();
                
                break;
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait goes to DialogCancelTaskListener with this activity.
                progressDialog.setOnCancelListener(new DialogCancelTaskListener(this));
                break;
            }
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
        
        if (shareMenuEnabled)
        {
            // The share provider gets an intent built from the playback state at the moment the
            // menu is created.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // Give the share action its history file and intent.
                
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated into the same menu after the audio items.
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // Remove refresh if the playlist cannot be expanded.
        
        if (needRefreshAction)
        {
            // refreshMenuItem is kept only when the refresh action is wanted.
            // showProgressIndicator and hideProgressIndicator act on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // Turn on the progress bar if is waiting for the menu item to appear.
            
            if (progressWhenActionReady)
            {
                // A progress request made before the menu existed is applied now and its flag
                // cleared.
                showProgressIndicator();
            }
        }
        else
        {
            // With no item kept, progress calls only change the flag.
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
        
        if (trackInfoTask != null)
        {
            // A running metadata task is cancelled with interruption and dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        
        // Only the reference is dropped. Unbinding already happened in onStop.
        audioService = null;
        
        if (backgroundImage != null)
        {
            // Releases both drawables held by the background view before dropping the reference.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // List positions map to playlist indices through listOffset. A negative index plays
        // nothing, but the superclass is still called.
        int index = position + listOffset;
        
        if (index >= 0)
        {
            playTrack(index);
        }
        
        super.onListItemClick(list, view, position, id);
    }
    
    /** Activity callback */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean action = false;
        int id = item.getItemId();
        
        if (id == R.id.stop)
        {
            // Quit playing.
            
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            action = true;
        }
        else if (id == R.id.refresh)
        {
            // Expand the playlist again.
            
            savePlayerState();
            // Refresh first saves the scroll position and player state, then builds a new
            // playlist, asks for its expansion and shows progress.
            expandPlaylist();
            action = true;
        }
        else if (id == R.id.share)
        {
            // Start the share activity.
            
            Intent shareIntent = createShareIntent();
            // The intent is built from the current state each time, independent of the provider's
            // copy.
            startActivity(shareIntent);
            action = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // Set shuffle mode.
            
            setPlaylistMode(PlayOrder.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // Set sequential play mode.
            
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Turn repeat off.
            
            if (playlist != null)
            {
                // The repeat items act only with a playlist. Without one, action stays false and
                // the item goes on to ActivityHelper.
                setRepeatMode(RepeatMode.OFF, null);
                action = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            // Set single-track repeat.
            
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                action = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            // Set repeat-all repeat.
            
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                action = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            // Scroll to the track that the service plays from this playlist; otherwise the toast
            // tells there is none.
            if (playlist != null)
            {
                AudioService service = audioService;
                
                if ((service != null) && service.hasCurrentTrack() && isPlayingPlaylist())
                {
                    // The playing item's playlist index is turned back into a list position by
                    // subtracting listOffset, and the method returns at once.
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }
            
            // Reached without a playlist, without a current track, or when the service plays
            // another playlist.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            action = true;
        }
        
        // Items not handled here are offered to ActivityHelper, and then to the superclass.
        boolean handled = action || ActivityHelper.handleOptionsItem(this, item);
        
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        
        // Saved on every pause, so refreshList can put the list back where it was after a reload.
        savePlayerState();
        
        // Set in onRetainNonConfigurationInstance and cleared here.
        retainingConfiguration = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_CUSTOM)
        {
            if (showingTrackInfo)
            {
                // The dialog keeps its views across preparations, so each row is set both visible
                // and hidden here. Otherwise stale rows from the previous track would remain.
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    
                    if (titleView != null)
                    {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            titleView.setText(trackInfoTitle);
                        }
                    }
                    
                    // Artist, album, year, shoutcast and description each fill a heading, a
                    // divider line and a value. A null or empty value hides all three, and a
                    // missing view is skipped.
                    boolean haveValue;
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        haveValue = false;
                    }
                    else
                    {
                        haveValue = true;
                    }
                    if (haveValue)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null)
                        {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        haveValue = false;
                    }
                    else
                    {
                        haveValue = true;
                    }
                    if (haveValue)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null)
                        {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        haveValue = false;
                    }
                    else
                    {
                        haveValue = true;
                    }
                    if (haveValue)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null)
                        {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        haveValue = false;
                    }
                    else
                    {
                        haveValue = true;
                    }
                    if (haveValue)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null)
                        {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        haveValue = false;
                    }
                    else
                    {
                        haveValue = true;
                    }
                    if (haveValue)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null)
                        {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            
                            // Scroll the metadata view to where it should be.
                            
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                            {
                                // Only a visible description restores the scroll. The runnable,
                                // given this activity and the view, is posted to run later on the
                                // view's queue.
                                scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null)
                        {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Preparing the wait dialog starts the fetch for pendingTrackInfoItem. The task
            // callbacks then deliver the result to the info dialog.
            AudioItem item = pendingTrackInfoItem;
            
            if (item != null)
            {
                // Get the metadata in a background task.
                
                if (item.getType().isLive())
                {
                    // For a live item the URI itself is what gets fetched. A URI equal to
                    // lastBadHtml, or a null one, is not fetched.
                    String html = item.getUri();
                    
                    // A live URI equal to lastBadHtml is not fetched again; the dialog gets
                    // StreamMetadata.empty() instead.
                    if (isNewHtml(html))
                    {
                        // Start the metadata task.
                        
                        pendingTrackInfoItem = item;
                        
                        Audio68019TrackListener metadataCallback = new Audio68019TrackListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                        
                        // Remember the task.
                        
                        trackInfoTask = metadataTask;
                        
                        metadataTask.execute(new String[] { item.getUri() });
                    }
                    else
                    {
                        // Show the metadata dialog.
                        
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Non-live items use a callback built for the item, shared by the asset and
                    // file tasks.
                    pendingTrackInfoItem = item;
                    
                    Audio68019TrackInfoCallback metadataCallback = new Audio68019TrackInfoCallback(this, item);
                    
                    // Asset items are read through an AssetFileDescriptor. Other items go to
                    // FileInfoTask by URI.
                    if (item.isAsset())
                    {
                        // Create a new task to load the metadata for an asset.
                        
                        MetadataLoadTask metadataTask = new MetadataLoadTask(metadataCallback);
                        
                        // Remember the task.
                        
                        trackInfoTask = metadataTask;
                        
                        try
                        {
                            // Open the asset, inside the playlist folder if it has one.
                            
                            String assetPath = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            
                            // A null or empty folder leaves the URI as the asset path. For
                            // example, folder "music" and URI "a.mp3" give "music/a.mp3".
                            if ((folder != null) && !("".equals(folder)))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // Unable to open the asset as a file.
                            
                            e.printStackTrace();
                            // If the asset cannot be opened, the task and item are dropped and
                            // Audio68019ShowTrackInfoRunnable is posted for the item instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio68019ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Create a new task to load the metadata for a download.
                        
                        FileInfoTask metadataTask = new FileInfoTask(metadataCallback);

                        
                        // Remember the task.
                        
                        trackInfoTask = metadataTask;
                        
                        metadataTask.execute(new String[] { item.getUri() });
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    // With no pending item, the error runnable is posted instead of starting a
                    // task.
                    uiHandler.post(new Audio68019TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            
            if (shuffleMenu != null)
            {
                // The entry matching the stored order is checked: SEQUENTIAL checks off, and any
                // other order checks on.
                int itemRes = (getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemRes);
                
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            
            if (repeatMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemRes;
                
                switch (repeatMode)
                {
                    case OFF:
                        itemRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemRes = R.id.repeat_mode_all;
                        break;
                    default:
                        itemRes = R.id.repeat_mode_off;
                        break;
                }
                
                // Any mode not listed maps to the off entry.
                MenuItem item = repeatMenu.findItem(itemRes);
                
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
        
        // Only expandable playlists are re-read. EXPANDED starts a new expansion, SAVED reloads
        // with the one-day age, and any other status does nothing.
        if (playlistIsExpandable)
        {
            LifecycleHelper.onRestart();
            
            PlaylistStatus status = Audio68019_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONLY_EXPAND_IF_STALLED);
            }
        }
    }
    
    /** Callback to restore state saved in onSaveInstanceState() after onStart() is called. */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        // Held until onResume, which applies it to the list and clears it.
        listState = inState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Restore the scroll position.
        
        if (listState != null)
        {
            // Applied once and then nulled, so a later resume does not jump back.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set here and cleared in onPause.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Save the scroll position.
        
        listState = getListView().onSaveInstanceState();
        // The same state is also kept in listState itself.
        outState.putParcelable("listState", listState);
        
        if (pendingTrackInfoItem != null)
        {
            // Save an item whose metadata is in progress.
            
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save the metadata scroll position if the metadata dialog is displayed.
            
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                // The scroll offset is read only while the info dialog is shown. Otherwise nothing
                // is written, and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
        
        // Read the player type for streaming audio.
        
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service.
        
        if (!serviceBound && !serviceBindRequested)
        {
            // serviceBindRequested blocks a second bind, including the one in playTrack, until
            // onStop unbinds and clears it.
            serviceBindRequested = true;
            
            Intent startIntent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
            
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to the cache service, which loads this screen's cache.
        
        if (!cacheServiceBound)
        {
            // The pending flag lets onStop unbind before the connection reports.
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Prepare the stream play receiver.
        
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio68019$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        // Prepare the ringtone set receiver.
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new Audio68019$SetRingtoneReceiver(this);
            
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        
        // Prepare the playlist manager receiver.
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvaRix.Aghani.Audio68019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Audio68019$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Prepare the cache service receiver.
        
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheServiceReceiver = new Audio68019$AudioCacheServiceReceiver();
            // This receiver gets its activity through a field rather than a constructor argument,
            // set before registration.
            audioCacheServiceReceiver.activity = this;
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        
        // Refreshes the seek bar. While audioService is null, the bar is only disabled.
        updateSeekBar();
    }
    
    /**
     * Activity callback
     * Save the playlist, stop the cache sync task, and release the service and
     * receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save the playlist if the manager is not already saving or expanding it.
        
        if (playlistIsExpandable)
        {
            // Only expandable playlists are saved here, and never while the manager is already
            // saving or expanding.
            if (!Audio68019_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        // The cache sync task is cancelled and dropped when the activity stops.
        if (cacheSyncTask != null)
        {
            // The task is cancelled with interruption and dropped, so the next start has no task
            // until syncCacheStates runs.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceBindRequested)
        {
            // Unbinds when bound or while a bind is still pending. Both flags are cleared so
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (cacheServiceBound || cacheBindPending)
        {
            // The same pattern for the cache service, using its own pair of flags.
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // The views cached during this start are dropped. setTrackTitle and updateSeekBar look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        
        // Also clears progressWhenActionReady, so a waiting progress request does not outlive the
        // stop.
        hideProgressIndicator();
        
        LifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
}
