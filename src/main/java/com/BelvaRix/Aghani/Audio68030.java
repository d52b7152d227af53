/*
 * Shows a fixed set of audio tracks as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built at once from
 * resource arrays or, when expandable, loaded or expanded in the background by the playlist
 * manager service, whose broadcasts return through a receiver that installs the result. Four
 * receivers and two service bindings are set up in onStart and released in onStop; the receivers
 * reach into the package-visible fields here, so the views and service reference they touch may be
 * null at any moment. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the activity's playlist and the service's, while track info is fetched by background tasks into
 * the trackInfo fields that dialog 2 displays.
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

public class Audio68030 extends SherlockListActivity implements View.OnClickListener
{
    private Audio68030$AudioServiceReceiver audioServiceReceiver;
    private Audio68030$SetRingtoneReceiver setRingtoneReceiver;
    private Audio68030$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio68030$AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * -1 means not resolved yet; onCreate asks ActivityHelper for the theme only in that case.
     */
    int themeId = -1;
    
    // Statics
    
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	static boolean debugEnabled = true;

    /**
     * Formats the 'listening to' string.
     * @param track The track the user is listening to.
     * @return The formatted string.
     */
    private String describeTrack(AudioItem track)
    {
		// Builds e.g. title Song, album artist Band, no year, album Live into Song (Band, Live),
		// then appends the URI when it is shareable; a track without a title falls back to its URI
		// alone, and a null track leaves the header empty.
		String header = "";
		if (track != null)
		{
			header = track.getTitle();
			if (header != null && header.length() > 0)
			{
				String albumArtist = track.getAlbumArtist();
				String year = track.getYear();
				String album = track.getAlbum();
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				if (hasAlbumArtist || hasYear || hasAlbum)
			    {
					header += " (";
					if (hasAlbumArtist)
					{
						header += albumArtist;
						if (hasYear)
						{
							header += ", " + year;
						}
						if (hasAlbum)
						{
							header += ", " + album;
						}
					}
					else if (hasYear)
					{
						header += year;
						if (hasAlbum)
						{
							header += ", " + album;
						}						
					}
					else if (hasAlbum)
					{
						header += album;
					}
					header += ")";
				}
				// The URI is appended only to a titled header; the untitled branch already uses
				// the URI as the whole header.
				if (track.isUriShareable())
				{
					if (header.length() > 0)
					{
						header += " ";
					}
					header += track.getUri();
				}
			}
			else
			{
				String uri = track.getUri();
				if (uri != null && uri.length() > 0)
				{
					header = track.getUri();
				}
				else
				{
					header = "";
				}
			}
		}
		// An empty header yields an empty string rather than a bare listening-to phrase; callers
		// replace it with the app title.
		String content = header.length() > 0 ? getString(R.string.listening_to, header) : "";
		return content;
	}

	/**
	 * Read by refreshList, which starts track 0 when the service asks to resume or to start a new
	 * playlist, and then clears it.
	 */
	boolean needsSelection;

	/**
	 * Set once the cache connection is live; cacheBindPending covers the time between bindService
	 * and that point, and onStop unbinds when either is set.
	 */
	boolean cacheServiceBound;
	boolean cacheBindPending;
	
	// Toast for displaying messages quickly

	private Toast toast = null;
	
	// Media controls
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Package-visible because the audio service receiver shows it after stopping the loading
	 * indicator.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	SeekBar seekBar;
	/**
	 * Started by the Paused state and stopped by Preparing, Playing and Stopped; its task is given
	 * this activity.
	 */
	LoadingIndicator loadingIndicator = new LoadingIndicator(new ToggleVisibilityTask(this));
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
	 * shows the spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	
	// Background image
	private ImageView backgroundImage;
	
	// Service binding
    AudioService audioService;
    /**
     * serviceBound tracks a live connection and bindRequested an outstanding bindService call;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set by the cache connection; while null, cache actions fall back to startService intents and
     * cache checks answer false.
     */
    AudioCacheService audioCacheService;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new PlaylistServiceConnection2(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection9(this);
    
    // progress updater
    
    Runnable progressUpdater = new ProgressUpdateTask3(this);
	
	// playlists
	
	Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded; only then are load,
     * save, refresh and the restart checks used.
     */
    private boolean playlistIsExpandable;

	// Configuration and list state
	
	private boolean retainingConfig;
	/**
	 * Scroll state kept from onRestoreInstanceState until onResume applies it once.
	 */
	private Parcelable listState;
	
	// show track info feature
	
	CacheStore cacheStore;
    
	// Track info when getting/getted information
	
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved with the instance state and reapplied after layout
	 * by a posted task.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched; it is saved with the instance state so a recreated
	 * activity can resume the request.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch task, cancelled in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info could not be read; isNewHtml compares against it to avoid
	 * fetching it again.
	 */
	volatile String lastBadInfoHtml;
	
    // Whether the refresh action is shown

	private boolean needRefreshAction;
	
	// Track info dialog
	
	boolean showingTrackInfo;

	// Top track offset
	
	private int positionOffset;
	
	// Status text
	
	String statusText;

	// Enabled features
	
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches checked when building and handling the context and options menus; all start
     * enabled.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    // Pending async tasks
    private MetadataFetchTask pendingTask;

    boolean blinkVisible = false;
    
	/** A handler for making runnables work on the UI thread */
	private final Handler handler = new Handler();
	
    /**
     * Rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The helper runs before the default handling, which finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
	{
        // Routes each control by view id; a null view does nothing.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this screen's playlist first, so Play always switches
                    // it to this list before starting.
                    audioService.setPlaylist(playlist);
                	audioService.notifyPlaylistChanged();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        // Plays the playlist's current track, or index 0 when there is no
                        // playlist.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, previous and next are sent to it; otherwise
                // only the playlist's selection moves and the list is redrawn, with no playback.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks the advance as a user action rather than the end of a track.
                    playlist.moveToNext(AdvanceReason.MANUAL);
                
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
            	PlayOrder currentPlaylistMode = getPlaylistMode();
            	// Any mode other than SEQUENTIAL counts as on and toggles back to sequential.
            	if (currentPlaylistMode == PlayOrder.SEQUENTIAL)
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
                RepeatMode currentRepeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentRepeatMode)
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
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int itemId = item.getItemId();
        boolean result;
        // An item id of -1 carries no list position, so it goes straight to the superclass.
        if (itemId != -1)
        {
            Intent emailIntent;
            Intent intent;
            // Items store the list position as their id, so adding positionOffset turns it into a
            // playlist index, matching the offset used in onCreateContextMenu.
            int id = itemId + positionOffset;
            // Group ids: 1 to 3 set a sound type, 4 shares, 6 shows track info, 11 downloads and
            // plays, 12 downloads, 13 cancels a download, 14 to 17 control playback, 18 resets the
            // position and 19 deletes the cached file.
            switch (item.getGroupId()) {
	            case 1:
	            	if (ringtoneEnabled)
	            	{
	            		// Setting a sound is handed to SetRingtoneService; setRingtone checks
	            		// storage, index, stream type and telephony first.
	            		setRingtone(id, RingtoneManager.TYPE_RINGTONE);
	            	}
	            	break;
	            case 2:
	            	if (notificationSoundEnabled)
	            	{
	            		setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
	            	}
	            	break;
	            case 3:
	            	if (alarmSoundEnabled)
	            	{
	            		setRingtone(id, RingtoneManager.TYPE_ALARM);
	            	}
	            	break;
	            case 4:
	            	if (shareEnabled)
	            	{
	            		emailIntent = null;
	            		if (playlist != null)
	            		{
	            		    AudioItem track = playlist.getItem(id);
	            		    if (track != null)
	            		    {
	            		        String content = describeTrack(track);
	            		        
	                            // A track with neither title nor URI yields empty text, which is
	                            // replaced by a listening-to line naming the app.
	                            if (content.length() == 0)
	                            {
	                                content = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
	                            }

	                            emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, content);
	            		    }
	                        else
	                        {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
	            		}
	            		else
	            		{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            		}
	            		if (emailIntent != null)
	            		{
	            			startActivity(emailIntent);
	            		}
	            	}
	            	break;
	            case 6:
	            	if (playlist != null)
	            	{
	            	    AudioItem track = playlist.getItem(id);
	            	    if (track != null)
	            	    {
	            	        track.getTrackType().isStream();
	            	        // onPrepareDialog reads gettingTrackInfo to start the fetch, so it
	            	        // must be set before showDialog(3).
	            	        gettingTrackInfo = track;
	            	        showDialog(3);
	            	    }
	            	}
                    break;
	            case 11:
	            	if (playlist != null)
	            	{
	            	    AudioItem track = playlist.getItem(id);
	            		// Only cacheable tracks that are not streams are downloaded, the same rule
	            		// the menu uses.
	            		if (track != null && track.isCacheable() && !track.getTrackType().isStream())
	            		{
	                        if (audioCacheService != null)
	                        {
	                            // When the cache service is bound it is called directly; otherwise
	                            // a DOWNLOAD intent starts it, with AUTOPLAY true so the cache
	                            // receiver plays the track once DOWNLOADED or ALREADY_IN_CACHE
	                            // comes back.
	                            audioCacheService.download(track.getUri(), false, true);
	                        }
	                        else
	                        {
	                            intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", track.getUri());
	                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
	                            startService(intent);
	                        }
	            		}
	            	}
	            	break;
	            case 12:
	            	if (playlist != null)
	            	{
	            	    AudioItem track = playlist.getItem(id);
	            		if (track != null && track.isCacheable() && !track.getTrackType().isStream())
	            		{
	                        if (audioCacheService != null)
	                        {
	                            audioCacheService.download(track.getUri(), false, false);
	                        }
	                        else
	                        {
	                            intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", track.getUri());
	                            // Same fallback as above but with AUTOPLAY false, so the download
	                            // finishes without starting playback.
	                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
	                            startService(intent);
	                        }
	            		}
	            	}
	            	break;
	            case 13:
	            	// Cancelling needs the bound cache service; without it this item does nothing.
	            	if (playlist != null && audioCacheService != null)
	            	{
	            	    AudioItem track = playlist.getItem(id);
	            		if (track != null)
	            		{
	            		    audioCacheService.cancelDownload(track.getUri());
	            		}
	            	}
	            	break;
	            case 14:
	                // Groups 14 and 15 both play the track at the mapped index.
	                playTrack(id);
	            	break;
	            case 15:
	                playTrack(id);
	            	break;
	            case 16:
	                // Pause and stop act only when the service plays this same playlist and the
	                // item is its current track, so they never touch a different track.
	                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
	                {
                        audioService.notifyPlaylistChanged();
	                    audioService.setStartPaused(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
	                }
	            	break;
	            case 17:
	                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
	                {
                        audioService.notifyPlaylistChanged();
	                    audioService.setStartPaused(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
	                }
	            	break;
	            case 18:
	                if (audioService != null && playlist != null)
	                {
	                    boolean didSomething = false;
	                    // For the playing track the player is rewound and the cached position
	                    // reset; for any other track only the cached position is reset, which
	                    // needs the cache service.
	                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
	                    {
	                        audioService.notifyPlaylistChanged();
	                        audioService.setStartPaused(false);
                            audioService.seekTo(0);
	                        if (audioCacheService != null)
	                        {
	                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
	                        }
	                        didSomething = true;
	                    }
	                    else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
	                        didSomething = true;
	                    }
                        // The list is redrawn only when a position was actually reset.
                        if (didSomething)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
	            	    AudioItem track = playlist.getItem(id);
	            		if (track != null)
	            		{
	            		    // Deletion uses the bound cache service when present, otherwise a
	            		    // DELETE intent carrying the track's URI.
	            		    if (audioCacheService != null)
	            		    {
	            		        audioCacheService.deleteCache(track.getUri());
	            		    }
	                        else
	                        {
                                intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", track.getUri());
                                startService(intent);
	                        }
	            		}
	            	}
	            	break;
	            default:
	                // Unknown groups return the superclass's answer directly and skip the true
	                // result below.
	                return super.onContextItemSelected(item);
	        }
            // Every handled group reports true, even when its guard did nothing.
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The layout is set before any lookup, and the controls stub is inflated before the
    	// buttons are searched for.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // Replace the placeholder with the real thing
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own ids, so the lookups of play,
            // pause and the other controls below find them.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the layout; a null result hides the stub instead.
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView)stubView.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    try
                    {
                        // ColorParser throws IllegalArgumentException on a bad string, in which
                        // case the layout's own color stays.
                        int titleColor = ColorParser.parse("#bebebe");
                        titleView.setTextColor(titleColor);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Keep the default title color
                    }
                }
            }
        }
        // Buttons are looked up once and cached; updatePlayPauseButtons looks them up again if the
        // fields are still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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
    	// The theme is resolved before the action bar is styled with it.
    	if (themeId == -1)
    	{
            themeId = ActivityHelper.getThemeId(this);
    	}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
            
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68030_background_image);
        }

        // Restore the track info state, if any.
        boolean restoringTrackInfo = false;
        // Restores dialog and fetch state saved by onSaveInstanceState; restoringTrackInfo later
        // forces a load with no age allowance.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
            	// setTrackTitle writes statusText back as well, keeping field and view in step.
            	setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only build or load the playlist when the playlist manager isn't already loading or expanding it.
        needsSelection = false;
        if (!Audio68030_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// Expandable playlists are requested from the manager; any other playlist is built
        	// here directly from the resource arrays.
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68030_track_types, R.array.Audio68030_track_files);
        	if (playlistIsExpandable)
        	{
    	        needRefreshAction = true;
                // A saved playlist is requested with a maximum age of 86400000 ms, which is 24
                // hours; 0 is passed while track info is shown or being restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
        	}
        	else
        	{
	            // Built synchronously from the four resource arrays with the stored modes, then
	            // shown at once.
	            playlist = new PlaylistBuilder(this)
		            .setId("Audio68030/playlist_487197_499528_68030")
		            .setTracks(this, R.array.Audio68030_track_files, R.array.Audio68030_track_titles, R.array.Audio68030_track_descriptions, R.array.Audio68030_track_types)
		            .setBuildMode(PlaylistLoadMode.AUTOMATIC)
		            .setPlaylistMode(getPlaylistMode())
		            .setRepeatMode(getRepeatMode())
		            .setActivityClassName(getClass().getName())
		            .build();
	            refreshList(listView);
        	}
        }
        else
        {
            // The manager is still busy: a fresh start recomputes the flags, while a recreated
            // activity keeps the values it saved.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68030_track_types, R.array.Audio68030_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio68030_PlaylistManager.isExpanding(this))
            {
                // An expansion is under way, so the spinner is requested; showProgress defers it
                // if the refresh item does not exist yet.
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        WindowHelper.apply(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The adapter position plus positionOffset gives the playlist index; rows outside the
        // playlist get no menu.
        final int index = adapterInfo.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
        	AudioItem track = playlist.getItem(index);
        	if (track != null)
        	{
                menu.setHeaderTitle(track.getTitle());
                // Items carry adapterInfo.position, not the playlist index; onContextItemSelected
                // adds the offset back.
                menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered only for a cacheable track that is not a stream.
            if (track != null && track.isCacheable() && !track.getTrackType().isStream())
            {
                // A cached file offers reset and delete; an active download offers cancel;
                // otherwise both download entries appear.
                if (isCached(track.getUri()))
                {
                    menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else if (audioCacheService != null && audioCacheService.getStatus(track.getUri()) == CacheState.DOWNLOADING)
                {
                    menu.add(13, adapterInfo.position, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        // Dialog ids: 0 is the about box, 2 shows track info, 3 is the progress shown while info
        // is fetched.
        switch (id) {
	        case 0:
	            dialog = AboutDialogFactory.createAboutDialog(this);
	            break;
	        case 2:
	            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
	            // can read its scroll.
	            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            builder = new AlertDialog.Builder(this)
	            	.setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new ResetPlayingOnClickListener2(this))
	                .setOnCancelListener(new DismissDialogOnCancelListener2(this));
	            dialog = builder.create();
	            break;
	        case 3:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog is handled by a listener that is given this
	            // activity.
	            progressDialog.setOnCancelListener(new CancelTrackInfoOnCancelListener2(this));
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
        // The share provider gets an intent built now, from whatever track is current when the
        // menu is created.
        if (shareActionEnabled)
        {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)shareActionItem.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for expandable playlists; a deferred progress request is
        // honored as soon as it does.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        {
	        	showProgress();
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
    	
    	// Clean up
    	
        
        if (trackInfoTask != null)
        {
            // Any fetch still running is cancelled and the request dropped, so nothing refers to
            // it after destruction.
            trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        gettingTrackInfo = null;

    	audioService = null;
		
		if (backgroundImage != null)
		{
			// Undo any lingering references
		    backgroundImage.setImageDrawable(null);
		    backgroundImage.setBackgroundDrawable(null);
		    backgroundImage = null;
		}
	}
    
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
        // Positions that map to a negative playlist index are ignored.
        int pos = position + positionOffset;
        if (pos >= 0)
        {
            playTrack(pos);
        }
		super.onListItemClick(listView, v, position, id);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // finished records whether the item was handled here; unhandled items go to ActivityHelper
        // and then the superclass.
        boolean finished = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                finished = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one the item passes on to the
                // other handlers.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the track that the service plays from this playlist; otherwise the
                // toast tells there is none.
                if (playlist != null)
                {
                    AudioService localAudio = audioService;
                    if (localAudio != null && localAudio.hasCurrentTrack() && isPlayingPlaylist())
                    {
                        // The playlist index is turned back into a list position by subtracting
                        // the offset, and the method returns at once, skipping the toast.
                        getListView().setSelection(playlist.indexOf(localAudio.getCurrentItem()) - positionOffset);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it after the
                // expansion completes.
                saveListPosition();
            	expandPlaylist();
                finished = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                finished = true;
                break;
        }
        if (!finished)
        {
            finished = ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        return finished;
    }

	@Override
    protected void onPause()
    {
		LifecycleHelper.onPause(this);

		super.onPause();
    	// Saved on every pause so a later refreshList can restore the scroll.
    	saveListPosition();
    	// Cleared here and set again by onRetainNonConfigurationInstance.
    	retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields only while track info is being shown and
        // the view exists.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
	            // Each section below follows one rule: heading, line and text are shown when the
	            // value is non-empty, and all three are hidden otherwise.
	            TextView textView;
	            View infoHeading, infoLine;
                infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                infoLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Post the runnable to the view's message queue, so the scroll will occur
                            // later, after the view's layout has occurred.
                            Runnable runnable = new ScrollToPositionTask4(this, scrollView);
                            scrollView.post(runnable);
                        }
                    }
                }
                else
                {
                    if (infoHeading != null)
                    {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null)
                    {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for gettingTrackInfo: stream metadata for a stream, asset
            // metadata for a bundled file, file info for anything else.
            AudioItem track = gettingTrackInfo;
            if (track != null)
            {
            	boolean isStream = track.getTrackType().isStream();
            	if (isStream)
            	{
		            // A stream whose last fetch failed gets empty metadata at once instead of
		            // another request.
		            if (isNewHtml(track.getUri()))
		            {
		                gettingTrackInfo = track;
		                AudioItemStreamListener listener = new AudioItemStreamListener(this, track);
		                MetadataFetchTask task = new MetadataFetchTask(listener);
		                trackInfoTask = task;
		                task.execute(track.getUri());
		            }
		            else
		            {
	                    showTrackInfo(track, StreamMetadata.empty());
		            }
                }
                else
                {
                    gettingTrackInfo = track;
            		TrackInfoLoadedListener2 listener = new TrackInfoLoadedListener2(this, track);
            		if (track.isAsset())
            		{
            		    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                        trackInfoTask = metadataLoadTask;
                        try
                        {
                            String filename = track.getUri();
                            // Asset paths are prefixed with the playlist folder, e.g. folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3". Without a playlist
                            // the URI is used alone.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the request and posts the dialog task for the track.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            metadataLoadTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                // Posted to the handler, so the dialog change runs on the UI
                                // thread after onPrepareDialog returns.
                                handler.post(new ShowTrackDialogTask2(this, track));
                            }
                        }
            		}
            		else
            		{
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                		String uri = track.getUri();
                		// Non-asset tracks are read from their URI by the file task.
                		fileInfoTask.execute(uri);
            		}
                }
            }
            else
            {
		        // No track to fetch: an error task is posted instead.
		        if (handler != null)
		        {
		            handler.post(new ShowTrackInfoErrorTask2(this));
		        }
            }
        }
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                menuItem = submenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
            	int repeatMode;
                RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
	                case OFF:
	                	repeatMode = R.id.repeat_mode_off;
	                    break;
	                case ONE_TRACK:
	                	repeatMode = R.id.repeat_mode_single;
	                    break;
	                case ALL_TRACKS:
	                	repeatMode = R.id.repeat_mode_all;
	                    break;
	                default:
	                	// Any unlisted repeat mode checks the off item.
	                	repeatMode = R.id.repeat_mode_off;
	                    break;
	            }
                menuItem = submenu.findItem(repeatMode);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    protected void onRestart()
    {
	    super.onRestart();
	    // An expandable playlist is refreshed from the manager's last status: EXPANDED expands
	    // again, SAVED reloads with the 24-hour limit, other statuses leave it as it is.
	    if (playlistIsExpandable)
	    {
		    LifecycleHelper.onRestart();
		    PlaylistStatus status = Audio68030_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED)
		    {
			    expandPlaylist();
		    }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
	    }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it once the list view is ready.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
	    if (listState != null)
	    {
	    	// Applied once and cleared so later resumes keep the user's own scroll.
	    	getListView().onRestoreInstanceState(listState);
	    	listState = null;
	    }
	    
	    LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// Marks that the activity is being recreated for a configuration change; onPause clears it
    	// again.
    	retainingConfig = true;
	    return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
	    // The list's scroll state, read back in onRestoreInstanceState.
	    listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        // Only an active request is saved; onCreate reads null for the absent key.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadInfoHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is saved only while the dialog is shown; otherwise no value is written
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // The title text is saved so onCreate can show it again before any broadcast arrives.
        savedInstanceState.putString("StatusText", statusText);
    }
 
    @Override
	protected void onStart()
	{
        super.onStart();
        
		LifecycleHelper.onStart(this);
		
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
        // The player type is reread each start so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds only when neither bound nor pending, so repeated starts don't stack bindings.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            Intent startIntent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to the cache service, which loads this screen's cache
        
        if (!cacheServiceBound)
        {
            // Pending is set before binding so onStop can unbind even if the connection has not
            // arrived yet.
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Setup AudioService broadcast receiver
        
        if (audioServiceReceiver == null)
        {
            // Each receiver is created only when onStop has cleared it, so at most one
            // registration of each is active per start.
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio68030$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Setup set ringtone receiver
        
        if (setRingtoneReceiver == null)
        {
            // Ringtone results are received but produce no feedback.
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio68030$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Setup PlaylistManager broadcast receiver
        
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results for load, save, expand and error all go to one receiver.
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio68030$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Setup AudioCacheService broadcast receiver
        
        if (audioCacheServiceReceiver == null)
        {
            // Receives the cache's state changes and loads, which the list shows.
            IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // This receiver gets its activity through the field instead of a constructor, so the
            // field must be set before it is registered.
            audioCacheServiceReceiver = new Audio68030$AudioCacheServiceReceiver();
            audioCacheServiceReceiver.activity = this;
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        
        // We have to update the controls in case we lost some broadcasts
        updateControls();
 	}
    
    /**
     * Called when you are no longer visible to the user. You will next receive either onRestart(), onDestroy(), or nothing,
     * depending on later user activity.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding one.
        if (playlistIsExpandable && !Audio68030_PlaylistManager.isSavingOrExpanding(this))
        {
	        savePlaylist();
        }
        if (pendingTask != null)
        {
            // Any pending metadata task is cancelled and dropped.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Clean up
        
        if (serviceBound || bindRequested)
        {
            // Unbinds also when a bind was only requested, matching the flags set in onStart and
            // playTrack.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (cacheServiceBound || cacheBindPending)
        {
            unbindService(cacheServiceConnection);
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
        
    	// Views are dropped so the next start looks them up again.
    	trackTitleView = null;
    	
		seekBar = null;
		
		// Clears the spinner and any deferred progress request.
		hideProgress();

	    LifecycleHelper.onStop(this);
    }

    @Override
	protected void onUserLeaveHint()
	{
	}
	
    /**
     * Sets the ringtone on the service.
     * @param id
     * @param ringtoneType
     */
    private void setRingtone(int id, int ringtoneType)
    {
        // Needs mounted external storage, then a valid index, a track that is not a stream, and
        // telephony for a ringtone; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(id))
                {
                    itemToSet = playlist.getItem(id);
                }
                if (itemToSet != null)
                {
                    if (itemToSet.getTrackType().isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the track, the playlist folder and the
                        // RingtoneManager type, and answers with RINGTONE_SET or ERROR.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setRingtoneIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtoneIntent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist mode.
     * @param mode The new playlist mode.
     * @param toastMessage A toast indicating the shuffle mode.
     */
    private void setPlaylistMode(PlayOrder mode, String toastMessage)
    {
        Playlist localPlaylist = null;
        
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
                // Shuffling reorders the activity's playlist right away.
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
        	localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null)
        {
        	localPlaylist.setPlaylistMode(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
            	// The service's playlist is shuffled only when its order differs from the
            	// activity's, or when the activity has no playlist.
            	boolean shouldShuffle = playlist != null ? !localPlaylist.isSameOrder(playlist) : true;
            	if (shouldShuffle)
            	{
            		localPlaylist.shuffle();
            	}
            }
        }
        updateShuffleIndicator(mode);
        // Save the playlist mode to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Checks whether the given URI differs from the last one whose information could not be read.
     * @param html
     * @return
     */
    boolean isNewHtml(String html)
    {
        // Null never counts as new, so no fetch starts without a URI.
        boolean result = html != null && !html.equals(lastBadInfoHtml);
        return result;
    }

    /**
     * Checks whether the given URI has a cached file.
     * @param uri The track URI.
     * @return True if the cached file exists.
     */
    boolean isCached(String uri)
    {
        // Requires a bound cache service and a non-empty URI before asking for the path, then
        // checks that the file exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Loads the playlist asynchronously; the playlist manager broadcasts back its success or failure.
     * @param maxAge The maximum age of the saved playlist to load.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by the playlist
        // manager receiver.
        Intent loadIntent = new Intent("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.LOAD", null, this, Audio68030_PlaylistManager.class);
        loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68030_playlist.json");
        loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
 
    /**
     * Plays the track at the given position.
     * @param pos The position of the track in the list.
     */
    void playTrack(int pos)
    {
        if (playlist != null)
        {
            // The current index is set first, so the playlist handed to the service already points
            // at pos.
            playlist.setCurrentIndex(pos);
        }
    	// The track is read from the adapter at pos; a null track or an unbound service ends the
    	// call here.
    	AudioItem track = (AudioItem)getListAdapter().getItem(pos);
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setStartPaused(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", pos);
            startService(startIntent);
            // The title view is forgotten so updateControls sets the now-playing text again.
            trackTitleView = null;
            // When not yet bound, binds with the same intent; only an already bound service
            // updates the controls at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateControls();
            }
        }
    }

    /**
     * Refreshes the track list view.
     * @param listView The track list view.
     */
    void refreshList(ListView listView)
    {
	        // Only create or set the adapter on the list view if we have a list view.
	        
	        if (listView != null)
	        {
	        	// The first call creates the adapter; later calls hand it the current playlist.
	        	if (getListAdapter() == null)
	        	{
	                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68030));
	        	}
	        	else
	        	{
	        		PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
		        	if (playlistAdapter != null)
		        	{
		        		playlistAdapter.setPlaylist(playlist);
		        	}
	        	}

	            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);    
	        	if (activityPrefs != null)
	        	{
	                // Restores the scroll saved by saveListPosition, the top of the list by
	                // default.
	                int index = activityPrefs.getInt("listIndex", 0);
	                int top =  activityPrefs.getInt("listTop", 0);
	                getListView().setSelectionFromTop(index, top);
	        	}

	        	// Start playback if necessary
	        	
	        	if (needsSelection && playlist != null && audioService != null)
	        	{
	        		boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
	        		// Starts track 0 when the service asks to resume, or asks for a new playlist
	        		// that differs from its own; the flag is cleared either way.
	        		if (audioService.shouldResumePlayback() || (audioService.shouldStartNewPlaylist() && !isSamePlaylist))
	        		{
		        		playTrack(0);
	        		}
	        		needsSelection = false;
	        	}
	        }
	}

    private void saveListPosition()
	{
	    // Saves the first visible row and its pixel offset, 0 when the list has no children, plus
	    // the playlist's player state and current index.
	    int index = getListView().getFirstVisiblePosition();
	    View v = getListView().getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
	    
	    // Save list state
	    
	    SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
	    if (activityPrefs != null)
	    {
	        SharedPreferences.Editor editor = activityPrefs.edit();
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
     * Cause the track to be shown to the user.
     * @param track The current track.
     * @param metadata The track's stream metadata.
     */
    void showTrackInfo(AudioItem track, StreamMetadata metadata)
    {
        // Clears the request before posting the display task to the UI handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
    	if (handler != null)
    	{
    		handler.post(new ShowStreamInfoTask(this, track, metadata));
    	}
    }

    /**
     * Fills the track info fields from a stream's metadata.
     * @param track The stream track.
     * @param metadata The stream metadata, or the empty metadata if none is available.
     */
    void setStreamTrackInfo(AudioItem track, StreamMetadata metadata)
    {
        // The empty metadata is compared by identity, so only the shared empty instance counts as
        // no data.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getCurrentSong().length() > 0)
            {
                // The current song goes below the title after a blank line, e.g. title Radio and
                // song Tune give Radio, a blank line, then Tune.
                trackInfoTitle = track.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
            }
            else
            {
                trackInfoTitle = track.getTitle();
            }
            // A nonzero status reads online and zero offline, followed by lines for current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.getTitle();
            trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year, so those dialog sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.getDescription();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
     * @param newPlaylist The newly loaded playlist.
     */
    void updateServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a bound service and a new playlist; otherwise nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isVerbose();
                // If the service's playlist is not identical to the activity's, it must at least
                // match the new one, or the service keeps its own and the method returns.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still holds the playing item;
                    // otherwise that item is looked up in the new playlist, first as an item and
                    // then by URI.
                    int newCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newCurrentTrackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem()))
                    {
                        // Find the playing track in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            newCurrentTrackIndex = newPlaylist.indexOf(currentTrack);
                            // Check by URI only if no index was found for the item itself
                            if (newCurrentTrackIndex == -1)
                            {
                                newCurrentTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                        else
                        {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // The service's player state is copied onto the new playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist, which simply installs the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Determines whether we're playing in the current playlist.
     * @return True if the audio service's playlist matches this activity's playlist.
     */
    final boolean isPlayingPlaylist()
    {
        // False whenever the service is unbound or there is no playlist.
        boolean result = false;
        if (audioService != null && playlist != null)
        {
        	Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }
        return result;
    }

    /**
     * Saves the playlist to a file.
     */
    final void savePlaylist()
    {
        Intent saveIntent = new Intent("com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.SAVE", null, this, Audio68030_PlaylistManager.class);
        saveIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68030_playlist.json");
        // The playlist travels through the manager's static slot, so it is set before the SAVE
        // intent starts the service.
        Audio68030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private String ringtoneTypeName(int type)
    {
        String typeString;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three RingtoneManager constants throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }
    
    final void setTrackTitle(String title)
    {
        // statusText is saved with the instance state and read by the receivers, so it is set even
        // when the view is missing.
        statusText = title;
        
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
		if (trackTitleView != null)
		{
		    trackTitleView.setText(title);
		}
    }

    private void showToast(String text)
    {
    	if (text != null && text.length() > 0)
    	{
        	// One toast is reused, so quick toggles replace its text instead of queueing new
        	// toasts.
        	if (toast == null)
        	{
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null)
        	{
        		toast.setText(text);
        		toast.show();
        	}
    	}
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	final void updateControls()
    {
		// The seek bar is always looked up again, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are enabled only while the service plays this list; otherwise the bar is
			// disabled.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
			    	if (trackTitleView == null)
			    	{
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
					int seekPosition = audioService.getPosition();
					// A position of -1 puts both the bar and the label at zero.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
		        		setTimeCurrent(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
		        		setTimeCurrent("0:00");
					}
					int seekMax = audioService.getDuration();
					if (seekMax != -1)
					{
		            	setTimeTotal(TimeFormatter.format(seekMax));
					}
					else
					{
		                setTimeTotal("0:00");
					}
					if (audioService.isPlaying())
					{
   			            // While playing, the progress updater is posted to run one second later.
   			            seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
		    	// A new seek listener is attached on each update.
		    	seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener2(this));
				
		    	updatePlayPauseButtons(audioService.isPlaying());
			}
    		else
			{
				seekBar.setEnabled(false);
			}
		}
    }

    /**
     * Sets the repeat mode in the preferences and on the service.
     * @param mode The new repeat mode.
     * @param toastMessage A toast indicating the repeat mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        // Save the repeat mode to the preferences.
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

	/**
	 * Pause is shown only while playing this list; in every other case Play is shown.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
    	if (isPlaying && isPlayingPlaylist())
    	{
        	if (playButton == null)
        	{
        		playButton = (ImageButton)findViewById(R.id.play);
        	}
        	if (playButton != null)
        	{
            	playButton.setVisibility(View.GONE);
        	}
        	if (pauseButton == null)
        	{
        		pauseButton = (ImageButton)findViewById(R.id.pause);
        	}
        	if (pauseButton != null)
        	{
            	pauseButton.setVisibility(View.VISIBLE);
        	}
    	}
    	else
    	{
        	if (playButton == null)
        	{
        		playButton = (ImageButton)findViewById(R.id.play);
        	}
        	if (playButton != null)
        	{
            	playButton.setVisibility(View.VISIBLE);
        	}
        	if (pauseButton == null)
        	{
        		pauseButton = (ImageButton)findViewById(R.id.pause);
        	}
        	if (pauseButton != null)
        	{
            	pauseButton.setVisibility(View.GONE);
        	}
    	}
	}

	/**
	 * Looks the label up lazily, so calls before the controls exist do nothing.
	 */
	final void setTimeCurrent(String text)
	{
    	if (timeCurrentView == null)
    	{
    	    timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
		if (timeCurrentView != null)
		{
		    timeCurrentView.setText(text);
		}
    }

    private void setTimeTotal(String text)
    {
    	if (timeTotalView == null)
    	{
    	    timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
		if (timeTotalView != null)
		{
		    timeTotalView.setText(text);
		}
    }
    
    /**
     * Updates the indicator showing shuffle mode.
     * @param playlistMode
     */
    void updateShuffleIndicator(PlayOrder playlistMode)
    {
        // Any mode other than SHUFFLE shows the off icon.
        ImageView shuffleIndicatorImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null)
        {
        	Drawable shuffleDrawable;
        	switch (playlistMode)
        	{
        	case SEQUENTIAL:
        		shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
        		break;
        	case SHUFFLE:
        		shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
        		break;
        	default:
        		shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
            	break;
        	}
        	shuffleIndicatorImageView.setImageDrawable(shuffleDrawable);
        }
    }
    
    /**
     * Updates the indicator showing repeat mode.
     * @param repeatMode The repeat mode.
     */
    void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
        ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null)
        {
        	Drawable repeatDrawable;
        	switch (repeatMode)
        	{
        	case OFF:
        		repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
        		break;
        	case ONE_TRACK:
        		repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
        		break;
        	case ALL_TRACKS:
        		repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
        		break;
        	default:
        		repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
            	break;
        	}
        	repeatIndicatorImageView.setImageDrawable(repeatDrawable);
        }
    }

    /**
     * Gets the playlist mode from the preferences.
     * @return The playlist mode.
     */
    final PlayOrder getPlaylistMode()
    {
        // Reads PLAYLIST_MODE, SEQUENTIAL by default, and valueOf throws on an unknown name; the
        // playlist and service are consulted only when no preferences are returned.
        PlayOrder playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String playlistModeStr = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            playlistMode = PlayOrder.valueOf(playlistModeStr);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Gets the repeat mode from the preferences.
     * @return The repeat mode.
     */
    final RepeatMode getRepeatMode()
    {
        // Same lookup as the playlist mode, with REPEAT_MODE and OFF as default.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Intent createShareIntent()
    {
        // A prepared service supplies its now-playing text, unless it is the no-track string, plus
        // a shareable URI; otherwise the playlist's current track is described; empty text falls
        // back to the app title.
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, trackTitle);
            }

            AudioItem track = audioService.getCurrentItem();
            if (track != null)
            {
                if (track.isUriShareable())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += track.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    private void showProgress()
    {
        // Without the refresh item the request is deferred through startProgressWhenReady until
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears the deferred flag too, so a later menu creation shows no spinner.
     */
    final void hideProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }
    
    final void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.BelvaRix.Aghani.Audio68030.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio68030_PlaylistManager.class);
        
        // Only the id and the stored modes are set here; the track arrays travel in the intent as
        // resource ids.
        Playlist playlist = new PlaylistBuilder(this)
        .setId("Audio68030/playlist_487197_499528_68030")
        .setBuildMode(PlaylistLoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setActivityClassName(getClass().getName())
        .build();
        
        if (playlist != null)
        {
            Audio68030_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68030_track_files);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68030_track_titles);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68030_track_descriptions);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68030_track_types);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68030_playlist.json");
            // Asks the manager to save after expanding, under the same file name the load reads.
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else
        {
            // If the builder returns null the user is told and the list is redrawn with the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

}
