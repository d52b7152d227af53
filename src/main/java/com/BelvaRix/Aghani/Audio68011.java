/*
 * Shows one fixed playlist as a list with play, pause, stop, previous, next, shuffle and repeat
 * controls. Playback is driven through a bound AudioService, and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or, when those mark
 * it expandable, asks Audio68011_PlaylistManager to load or expand it; setup then finishes when
 * the manager's broadcasts reach the playlist receiver. onStart binds both services and registers
 * four receivers, and onStop unbinds, unregisters and saves. Both service fields can be null at
 * any moment, so every use is guarded. Shuffle and repeat modes live in shared preferences and are
 * pushed to the local playlist and the service's copy together.
 */
package com.BelvaRix.Aghani;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Audio68011 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids are passed to showDialog and switched on in both onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Consulted in onCreate for the home-as-up flag passed to setupActionBar.
	 */
	private static HomeUpHelper themeResolver = new HomeUpHelper();
	private static boolean enabledFlag = true;
	
	/**
	 * The playlist shown in the list. The playlist receiver replaces it wholesale after a load or
	 * an expansion. isPlayingPlaylist compares it with the service's playlist to decide whether
	 * the controls act on the service.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean cacheBound;
	/**
	 * Set before bindService, so onStop unbinds even if the connection never reported back. It is
	 * cleared together with cacheBound there.
	 */
	boolean cacheBindPending;
	/**
	 * Marks an audio bind in flight, so onStart does not bind twice and onStop still unbinds a
	 * bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	private Audio68011$PlaylistManagerReceiver playlistReceiver;
	private Audio68011$AudioServiceReceiver audioServiceReceiver;
	private Audio68011$SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * Read by onPrepareDialog, which fills the info view only while this is set. It is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	TextView currentTimeView;
	SeekBar seekBar;
	private CacheSyncTaskAlt cacheSyncTask;
	/**
	 * The last text given to setTrackTitle. The receiver compares it against no_track, and it is
	 * saved in the bundle so onCreate can restore the title.
	 */
	String statusText;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * This holds the value from ActivityHelper.getThemeId and is passed to the
	 * action bar styling and app title calls. -1 means it has not been read yet.
	 */
	int themeId = -1;
	/**
	 * The offset between list rows and playlist indexes. It is added to a row position before
	 * indexing the playlist and subtracted when selecting a row for a playlist index.
	 */
	private int listOffset;
	Audio68011$AudioCacheServiceReceiver cacheReceiver;
	private Toast toast = null;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * shows the spinner once it finds the item, and the flag is saved across recreation.
	 */
	private boolean refreshPending;
	private TextView trackTitleView;
	/**
	 * The list scroll state taken in onRestoreInstanceState; onResume applies it once and then
	 * drops it.
	 */
	private Parcelable savedListState;
	private int displayRotation = -1;
	private ImageView backgroundImage;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when the resource arrays call for the manager to expand the playlist. In that case
	 * onRestart reloads or re-expands it and onStop saves it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Whether the refresh menu item is kept; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, refreshList starts track 0 once if the service is stopped, or paused on a
	 * different playlist. onCreate clears it.
	 */
	boolean needsInitialSeek;
	/**
	 * The texts shown by the track info dialog. fillTrackInfo fills them, and they are saved to
	 * and restored from the bundle so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The scroll offset of the info dialog. onSaveInstanceState captures it only while the dialog
	 * shows, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	boolean blinkVisible = false;
	/**
	 * The item whose info is being fetched. The context menu sets it, and showTrackInfo or an
	 * asset failure clears it. It is parcelled so that a fetch in progress is started again after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The single running info fetch. onDestroy cancels it, and a finished or failed fetch sets it
	 * back to null.
	 */
	InfoTask infoAsyncTask;
	/**
	 * The URI checked by hasNewBadHtml: a live stream with this URI skips the metadata fetch.
	 * Being volatile, a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	
	boolean serviceBound = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run there.
	 */
	final private Handler mainHandler = new Handler();

	private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
	
   	/**
   	 * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives
   	 * "Song (A, 1999)". A remote item then gets " " plus its URI. With no title the URI alone is
   	 * used, and a null item gives an empty title. A non-empty title is wrapped in
   	 * R.string.listening_to; an empty one is returned as is.
   	 */
   	private String getNowPlayingText(AudioItem audioItem)
    {
		String nowPlaying;
    	String title = "";
    	
    	if (audioItem != null)
    	{
	    	title = audioItem.getTitle();
	
	    	if (title != null && title.length() > 0)
			{
				boolean artistAvailable;
				boolean albumAvailable;
				boolean yearAvailable;
		    	String artist = audioItem.getArtist();
		    	String album = audioItem.getAlbum();
		    	String year = audioItem.getYear();
		    	
		    	if (artist != null && artist.length() > 0)
		    		artistAvailable = true;
		    	else
		    		artistAvailable = false;
		    	
		    	if (album != null && album.length() > 0)
		    		albumAvailable = true;
		    	else
		    		albumAvailable = false;
		    	
		    	if (year != null && year.length() > 0)
		    		yearAvailable = true;
		    	else
		    		yearAvailable = false;
		    	
		    	if (artistAvailable || albumAvailable || yearAvailable)
		    	{
		    		// Example: with no artist, album "B" and year "2001", "Song" becomes "Song (B,
		    		// 2001)"; with only a year it becomes "Song (2001)".
		    		title = title + " (";
		    		
		    		if (artistAvailable)
		    		{
		    			title = title + artist;
		    			
		    			if (albumAvailable)
		    				title = title + ", " + album;
		    			
		    			if (yearAvailable)
		    				title = title + ", " + year;
		    		}
		    		else if (albumAvailable)
		    		{
		    			title = title + album;
		    			
		    			if (yearAvailable)
		    				title = title + ", " + year;
		    		}
		    		else if (yearAvailable)
		    			title = title + year;
		    		
		    		title = title + ")";
		    	}
		    	
		    	if (audioItem.isRemote())
		    	{
		    		if (title.length() > 0)
		    			title = title + " ";
		    		
		    		title = title + audioItem.getUri();
		    	}
			}
		    else
		    {
		    	// With no title, the URI stands in, and a null URI becomes "" so the length check
		    	// below does not fail.
		    	title = audioItem.getUri();
		    	
		    	if (title == null || title.length() <= 0)
		    		title = "";
		    	else
		    		title = audioItem.getUri();
		    }
    	}
    	
    	// Callers test for this empty result to fall back to the app title: the share item in the
    	// context menu and buildShareIntent.
    	nowPlaying = title.length() > 0 ? getString(R.string.listening_to, title) : "";
    	
    	return nowPlaying;
    }   	
    
	/**
	 * Sets the dialog texts from an item and optional live-stream metadata. Artist, album and year
	 * are always blanked here, so only the title, the stream section and the description can show
	 * for items passing through this method.
	 */
	void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
	{
		// This compares identity with StreamMetadata.empty(), so that instance is treated like no
		// metadata: the item's title alone and no stream section.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			
			// With a current song title, the title becomes the item title, a blank line, then the
			// song title.
			if (streamMetadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
			else
				trackInfoTitle = audioItem.getTitle();
			
			// Five lines joined by the platform line separator: online or offline from a non-zero
			// stream status, current and unique listeners, peak, max and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(streamMetadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.getBitrate())))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service maps that URI to. An unbound cache reads as not cached, so the context menu then
	 * offers the download entries.
	 */
	boolean isCached(String audioUri)
	{
		return audioCacheService != null && audioUri != null && audioUri.length() > 0 && new File(audioCacheService.getFilePath(audioUri)).exists();
	}
	
	/**
	 * Redraws the list with the cache's states and starts bringing them in line with the player;
	 * a sync still running is replaced.
	 */
	void syncCacheStates()
	{
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		// Cancelling the old task first keeps at most one sync running; cancel(true) also
		// interrupts its background thread.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		
		cacheSyncTask = new CacheSyncTaskAlt();
		cacheSyncTask.player = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Hands newPlaylist to the service while carrying over the track the service is on. If the
	 * service holds a playlist object other than this activity's that still matches newPlaylist,
	 * its current item is found in newPlaylist and made current there. Example: the service is on
	 * index 3 and its item 3 is the one playing, so newPlaylist's current index becomes 3.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				Playlist.isDebug();
				
				// The comparison is with the activity's current playlist, not with newPlaylist.
				// When the service already shares this activity's object, no index is carried
				// over.
				if (!audioServicePlaylist.sameAs(playlist))
				{
					// A service on an unrelated playlist keeps it; this early return also skips
					// the setPlaylist below.
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only when it is set and its item is the
					// one the service plays. Otherwise the playing item is searched for in
					// newPlaylist, first as an item and then by URI.
					if (currentIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null)
						{
							currentIndex = newPlaylist.indexOf(audioItem);
							
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(audioItem.getUri());
						}
						else
							currentIndex = -1;
					}
					
					// An index of -1, or one out of range, leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				
				// The player state is copied even when the service shares this activity's object.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			// With no service playlist at all, newPlaylist is installed directly.
			audioService.setPlaylist(newPlaylist);
			audioService.onPlaylistChanged();
		}
	}
    
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (resultCode)
		{
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Routes taps on the transport buttons and on the two mode boxes by view id.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist first, so play starts here even if it was
					// on another one. TRACK_INDEX is the playlist's current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.onPlaylistChanged();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = playlist != null ? playlist.getCurrentIndex() : 0; 
					intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// they just move the local current index and redraw, so the next play starts from
				// there.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.movePrevious();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}					
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveNext(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}					
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				PlayOrder shuffleMode = getShuffleMode();
				
				// A two-way toggle: any order other than SEQUENTIAL counts as shuffled and turns
				// back to SEQUENTIAL.
				if (shuffleMode == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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
				}
			}
		}
	}
	
	/**
	 * Handles picks from the menu built by onCreateContextMenu: the item id carries the row
	 * position and the group id the action. Row plus listOffset gives the playlist index, and an
	 * item id of -1 goes to the superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		int position = item.getItemId();
		
		if (position != -1)
		{
			position += listOffset;
			handled = true;
			
			switch (item.getGroupId())
			{
				// The group ids match onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4
				// share, 6 info, 11 download and play, 12 download, 13 cancel, 18 reset position,
				// 19 delete. Groups 14 to 17 are not added there.
				case 1:
					
					if (ringtoneEnabled)
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					
					break;
				
				case 2:
					
					if (notificationSoundEnabled)
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					
					break;
				
				case 3:
					
					if (alarmSoundEnabled)
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					
					break;
				
				case 4:
					
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							
							if (audioItem != null)
							{
				               	String text = getNowPlayingText(audioItem);
				            	
				            	// An item with neither title nor URI gives empty text, so the app
				            	// title is shared instead.
				            	if (text.length() == 0)
				            		text = getString(R.string.listening_to, ActivityHelper.getAppTitle(Audio68011.this, themeId));
				            	
				            	intent = new Intent(Intent.ACTION_SEND);
				            	intent.setType("text/plain");
				            	intent.putExtra(Intent.EXTRA_TEXT, text);
				            }
							else
				            	Toast.makeText(Audio68011.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
			            	Toast.makeText(Audio68011.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
		            	if (intent != null)
		            		startActivity(intent);
					}

					break;
					
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							// Storing the item before showDialog lets onPrepareDialog start the
							// fetch for it.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable())
						{
							StreamDescriptor streamDescriptor = audioItem.getStreamDescriptor();

							// Live streams are never cached; this matches the menu's own filter.
							if (!streamDescriptor.isLive())
							{
								// With the cache service bound, the call is direct. Otherwise an
								// intent starts the service with AUTOPLAY true, and the cache
								// receiver plays the track when a broadcast carries that flag.
								if (audioCacheService != null)
									audioCacheService.download(audioItem.getUri(), false, true);
								else
								{
									Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}

					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable())
						{
							StreamDescriptor streamDescriptor = audioItem.getStreamDescriptor();

							if (!streamDescriptor.isLive())
							{
								// The same as the download-and-play case, but with AUTOPLAY false,
								// so the track is only fetched.
								if (audioCacheService != null)
									audioCacheService.download(audioItem.getUri(), false, false);
								else
								{
									Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					break;

				case 13:
					// Cancelling needs the bound cache service; without it, the pick does nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}

					break;

				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// Deleting works either bound or through a DELETE intent, like the
							// downloads.
							if (audioCacheService != null)
								audioCacheService.deleteCache(audioItem.getUri());
							else
							{
								Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}

					break;

				// Groups 14 and 15 both play the row.
				case 14:
					playTrack(position);
					break;

				case 15:
					playTrack(position);
					break;

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service plays this playlist and this
						// row is its current track.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.onPlaylistChanged();
							audioService.setRestoringState(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.onPlaylistChanged();
							audioService.setRestoringState(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:

					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						// For the playing row, the player is rewound to 0 and the cached progress
						// cleared. For any other row, only the cached progress is cleared, which
						// needs the cache service. The list is redrawn only if something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.onPlaylistChanged();
							audioService.setRestoringState(false);
							audioService.setPosition(0);
							changed = true;

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

			   	default:
			   		handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	/**
	 * Inflates the controls, wires the listeners and the action bar, restores dialog and title
	 * state, then sets up the playlist by one of three paths. It builds the playlist from the
	 * resource arrays, asks the manager to load the saved copy, or, when the manager is already
	 * busy, waits for its broadcast and shows the spinner during an expansion.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        View inflated = null;
        
        if (musicControls != null)
        {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated view keeps the id from its own layout.
        	musicControls.setInflatedId(View.NO_ID);
        	inflated = musicControls.inflate();
        	
        	// If the stub yields no view, the controls area is hidden.
        	if (inflated == null)
        		musicControls.setVisibility(View.GONE);
        	else
        	{
        		TextView trackTitleTextView = (TextView)inflated.findViewById(R.id.track_title);
        		
        		if (trackTitleTextView != null)
        		{
	            	// A parse failure keeps the layout's own colour.
	            	try
	            	{
	           			trackTitleTextView.setTextColor(ColorParser.parse("#bebebe"));
	            	}
	            	catch (IllegalArgumentException e)
	            	{
	            	}
        		}
        	}
        }
        
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicatorBox != null)
			shuffleIndicatorBox.setOnClickListener(this);
		
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicatorBox != null)
			repeatIndicatorBox.setOnClickListener(this);
		
		// The theme id is read only once; later calls keep the first value.
		if (themeId == -1)
			themeId = ActivityHelper.getThemeId(this);
		
		// Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false, themeResolver.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeId);
        }
		
		ListView listView = getListView();
		
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68011_background_image);
		}
		
		boolean trackInfoPending;
		
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// Info counts as pending if a fetch item was parcelled or the dialog was open.
			trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
	       	
	       	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	       	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	       	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	       	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	       	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	       	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	       	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	       	
			statusText = savedInstanceState.getString("StatusText");

			// Restoring through setTrackTitle also writes statusText back.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		
		needsInitialSeek = false;

		// When the manager is idle, an expandable playlist is loaded through it, and any other
		// playlist is built here at once. When the manager is busy, its broadcast supplies the
		// playlist later.
		if (!Audio68011_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68011_track_types, R.array.Audio68011_track_files);
			
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				// A saved playlist up to one day old is accepted unless track info is being shown.
				long maxPlaylistAge = (showingTrackInfo || trackInfoPending) ? 0 : 86400000L;
				
				// 86400000 ms is 24 hours. The playlist receiver handles the PLAYLIST_LOADED and
				// PLAYLIST_NOT_LOADED replies, and NOT_LOADED leads on to an expansion.
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				
				// The same playlist name is used by expandPlaylist, so both paths describe one
				// playlist.
				playlist = playlistBuilder.
				setName("Audio68011/playlist_487197_499528_68011").
		    	setTrackResources(this, R.array.Audio68011_track_files, R.array.Audio68011_track_titles, R.array.Audio68011_track_descriptions, R.array.Audio68011_track_types).
		    	setLoadMode(PlaylistLoadMode.AUTOMATIC).
		    	setPlayOrder(getShuffleMode()).
		    	setRepeatMode(getRepeatMode()).
		    	setOwnerClass(getClass().getName()).
		    	build();
				
				refreshList(listView);
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; on recreation the saved flags stand.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio68011_track_types, R.array.Audio68011_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			
			// A running expansion gets the spinner now, and PLAYLIST_EXPANDED hides it.
			if (Audio68011_PlaylistManager.isExpanding(this))
				showProgress();
		}
        
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentLayout);
 
        LifecycleHelper.onCreate(this, mainLayout);
        
        WindowHelper.apply(this);
        
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Builds the menu for one row. The item id is the raw row position and the group id the
	 * action; onContextItemSelected decodes both.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info needs an item, so it is added only when one is found.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled && hasCellularRadio())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationSoundEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmSoundEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			
			// The cache items are offered only for a remote track that can be cached and is not live.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getStreamDescriptor().isLive())
			{
				// The cache entries depend on state: cached rows offer reset and delete,
				// downloading rows offer cancel, and the rest offer the two download choices.
				if (isCached(audioItem.getUri()))
				{
					menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else if (audioCacheService != null && audioCacheService.getStatus(audioItem.getUri()) == CacheState.DOWNLOADING)
					menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				else
				{
					menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	/**
	 * Each dialog is created once per id; onPrepareDialog fills in its content on every
	 * showDialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog;
		LayoutInflater layoutInflater;
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				DialogInterface.OnCancelListener cancelListener = new ResetLoadingFlagOnCancelAlt(Audio68011.this);
				DialogInterface.OnClickListener okButtonListener = new ResetLoadingFlagOnClickAlt(this);
				layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its text fields and scroll view.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

				dialog = builder.
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, okButtonListener).
				setOnCancelListener(cancelListener).
				create();
		        break;
		        
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTrackInfoLoadListenerAlt(Audio68011.this));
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

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
        // The share provider gets an intent built from the current track at the time the menu is
        // created.
        if (shareActionEnabled)
        {
        	// Get the ActionBar ShareActionProvider
        	MenuItem shareItem = menu.findItem(R.id.share);
        	
        	if (shareItem != null)
        	{
        		ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        		
        		if (shareActionProvider != null)
        		{
		            shareActionProvider.setShareHistoryFileName("share_history.xml");
		            shareActionProvider.setShareIntent(buildShareIntent());
        		}
        	}
        }
        else
        	menu.removeItem(R.id.share);
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// Refresh is shown only when needRefreshAction is set. A spinner requested earlier is
		// shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshPending)
				showProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the info fetch and drops the background drawables so the image can be released.
	 */
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (infoAsyncTask != null)
		{
			infoAsyncTask.cancel(true);
			infoAsyncTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * A tap on a row plays the track at row plus listOffset; a negative result is ignored.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int trackPosition = position + listOffset;
		
		if (trackPosition >= 0)
			playTrack(trackPosition);
		
		super.onListItemClick(l, v, position, id);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		    	handled = true;
				break;
		        
			case R.id.refresh:
				// Refresh saves the scroll position first, then rebuilds the playlist through an
				// expansion.
				savePlaybackState();
				expandPlaylist();
				handled = true;
		        break;

			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
		        break;

			case R.id.shuffle_mode_on:
				// The shuffle picks leave handled false, so the item also goes on to
				// ActivityHelper and the superclass.
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
				
			// The repeat picks act only with a playlist; without one, they fall through to the
			// helper.
			case R.id.repeat_mode_off:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
		        break;
		        
			case R.id.repeat_mode_all:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
		        break;
		        
			case R.id.repeat_mode_single:
				
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
		        break;
		        
			case R.id.goto_current_track:
				{
					// Scrolls to the track that the service plays from this playlist; otherwise
					// the toast below tells there is none.
					if (playlist != null)
					{
						AudioService currentService = audioService;
						
						if (currentService != null && currentService.hasCurrentTrack() && isPlayingPlaylist())
						{
							// The row is the playlist index minus listOffset.
							getListView().setSelection(playlist.indexOf(currentService.getCurrentItem()) - listOffset);
							return true;
						}
					}
					
					Toast.makeText(Audio68011.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					
					handled = true;
				} 
				break;
		        
			default:
				handled = false;
		}

		// Unhandled items go to ActivityHelper first, then to the superclass.
		if (!handled)
			handled = ActivityHelper.handleOptionsItem(this, item);

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Stores the scroll position, the player state and the current index each time the screen
	 * leaves the foreground.
	 */
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
	 * starts the fetch for pendingTrackInfoItem by kind: stream metadata for a live stream, an
	 * asset file descriptor for a bundled asset, or a file info task otherwise.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		TextView titleTextView;
		
		View artistHeadingView;
		View artistLineView;
		TextView artistTextView;
		
		View albumHeadingView;
		View albumLineView;
		TextView albumTextView;
		
		View yearHeadingView;
		View yearLineView;
		TextView yearTextView;
		
		View shoutcastHeadingView;
		View shoutcastLineView;
		TextView shoutcastTextView;
		
		View descriptionHeadingView;
		View descriptionLineView;
		TextView descriptionTextView;

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
  				if (titleTextView != null)
				{
	   				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	   					titleTextView.setText(trackInfoTitle);
	   				else
	   					titleTextView.setText(getString(R.string.track_has_no_title));
				}

	   			artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	   				
   				// Every section follows one rule: non-empty text shows its heading, line and text,
   				// and empty or null text hides all three.
   				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
   				{
   					if (artistHeadingView != null)
   						artistHeadingView.setVisibility(View.VISIBLE);
   					
   					if (artistLineView != null)
   						artistLineView.setVisibility(View.VISIBLE);
   					
   					if (artistTextView != null)
   					{
   						artistTextView.setText(trackInfoArtist);
   						artistTextView.setVisibility(View.VISIBLE);
   					}
   				}
   				else
   				{
   					if (artistHeadingView != null)
   						artistHeadingView.setVisibility(View.GONE);
   					
   					if (artistLineView != null)
   						artistLineView.setVisibility(View.GONE);
   					
   					if (artistTextView != null)
   						artistTextView.setVisibility(View.GONE);
   				}

				albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
   				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
   				{
   					if (albumHeadingView != null)
   						albumHeadingView.setVisibility(View.VISIBLE);
   					
   					if (albumLineView != null)
   						albumLineView.setVisibility(View.VISIBLE);
   					
   					if (albumTextView != null)
   					{
   						albumTextView.setText(trackInfoAlbum);
	   					albumTextView.setVisibility(View.VISIBLE);
   					}
   				}
   				else
   				{
   					if (albumHeadingView != null)
   						albumHeadingView.setVisibility(View.GONE);
   					
   					if (albumLineView != null)
   						albumLineView.setVisibility(View.GONE);
   					
   					if (albumTextView != null)
   						albumTextView.setVisibility(View.GONE);
   				}

   				yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

   				if (trackInfoYear != null && trackInfoYear.length() > 0)
   				{
   					if (yearHeadingView != null)
   						yearHeadingView.setVisibility(View.VISIBLE);
   					
   					if (yearLineView != null)
   						yearLineView.setVisibility(View.VISIBLE);
   					
   					if (yearTextView != null)
   					{
   						yearTextView.setText(trackInfoYear);
	   					yearTextView.setVisibility(View.VISIBLE);
   					}
   				}
   				else
   				{
   					if (yearHeadingView != null)
   						yearHeadingView.setVisibility(View.GONE);
   					
   					if (yearLineView != null)
   					  	yearLineView.setVisibility(View.GONE);
   					
   					if (yearTextView != null)
   						yearTextView.setVisibility(View.GONE);
   				}

   				shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
   				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
   				{
   					if (shoutcastHeadingView != null)
   						shoutcastHeadingView.setVisibility(View.VISIBLE);
   					
   					if (shoutcastLineView != null)
   						shoutcastLineView.setVisibility(View.VISIBLE);
   					
   					if (shoutcastTextView != null)
   					{
   						shoutcastTextView.setText(trackInfoShoutcast);
   						shoutcastTextView.setVisibility(View.VISIBLE);
   					}
   				}
   				else
   				{
   					if (shoutcastHeadingView != null)
   						shoutcastHeadingView.setVisibility(View.GONE);
   					
   					if (shoutcastLineView != null)
   						shoutcastLineView.setVisibility(View.GONE);
   					
   					if (shoutcastTextView != null)
   						shoutcastTextView.setVisibility(View.GONE);
   				}

   				descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading); 
				descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
   				// Only the description section posts the scroll restore, so the saved offset
   				// applies only when a description is shown.
   				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
   				{
   					if (descriptionHeadingView != null)
   						descriptionHeadingView.setVisibility(View.VISIBLE);
   					
   					if (descriptionLineView != null)
   						descriptionLineView.setVisibility(View.VISIBLE);
   					
   					if (descriptionTextView != null)
   					{
   						descriptionTextView.setText(trackInfoDescription);
	   					descriptionTextView.setVisibility(View.VISIBLE);
	   					
	   					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	   					
						// Restore the saved scroll position once the view is laid out.
	   					if (scrollView != null)
	   						scrollView.post(new ScrollToPositionTaskAlt(Audio68011.this, scrollView));
   					}
   				}
   				else
   				{
   					if (descriptionHeadingView != null)
   						descriptionHeadingView.setVisibility(View.GONE);
   					
   					if (descriptionLineView != null)
   						descriptionLineView.setVisibility(View.GONE);
   					
   					if (descriptionTextView != null)
   						descriptionTextView.setVisibility(View.GONE);
   				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingTrackInfoItem != null)
			{
				AudioItem audioItem = pendingTrackInfoItem;
				
				// Live stream: fetch stream metadata, unless this URI equals lastBadHtml. In that
				// case the dialog opens with empty metadata.
				if (audioItem.getStreamDescriptor().isLive())
				{
					// A live stream gets a metadata task unless its URI equals lastBadHtml. The
					// error listener is given the same item.
					if (hasNewBadHtml(audioItem.getUri()))
					{
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask getStreamMetadataTask = new MetadataFetchTask(new PlayTrackErrorListener(Audio68011.this, audioItem));
						
						infoAsyncTask = getStreamMetadataTask;
						getStreamMetadataTask.execute(audioItem.getUri());
					}
					else
						showTrackInfo(audioItem, StreamMetadata.empty());
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					// One callback serves both the asset task and the file task.
					TrackInfoCallback2 infoCallback = new TrackInfoCallback2(Audio68011.this, audioItem);
					
					if (audioItem.isAsset())
					{
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoCallback);
						
						infoAsyncTask = metadataLoadTask;
						
						try
						{
							String filename = null;
							String audioPath = audioItem.getUri();
							String audioFolder = playlist != null ? playlist.getAudioFolder() : null;
							
							// Asset paths are relative to the playlist's audio folder when it has
							// one: folder "a" and URI "t.mp3" give "a/t.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + audioPath;
							else
								filename = audioPath;
							
							// openFd throws an IOException for an asset stored compressed in the
							// package, which lands in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							
							metadataLoadTask.execute(afd);
						}
						catch (IOException e)
						{
							// On an IOException the pending state is cleared so the fetch is not
							// retried after recreation, and the dialog shows the item's own title
							// and description.
							e.printStackTrace();
							infoAsyncTask = null;
							pendingTrackInfoItem = null;
							
							if (mainHandler != null)
								mainHandler.post(new TrackInfoReadyTask(Audio68011.this, audioItem));
						}
					}
					else
					{
						FileInfoTask getFileInfo = new FileInfoTask(infoCallback);
						
						infoAsyncTask = getFileInfo;
						
						getFileInfo.execute(audioItem.getUri());
					}
				}
			}
			else
			{
				// With no item to fetch, an error toast is posted instead of starting a task.
				if (mainHandler != null)
					mainHandler.post(new TrackInfoErrorToastAlt(Audio68011.this));
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;
		int menuItemId;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				PlayOrder shuffleMode;

				shuffleMode = getShuffleMode();
				
				if (shuffleMode == PlayOrder.SEQUENTIAL)
					menuItemId = R.id.shuffle_mode_off;
				else
					menuItemId = R.id.shuffle_mode_on;
				
				menuItem = subMenu.findItem(menuItemId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				
					// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				
				menuItem = subMenu.findItem(menuItemId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For an expandable playlist, acts on the manager's stored status: EXPANDED re-expands, and
	 * SAVED reloads a copy up to a day old. Any other status leaves the list as it is.
	 */
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			LifecycleHelper.onRestart();
			
			PlaylistStatus playlistStatus = Audio68011_PlaylistManager.getStoredStatus(this);
				
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// The saved list state is applied once and then dropped, so a later resume keeps the
		// current scroll.
		if (savedListState != null)
		{
			ListView listView = getListView();
			
			listView.onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list scroll, the info dialog state and texts, the spinner flags and the title
	 * under the keys that onCreate and onRestoreInstanceState read.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		ListView listView = getListView();
		
		savedListState = listView.onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		// Only a fetch in progress is parcelled; onCreate treats its presence as pending info.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		View scrollView;
		
		// The scroll offset is written only while the dialog shows. Otherwise no offset is saved,
		// and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);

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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	} 

	/**
	 * Binds the two services and registers the four receivers, each guarded so that a second
	 * onStart without an onStop does not double them. It then refreshes the seek bar from whatever
	 * is bound.
	 */
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		
   		ActionBar actionBar = getSupportActionBar();
   		ActivityHelper.applyActionBarTheme(actionBar, themeId);
		
		streamMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
		{
			// bindRequested stays set until onStop, so a pending connection is not requested
			// again.
			bindRequested = true;
			Intent intent;
			
			intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound)
		{
			// The pending flag is set before binding, so onStop unbinds even before the connection
			// arrives.
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
    		IntentFilter audioIntentFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");

    		audioIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		audioIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
    		audioIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
    		audioIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
    		audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio68011$AudioServiceReceiver(this);
    		
    		if (audioServiceReceiver != null)
    			registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
    		IntentFilter setRingtoneIntentFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");

    		setRingtoneIntentFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
    		setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new Audio68011$SetRingtoneReceiver(this);
    		
    		if (setRingtoneReceiver != null)
    			registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}
		
		if (playlistReceiver == null)
		{
    		IntentFilter playlistIntentFilter = new IntentFilter("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_LOADED");

    		playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.ERROR");
    		playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new Audio68011$PlaylistManagerReceiver(this);
    		
    		if (playlistReceiver != null)
    			registerReceiver(playlistReceiver, playlistIntentFilter);
		}
		
		if (cacheReceiver == null)
		{
    		IntentFilter cacheIntentFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");

    		cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
    		cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
    		cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
    		cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		// The cache receiver gets its activity through the field instead of through a
    		// constructor.
    		cacheReceiver = new Audio68011$AudioCacheServiceReceiver();
    		cacheReceiver.activity = this;
    		registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		refreshSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters every receiver and
	 * drops the cached views.
	 */
	protected void onStop()
	{
		super.onStop();
		
		if (playlistIsExpandable && !Audio68011_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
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

   		// Clearing these makes setTrackTitle, refreshSeekBar and the receiver look the views up
   		// again.
   		trackTitleView = null;
   		seekBar = null;
   		hideProgress();
   		
		LifecycleHelper.onStop(this);
	}
	
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist with maxAge as its age limit in
	 * milliseconds. The playlist receiver handles the replies.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.BelvaRix.Aghani.Audio68011.PlaylistManager.action.LOAD", null, this, Audio68011_PlaylistManager.class);
		loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68011_playlist.json");
		loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Counts the device as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE;
	 * with no TelephonyManager, it assumes there is one.
	 */
	private boolean hasCellularRadio()
	{
		boolean hasRadio = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasRadio = false;
		}
		
		return hasRadio;
	}
	
	/**
	 * Creates the adapter on the first call, and after that swaps the playlist into the existing
	 * adapter, which must be a PlaylistAdapter. It then restores the saved scroll, redraws the
	 * cache states and, if asked, starts the first track.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			ListAdapter adapter = getListAdapter();
			
			if (adapter == null)
			{
				adapter = new PlaylistAdapter(
					this,
					playlist,
					R.layout.audio_list_row_audio68011);
				
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if(prefs!=null)
			{
				// The index and top are the values savePlaybackState wrote; defaults of 0 scroll
				// to the top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			syncCacheStates();
			
			if (needsInitialSeek && playlist != null && audioService != null)
			{
				boolean trackActive = playlist.matches(audioService.getPlaylist());
				
				// Track 0 starts when the service is stopped, or when it is paused on another
				// playlist. A service paused on this playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !trackActive))
					playTrack(0);
				
				needsInitialSeek = false;
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a radio for the ringtone type. The first failed check gets a toast; otherwise the item, its
	 * audio folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int type)
	{
		boolean available;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				
				if (audioItem != null)
				{
					if (audioItem.getStreamDescriptor().isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						// A ringtone can't be set on a device without a cellular radio.
						if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
							available = false;
						else
							available = true;
						
						if (available)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Clearing the task and the pending item first keeps onSaveInstanceState from parcelling a
	 * finished fetch. The result is posted to the main thread, so callers off that thread can use
	 * this method.
	 */
	void showTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
	{
		infoAsyncTask = null;
		pendingTrackInfoItem = null;
		
		if (mainHandler != null)
			mainHandler.post(new PlayTrackTask2(this, audioItem, streamMetadata));
	}
	
	/**
	 * Prefers the service's now-playing text while the service has a prepared track: it is wrapped
	 * in listening_to, and the URI is appended for a remote item. Otherwise it uses the playlist's
	 * current item through getNowPlayingText, and with neither, listening_to with the app title.
	 */
	private Intent buildShareIntent()
	{
		String title = null;
		
		if (audioService != null && audioService.isPrepared() == true)
		{
			String trackTitle = audioService.getNowPlayingText();
			
			// The no_track placeholder counts as empty, so it is never shared.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				trackTitle = getString(R.string.listening_to, trackTitle);
			else
				trackTitle = "";
			
			AudioItem audioItem = audioService.getCurrentItem();
			
			if (audioItem != null && audioItem.isRemote())
			{
				if (trackTitle.length() > 0)
					trackTitle = trackTitle + " ";
				
				trackTitle = trackTitle + audioItem.getUri();
			}
			
			title = trackTitle;
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			title = getNowPlayingText(playlist.getCurrentItem());

		String text;

		if (title == null || title.length() == 0)
			text = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		else
			text = title;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		return intent;
	}
	
	/**
	 * Makes position current, hands this playlist to the service and starts playback at that
	 * index. When not yet bound, the same intent is also used to bind. Nothing plays while the
	 * service field is null, and the adapter item only confirms that the row exists.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.onPlaylistChanged();
				audioService.setRestoringState(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
				
				startService(intent);
				// Dropping the cached title view makes refreshSeekBar set the title from the
				// service.
				trackTitleView = null;
				
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshSeekBar();
			}
		}
	}
	
	/**
	 * Reuses one Toast, so quick mode changes replace the message instead of queuing several. A
	 * null or empty message is skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio68011.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updateShuffleIndicator(PlayOrder shuffleMode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}
	
	/**
	 * Applies the order to the local playlist and to the service's copy, and reshuffles when
	 * turning shuffle on. It updates the icon and stores the name under PLAYLIST_MODE, which
	 * getShuffleMode reads back.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(shuffleMode);
			
			if (shuffleMode == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = null;
		
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setPlayOrder(shuffleMode);
			
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				// Shuffle the service's playlist unless it holds the same items as this one.
				if (playlist == null || audioServicePlaylist.hasSameItems(playlist) == false)
					audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs!=null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before this method
				// returns.
				edit.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Sets repeat on the service and the local playlist, updates the icon and stores REPEAT_MODE
	 * for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs!=null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service is on this playlist; in every
		// other case play shows. The two visibilities are always opposite.
		boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to labels; any other type throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * Used before fetching live-stream metadata. False means the URI equals lastBadHtml, so the
	 * fetch is skipped.
	 */
	boolean hasNewBadHtml(String audioUrl)
	{
		boolean different = false;
		
		if (audioUrl != null)
		{
			// True for any non-null URL that differs from lastBadHtml. A null URL gives false.
			if (!audioUrl.equals(lastBadHtml))
			different = true;
		}
		
		return different;
	}
	
	final void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it is still saved and restored.
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	final void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	final void setCurrentTimeText(String text)
	{
		// The receiver reads the cached currentTimeView when it stops the ticker.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * The ticker starts on Paused and stops on the other states. The runnable is posted one second
	 * ahead by refreshSeekBar while the service plays.
	 */
	LoadingIndicator    progressTicker = new LoadingIndicator(new BlinkIndicatorTask(this));
	Runnable            progressRunnable = new ProgressUpdateTask2(this);
	
	/**
	 * Registers a playlist built without tracks with the manager, then asks the manager to fill it
	 * from the resource arrays and save the result to the JSON file. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	final void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.BelvaRix.Aghani.Audio68011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68011_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setName("Audio68011/playlist_487197_499528_68011").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
		
		if (newPlaylist != null)
		{
			Audio68011_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68011_track_files);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68011_track_titles);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68011_track_descriptions);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68011_track_types);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68011_playlist.json");
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showProgress();
		}
		else
		{
			// If the builder returns null, the current list is just redrawn.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	final void savePlaylist()
	{
		Intent saveIntent = new Intent("com.BelvaRix.Aghani.Audio68011.PlaylistManager.action.SAVE", null, this, Audio68011_PlaylistManager.class);
		saveIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68011_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is set before
		// the save intent starts.
		Audio68011_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * True when a bound service's playlist matches this one. The controls, the receivers and the
	 * seek bar all use it to decide whether they act on the service.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean playingPlaylist;
		
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			playingPlaylist = playlist.matches(audioServicePlaylist);
		}
		else
			playingPlaylist = false;
		
		return playingPlaylist;
	}
	
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	final PlayOrder getShuffleMode()
	{
		PlayOrder currentShuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// A stored name that is not a PlayOrder constant makes valueOf throw.
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name() /* default value */);
			currentShuffleMode = PlayOrder.valueOf(shuffleModeString);
		}
		
		if (currentShuffleMode == null)
		{
			if (playlist != null)
				currentShuffleMode = playlist.getPlayOrder();
			else if (audioService != null)
				currentShuffleMode = audioService.getPlayOrder();
			else
				currentShuffleMode = PlayOrder.SEQUENTIAL;
		}
		
		return currentShuffleMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset so that refreshList can scroll back; a row
	 * 5 scrolled 20 px up stores 5 and -20. It also stores the playlist's player state name and
	 * current index.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View firstVisibleItem = getListView().getChildAt(0);
		int listTop = (firstVisibleItem == null) ? 0 : firstVisibleItem.getTop();
		
		// save index and top position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if(prefs!=null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if(edit!=null)
			{
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);
				
				if (playlist != null)
				{
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				edit.commit();
			}
		}
	}

	/**
	 * Looks up the seek bar each time and enables it only while the service plays this playlist.
	 * It copies duration and position from a prepared service, showing 0:00 when either is -1.
	 * While the service plays, it posts progressRunnable one second ahead, and each call installs
	 * a new seek listener.
	 */
	final void refreshSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener(Audio68011.this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	final void showProgress()
	{
		// Before the menu item exists, the request is kept in refreshPending, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}
	
	final void hideProgress()
	{
   		if (refreshMenuItem != null)
   			refreshMenuItem.setActionView(null);
   		
   		// Clearing the flag as well keeps an earlier request from showing the spinner later.
   		refreshPending = false;
	}
	
	/**
	 * Log switches that the service connections and the progress updater read; both are off.
	 */
	static boolean isCacheLoggingEnabled()
	{
		return false;
	}
	
	static boolean isPositionLoggingEnabled()
	{
		return false;
	}
}
