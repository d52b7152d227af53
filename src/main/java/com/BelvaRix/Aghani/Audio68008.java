/*
 * Plays a fixed set of tracks as a list screen with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService that plays and an AudioCacheService that
 * downloads. onCreate either builds the playlist from resource arrays or asks
 * Audio68008_PlaylistManager to load or expand it; that answer arrives as a broadcast, which
 * installs the list and hands it to the player through syncServicePlaylist. onStart binds both
 * services and registers four receivers, and onStop undoes each step. Player, cache and playlist
 * events reach the screen through the receiver classes, which call the package-visible fields and
 * static bridges here. Shuffle and repeat modes are kept in shared preferences and applied to each
 * playlist that is built, loaded or expanded.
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

public class Audio68008 extends SherlockListActivity implements View.OnClickListener {

    /**
     * These ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_ABOUT = 0;
	protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onCreateContextMenu adds each entry under one of these groups, using the visible row
     * position as the item id. onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAYABLE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOADABLE = 12;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAYNOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAYNEXT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * This file holds the shuffle and repeat modes. The scroll position goes to getPreferences
     * instead, which is the activity's own file.
     */
    private static final String PREFERENCES_NAME = "com.BelvaRix.Aghani.AudioActivity";
    /**
     * 24 * 60 * 60000 = 86,400,000 ms. This is sent as MAX_AGE_MILLISECS on a normal load;
     * onCreate sends 0 while track info is showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24*60*60000; // = 24 hours
    /**
     * The file name that the playlist manager loads from, saves to and expands into.
     */
    private static final String PLAYLIST_FILE = "Audio68008_playlist.json";

	/**
	 * These keys live in getPreferences. savePlaybackPosition writes them, and updateListAdapter
	 * reads back the list index and top.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys. Each field saved in onSaveInstanceState is read back under the same key in
     * onCreate, or in onRestoreInstanceState for the list state.
     */
    private static final String KEY_LIST_STATE = "listState";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PlAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    static boolean loggingEnabled = true;

    /**
     * -1 means no theme has been chosen yet. onCreate fills it from ActivityHelper.getThemeId, and
     * it is passed to the theme and app-title helpers.
     */
    int themeIndex = -1;
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    private Audio68008$AudioServiceReceiver audioServiceReceiver;

    private final Handler handler = new Handler();

	private Audio68008$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio68008$SetRingtoneReceiver setRingtoneReceiver;
    private Audio68008$AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The display rotation read at the end of onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The playlist shown in the list, null until it is built or loaded. The receivers replace it.
     * It can differ from the service's playlist, which isPlayingPlaylist compares against it.
     */
    Playlist playlist;
    CacheStore cacheStore;
    /**
     * onStart refreshes this from PodcastPreferences.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The player service starts out null and is nulled again in onDestroy, so callers test it
     * before use.
     */
    AudioService audioService;
    /**
     * Cache service binding: cacheBindPending is set when onStart asks to bind. onStop unbinds
     * when either flag is set and then clears both.
     */
    boolean cacheBound;
    boolean cacheBindPending;
    AudioCacheService audioCacheService;
    /**
     * onStart binds only when neither flag is set, and playTrack binds when not bound. onStop
     * unbinds when either flag is set, so a bind still in flight is also released.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean blinkVisible = false;
    /**
     * The last text given to setTrackTitle. It is saved across restarts, and the receivers compare
     * it with no_track.
     */
    String statusText;

    /**
     * Feature switches for the context menu. They start true and nothing in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * The refresh action from the options menu. It is null before the menu exists and when
     * needRefreshAction is false. showProgressAction puts a spinner on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily with findViewById. trackTitleView and seekBar are nulled in
     * onStop so the next use finds them again.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    /**
     * Makes the current time blink while paused. startBlinking and stopBlinking drive it.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(new BlinkRunnable4(this));
    /**
     * playlistExpandable is true when the playlist manager builds the list instead of the resource
     * arrays directly. It decides whether the list is loaded on create, saved on stop and reloaded
     * on restart. needRefreshAction keeps the refresh item in the menu. progressPending records a
     * spinner requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Set true in onRetainNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The track-info dialog's state is kept in fields so that onSaveInstanceState can store it and
     * onCreate can restore it across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared by showTrackInfo, and saved in the bundle while set.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. onDestroy cancels it, and showTrackInfo drops it.
     */
    InfoTask trackInfoTask;
    /**
     * A stream uri whose info fetch is skipped; differsFromLastHtml compares against it. Being
     * volatile, a write from another thread is seen here at once.
     */
    volatile String lastBadHtml;

    /**
     * The cache-state task. refreshCacheStates replaces it and onStop cancels it.
     */
    private RefreshCacheTask cacheSyncTask;

    /**
     * When true, the next updateListAdapter may start track 0 and then clears it. onCreate sets it
     * false.
     */
    boolean needsSelectionRestore;
    /**
     * Added to a row position to get a playlist index. Nothing in this class assigns it, so it
     * stays 0 and rows equal playlist indices.
     */
    private int listOffset;
    /**
     * The list's scroll state from the bundle. onResume applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * updateSeekBar posts this runnable one second ahead while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable3(this);

    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

    /**
     * TimeFormatter turns a position or duration into a label such as the 0:00 used for a reset
     * bar.
     */
    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

	 /**
	  * Builds the share line for one item, wrapped in R.string.listening_to unless empty. Example: title
	  * "Song", album "Best", year "1999" and no artist give "Song (Best, 1999)". With
	  * shouldShareUri, the uri follows after a space. An item with no title falls back to its uri.
	  * A null item, or one with neither title nor uri, gives an empty string.
	  */
	 private String describeTrack(AudioItem item) {
        String text;

        if (item != null) {
            text = item.getTitle();
        	if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String title = text + " (";

                    if (haveAlbum) {
                        title += album;

                        // An artist follows the album only when an album is present; an artist
                        // alone opens the parentheses. Example: title "Song", artist "Band" and
                        // year "2001" give "Song (Band, 2001)".
                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    text = title + ")";
                }

                // The uri is added only for items that have a title; an untitled item is already
                // shown as its uri.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.getUri();
                }
            } else {
        		String url = item.getUri();

                if (url != null && url.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
        	}
        } else {
            text = "";
        }

        // The text becomes the format argument of listening_to. An empty result stays empty so
        // callers can fall back to the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	/**
	 * The checks run in order: external storage mounted, playlist present, an item at a valid
	 * position, not a stream, and for a ring tone a phone. The first check that fails shows a
	 * toast. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type. An alarm or notification sound passes on a device without a phone,
	 * because only TYPE_RINGTONE needs one.
	 */
	private void setAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);

        if (isMounted) {
        	if (playlist != null) {
        		AudioItem item = null;

                if (playlist.isValidIndex(position)) {
       	            item = playlist.getItem(position);
                }

        		if (item != null) {
        			if (item.getSource().isStream()) {
        				// disallow setting ringtone to URL 
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        			} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	    				// disallow setting ringtone on non-phone devices
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    			} else {
	    				Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
	    				setSoundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
	    				setSoundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	    				setSoundIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
	    		    	startService(setSoundIntent);
	    			}
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE, passing max through as the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max) {
        Intent loadIntent = new Intent("com.BelvaRix.Aghani.Audio68008.PlaylistManager.action.LOAD", null, this, Audio68008_PlaylistManager.class);
        loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
        startService(loadIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and refreshes the cache states. A null listView does nothing at all.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68008));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                int listTop = prefs.getInt(PREF_LIST_TOP, 0);

                // The index and top come from savePlaybackPosition; missing keys give the top of
                // the list.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            refreshCacheStates();

            if (needsSelectionRestore && playlist != null && audioService != null) {
                boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
               	AudioService service = audioService;

                // A busy service on another playlist, or an idle one, starts track 0 here. A busy
                // service on this playlist is left alone.
                if (service.isIdle() || (service.isBusy() && !isThis)) {
              		playTrack(0);
                }

                needsSelectionRestore = false;
            }
        }
    }

    /**
     * Package-visible static bridges like this one let the receiver classes reach private methods
     * of the activity.
     */
    static void refreshList(Audio68008 audio, ListView listView) {
        audio.updateListAdapter(listView);
    }

    /**
     * Fills the track-info fields for a stream. With a song title, the title becomes the item
     * title, two line separators, then the song title. The status block lists online or offline (a
     * non-zero getServerStatus means online), current and unique listeners, peak, maximum and
     * bitrate, each followed by a line separator except the last. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    static void applyStreamMetadata(Audio68008 audio, AudioItem item, StreamMetadata metadata) {
        // Null, or the shared instance from StreamMetadata.empty(), gives only the item title and
        // an empty status block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getServerStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

	/**
	 * Drops the fetch state first, so a later onSaveInstanceState stores no pending item. The
	 * dialog update is then posted on the activity's handler and runs after the current call
	 * returns.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new LoadTrackRunnable(this, item, streamMetadata));
        }
    }

    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL: {
            		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }

                case SHUFFLE: {
            		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }

                default: {
            		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and persists it. The service
     * playlist is reshuffled only when it does not share its shuffle with the local one, which was
     * just reshuffled. commit() writes synchronously, so getShuffleMode sees the new value at
     * once. A null or empty message shows nothing.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
    	AudioService service = audioService;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            if (mode == PlayOrder.SHUFFLE) {
                // With no local playlist, the service playlist is always reshuffled.
                boolean same = playlist != null ? servicePlaylist.sharesShuffleWith(playlist) : false;

                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name and read back with valueOf. Renaming a PlayOrder
                // constant makes stored values throw IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
            		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }

                case ONE_TRACK: {
            		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }

                case ALL_TRACKS: {
            		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }

                default: {
            		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist separately, then redraws the icon.
     * The enum name is stored under REPEAT_MODE with commit, so getRepeatMode reads it back at
     * once. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Exactly one of play and pause is visible. Pause shows only when on is true and the service
     * plays this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean on) {
        boolean isOn = on && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isOn ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isOn ? View.VISIBLE : View.GONE);
        }
    }

    static boolean isStateLoggingEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service gives for that uri.
     */
    static boolean isCached(Audio68008 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Redraws the list with the cache's states and starts the task that brings them in line with
     * the player; a task still running is replaced.
     */
    void refreshCacheStates() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Only one sync task started here runs at a time: the previous one is cancelled before the
        // next starts.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }

        this.cacheSyncTask = new RefreshCacheTask();
        // owner is set before execute, so the task has its activity when it runs.
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

	/**
	 * False for null and for a value equal to lastBadHtml. onPrepareDialog then shows empty stream
	 * info without a fetch.
	 */
	private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

   /**
    * Makes the position current, hands the playlist to the service and starts it with TRACK_INDEX.
    * It binds if not yet bound, and otherwise refreshes the seek bar. Nothing is started when the
    * adapter gives no item or the service is null.
    */
   void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter must exist; a null adapter throws NullPointerException here.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
            startService(playIntent);

            // With the cached view cleared, the next updateSeekBar finds it null and sets the
            // title from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                // bindRequested is set before binding, so onStart will not bind a second time.
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    static void deliverTrackInfo(Audio68008 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    // Hands the given playlist to the service, keeping the service's current track where it can be found.
    static void syncServicePlaylist(Audio68008 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isSameAs((Object) audio.playlist)) {
                    // Only a service playlist that isSamePlaylist as the new one keeps its track;
                    // any other leaves the service untouched and returns here.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: the service is at index 3 playing X, and X is now at
                    // 5; getItem(3) is not X, indexOf(X) gives 5, and the new list's current index
                    // becomes 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.sameItem(servicePlaylist.getItem(currentTrack), audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();

                        if (item != null) {
                            currentTrack = playlist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // -1 or any other invalid index leaves the new list's current index as it was.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                playlist.setPlayerState(audio.audioService.getState());
            }

            // This step is also reached when the service has no playlist, which hands the new list
            // over outright.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.syncPlaylist();
        }
    }

    static void setPlayPauseState(Audio68008 audio, boolean on) {
        audio.updatePlayPauseButtons(on);
    }

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    static boolean isPositionLoggingEnabled() {
        return false;
    }

    static boolean isNewHtml(Audio68008 audio, String html) {
        return audio.differsFromLastHtml(html);
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * context menu passes only those three.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    static boolean isTextLoggingEnabled() {
        return true;
    }

    /**
     * Static setters like this let helper classes clear a field; each returns the value it stored.
     */
    static int resetTrackInfoScrollY(Audio68008 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    static boolean isCacheLoggingEnabled() {
        return false;
    }

    static AudioItem clearPendingTrackInfoItem(Audio68008 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Builds a playlist with the stored modes but no track resources and publishes it through the
     * manager's static slot. It then asks the manager to fill it from the four resource arrays and
     * save it to PLAYLIST_FILE. The answer is PLAYLIST_EXPANDED or ERROR, and both hide the
     * spinner shown here. If the builder gives null, a toast shows and the list is redrawn with
     * the current playlist.
     */
    void expandPlaylist() {
        Intent expandIntent = new Intent("com.BelvaRix.Aghani.Audio68008.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio68008_PlaylistManager.class);

        String playlistPath = "Audio68008/playlist_487197_499528_68008";

        Playlist newPlaylist = new PlaylistBuilder(this)
        	.setPath(playlistPath)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getShuffleMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwnerClass(this.getClass().getName())
        	.build();

        if (newPlaylist != null) {
            // The receivers later read the result back from this slot with getCurrentPlaylist.
            Audio68008_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68008_track_files);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68008_track_titles);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68008_track_descriptions);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68008_track_types);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showProgressAction();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it still reaches
     * onSaveInstanceState.
     */
    void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    static InfoTask clearTrackInfoTask(Audio68008 audio) {
        audio.trackInfoTask = null;
        return null;
    }

	/**
	 * The stored name wins, and OFF is the default when none is stored. The fallbacks to the
	 * playlist or the service run only when getSharedPreferences returns null. A stored name that
	 * is not a RepeatMode constant makes valueOf throw.
	 */
	RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A missing preference gives SEQUENTIAL. A stored name that is no longer a PlayOrder
     * constant makes valueOf throw.
     */
    PlayOrder getShuffleMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

	 /**
	  * Stores the first visible row and its top edge in pixels, so updateListAdapter can restore
	  * the same scroll. Example: row 12 scrolled 30 px above the top is saved as index 12 and top
	  * -30. With a playlist, its player state name and current index are saved too, and commit
	  * writes them synchronously.
	  */
	 private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, index);
                editor.putInt(PREF_LIST_TOP, top);

                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Most updates that the receivers make to the controls depend on this check.
     */
    boolean isPlayingPlaylist() {              
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only once currentTimeView has been looked up; it then stops the ticker and makes the
     * time visible.
     */
    static void stopBlinking(Audio68008 audio) {
        if (audio.progressTicker != null && audio.currentTimeView != null) {
            audio.progressTicker.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a prepared service, the now-playing text is used unless it equals no_track, followed by
     * the current item's uri when it may be shared. Without one, the playlist's current item goes
     * through describeTrack. If neither gives text, the share says listening_to with the app
     * title.
     */
    private Intent createShareIntent() {
        String stateString = "";

        if (audioService != null && audioService.isPrepared()) {
            String serviceTrackTitle = audioService.getNowPlayingText();

            if (serviceTrackTitle != null && serviceTrackTitle.length() > 0 && !serviceTrackTitle.equals(getString(R.string.no_track))) {
                stateString = getString(R.string.listening_to, serviceTrackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.shouldShareUri()) {
                if (stateString.length() > 0) {
                    stateString += " ";
                }

                stateString += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            stateString = describeTrack(playlist.getCurrentItem());
        }

        String shareText = stateString.length() == 0
                ? getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex)) : stateString;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * With no refresh item yet, the request is kept in progressPending for onCreateOptionsMenu to
     * replay; that flag is also saved across restarts.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Looks the seek bar up if needed, then sets it and the time label to zero.
     */
    static void resetSeekBar(Audio68008 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setCurrentTime("0:00");
    }

    /**
     * progressPending is cleared too, so a spinner asked for before the menu existed is dropped.
     */
    void hideProgressAction() {
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. The bar is enabled only while the service plays
     * this playlist. When prepared, its max becomes the duration, and the position and both time
     * labels are set, with -1 shown as 0:00. While playing, positionUpdater is posted after 1000
     * ms. Every call also attaches a new SeekProgressListener and syncs the play and pause
     * buttons.
     */
    void updateSeekBar() {        
		seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekProgressListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
   }

    /* package */ void savePlaylist() {
    	// Publishes the playlist through the manager's static slot, then asks the manager to save
    	// PLAYLIST_FILE. The answer is PLAYLIST_SAVED or ERROR.
    	Intent saveIntent = new Intent("com.BelvaRix.Aghani.Audio68008.PlaylistManager.action.SAVE", null, this, Audio68008_PlaylistManager.class);
        saveIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio68008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    static void startBlinking(Audio68008 audio) {
        if (audio.progressTicker != null) {
            audio.progressTicker.start();
        }
    }

    static void updateModeIndicators(Audio68008 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio68008 audio) {
        audio.playTrack(0);
    }

    static boolean clearSelectionRestore(Audio68008 audio) {
        audio.needsSelectionRestore = false;
        return false;
    }

    static CacheStore clearCacheStore(Audio68008 audio) {
        audio.cacheStore = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

	/**
	 * Handles the control taps. Play hands this playlist to the service and starts it at the
	 * current index, or 0 without a playlist. Previous and next go through the service only when
	 * it plays this playlist; otherwise they move the local current index and redraw the list.
	 * Shuffle toggles on and off, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
            	if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                	startService(playIntent);
                }
            } else if (id == R.id.pause) {
            	if (audioService != null) {
                	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(pauseIntent);
            	}
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);                	
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);                	
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The item id is the row position set in onCreateContextMenu, and -1 goes to the
        // superclass. Each known group counts as handled even when its feature is off or its item
        // is missing.
        if (item.getItemId() != -1) {
            int position = listOffset + item.getItemId();
            
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_SET_ALARM: {
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = describeTrack(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_PLAYABLE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable()) {

                            // Streams are never downloaded. With the cache service bound, download
                            // is called directly; otherwise an intent starts the service with the
                            // uri and AUTOPLAY true. AudioCacheServiceReceiver then plays the
                            // track once it reports DOWNLOADED or ALREADY_IN_CACHE.
                            if (!audioItem.getSource().isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                    cacheIntent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOADABLE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable()) {

                            // Same as the entry above, but false is passed in both the direct call
                            // and the AUTOPLAY extra, so the track is only stored.
                            if (!audioItem.getSource().isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                    cacheIntent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_UNCACHE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_PLAYNOW: {
                    playTrack(position);
                    handled = true;
                	break;
                }
            	
            	case CONTEXT_MENU_GROUP_PLAYNEXT:  {
                    playTrack(position);
                    handled = true;
            		break;
            	}

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise nothing happens.
                case CONTEXT_MENU_GROUP_PAUSE: {
                	boolean result = false;

                	if (audioService != null && playlist != null) {
                        result = playlist.isSamePlaylist(audioService.getPlaylist());

                		if (result) {
                			result = playlist.isCurrentIndex(position);
                		}
                	}

                	if (result) {
                        audioService.syncPlaylist();
                        audioService.setResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    	startService(pauseIntent);
                	}

                    handled = true;
                    break;
                }
                	
                case CONTEXT_MENU_GROUP_STOP: {
                    boolean result = false;

                    if (audioService != null && playlist != null) {
                          result = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (result) {
                            result = playlist.isCurrentIndex(position);
                        }
                    }

                    if (result) {
                        audioService.syncPlaylist();
                        audioService.setResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    handled = true;
                    break;
                }

                // For the playing row, the service seeks to 0 and the cache's saved progress is
                // reset. For any other row, only the saved progress is reset, which needs the
                // cache service. The list redraws when either happened.
                case CONTEXT_MENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylist();
                            audioService.setResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // With the service bound, the cache is deleted directly; otherwise a
                            // DELETE intent starts the service with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                default: {
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the layout and listeners and restores the dialog and status state from the bundle.
     * The playlist then comes one of three ways: a manager load when the track list is expandable
     * and no manager job runs, a direct build from the resource arrays when the list is not
     * expandable, or no action at all while a load or expansion is running, which leaves the
     * result to that job's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // With View.NO_ID the inflated root keeps the id from the controls layout instead
            // of getting a new one.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The music controls layout is inflated into the ViewStub before any of the buttons
            // below are looked up.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);

                if (trackTitle != null) {
                    try {
                        int color = ColorParser.parse("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // keep the default color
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeIndex == -1) {
            themeIndex = ActivityHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            boolean useHomeAsUp = homeUpHelper.shouldUseHomeAsUp(this, "classic");
            ActivityHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActivityHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68008_background_image);
        }

        boolean prefetch = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_SHOUTCAST_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // prefetch is true when a fetch was pending or the dialog was open. The load below
            // then passes 0 instead of PLAYLIST_MAX_AGE_MILLISECS.
            prefetch = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PlAYLIST_IS_EXPANDABLE);
        }

        // This is cleared on every create, so the updateListAdapter called from here never starts
        // track 0.
        needsSelectionRestore = false;

        if (!Audio68008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68008_track_types, R.array.Audio68008_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long max = !showingTrackInfo && !prefetch ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                loadPlaylist(max);
            } else {
                // Built directly from the four resource arrays, with no manager round trip, so the
                // adapter is set at once.
                playlist = new PlaylistBuilder(this)
                	.setPath("Audio68008/playlist_487197_499528_68008")
                	.setTrackResources(this, R.array.Audio68008_track_files, R.array.Audio68008_track_titles,
                	        R.array.Audio68008_track_descriptions, R.array.Audio68008_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                	.setPlaylistMode(getShuffleMode())
                	.setRepeatMode(getRepeatMode())
                	.setOwnerClass(this.getClass().getName())
                	.build();

                updateListAdapter(listView);
            }
        } else {
            // A fresh start recomputes the flags; a recreated activity keeps those read from the
            // bundle. The spinner is shown only while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68008_track_types, R.array.Audio68008_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio68008_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

   /**
    * Builds the menu for one row, using the row position as the item id and the group for the
    * action. The ring-tone entry needs a phone. Cache entries depend on the state: a cached file
    * offers reset position and delete, a download in progress offers cancel, and otherwise
    * download-and-play and download are offered.
    */
   @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
            	if (hasTelephony()) {
            		menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            	}
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries are offered only for a cacheable track that is not a stream.
            if (item != null && item.isCacheable() && !item.getSource().isStream()) {
                if (isCached(this, item.getUri())) {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(CONTEXT_MENU_GROUP_DELETE_CACHED_FILE, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (audioCacheService != null && audioCacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_UNCACHE, info.position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_CACHE_PLAYABLE, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOADABLE, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

 /**
  * Each dialog is created once; onPrepareDialog fills it every time it is shown. The track-info
  * view is kept in trackInfoView for that purpose.
  */
 @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ABOUT: {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ResetOnClickListener(this))
                        .setOnCancelListener(new ResetOnCancelListener(this))
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener2(this));
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share provider takes its intent from createShareIntent when the menu is built, so the
     * shared text is the track at that moment. The refresh item is kept only when
     * needRefreshAction is set, and a pending spinner is then replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch, drops the service reference and releases the background drawable.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {    
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;                    
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // The row position plus listOffset gives the track; a negative result is ignored.
        int trackIndex = position + listOffset;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(listView, v, position, id);
    }

    /**
     * The shuffle items leave handled false, so they also pass on to ActivityHelper and the
     * superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
      int  itemId = item.getItemId();

		if (itemId == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
        } else if (itemId == R.id.refresh) {
                // The scroll position is saved before expanding, so updateListAdapter can return
                // the rebuilt list to it.
                savePlaybackPosition();

                expandPlaylist();
                handled = true;
        } else if (itemId == R.id.share) {

            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(PlayOrder.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Scrolls to the track that the service plays from this playlist; otherwise shows
            // the no_current_track message.
            if (playlist != null) {
            	AudioService service = audioService;

                if (service != null && service.hasCurrentTrack() && isPlayingPlaylist()) {
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            handled = ActivityHelper.handleOptionsItem(this, item);

            if (!handled) {
                handled = super.onOptionsItemSelected(item); 
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saves the scroll and playback state each time the activity leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

	/**
	 * For track info, each of artist, album, year, stream status and description shows its
	 * heading, divider and text only when non-empty, and a missing title shows track_has_no_title.
	 * For the progress dialog, the fetch depends on the source: a stream uses MetadataFetchTask,
	 * an asset uses MetadataLoadTask on its file descriptor, and any other item uses FileInfoTask
	 * on its uri. With no pending item, TrackInfoErrorRunnable2 is posted.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            scroller.post(new ScrollRunnable2(this, scroller));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.getSource().isStream()) {
                    // A stream uri equal to lastBadHtml, or a null uri, skips the network
                    // fetch and reports empty metadata.
                    if (differsFromLastHtml(item.getUri())) {
                    	pendingTrackInfoItem = item;
                        ItemCallback itemCallback = new ItemCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(itemCallback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.getUri());
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                	pendingTrackInfoItem = item;

                    InfoCallback infoCallback = new InfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoCallback);
                        trackInfoTask = metadataLoadTask;
                    	try {
                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;

                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                    		metadataLoadTask.execute(assetFd);
                    	} catch (IOException e) {
                    		// When the asset cannot be opened, the fetch state is dropped and
                    		// InfoRunnable is posted with the item instead.
                    		e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new InfoRunnable(this, item));
                            }
            			}
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoCallback);
                        trackInfoTask = fileInfoTask;
                    	fileInfoTask.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable2(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu item matching the stored modes is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int modeItem;

                PlayOrder mode = getShuffleMode();
                modeItem = (mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkItem = shuffleMenu.findItem(modeItem);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                int  modeItem;

                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                    	modeItem = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                    	modeItem = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                    	modeItem = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                    	modeItem = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkItem = repeatMenu.findItem(modeItem);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a manager-built playlist, the manager's status is read again. EXPANDED starts a new
     * expansion and SAVED a load with the 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            LifecycleHelper.onRestart();
        	
            PlaylistStatus status = Audio68008_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

 @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in a field for onResume to apply.
        listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The list state is also kept in listState, which the next onResume applies and then clears.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);

        // The key is written only while a fetch is pending; onCreate reads a missing key as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_SHOUTCAST_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Scroll Y is saved only while the dialog is showing; otherwise onCreate reads the default
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            } 
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PlAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

     /**
      * Binds the player service unless it is already bound or requested, binds the cache service,
      * registers the four receivers and refreshes the seek bar. Each receiver field stays non-null
      * from here until onStop.
      */
     @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

        playbackSource = PodcastPreferences.getPlayerType(this);

         if (!this.serviceBound && !this.bindRequested) {
             this.bindRequested = true;
             Intent bindIntent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
             bindIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
             bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }

        // The cache service is bound until onStop and loads this activity's cache file.
        if (!this.cacheBound) {
            this.cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio68008$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio68008$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

         if (playlistManagerReceiver == null) {
             IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_LOADED");
             filter.addAction("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
             filter.addAction("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_SAVED");
             filter.addAction("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
             filter.addAction("com.BelvaRix.Aghani.Audio68008.PlaylistManager.broadcast.ERROR");
              filter.addCategory(Intent.CATEGORY_DEFAULT);
             playlistManagerReceiver = new Audio68008$PlaylistManagerReceiver(this);
              if (playlistManagerReceiver != null) {
                  registerReceiver(playlistManagerReceiver, filter);
              }
         }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This receiver gets its activity through a field rather than a constructor, so the
            // field is set before registering.
            audioCacheServiceReceiver = new Audio68008$AudioCacheServiceReceiver();
            audioCacheServiceReceiver.audio = this;
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves a manager-built playlist unless the manager is already saving or expanding. It then
     * cancels the cache task and unbinds both services when bound or requested. Each receiver is
     * unregistered and its field nulled so that onStart registers it anew, and the cached views
     * are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio68008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound || this.cacheBindPending) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideProgressAction();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
