/*
 * A list screen that shows one fixed playlist and drives a bound AudioService to play it. The list
 * is built directly from string-array resources, or loaded and expanded through
 * Audio119302_PlaylistManager. onStart binds the player and cache services and registers four
 * receivers; onStop saves an expandable list, unbinds and unregisters. The receivers push service
 * state back through package-private fields and methods such as playlist, seekBar, setTrackTitle
 * and updateSeekBar. Shuffle and repeat modes live in a shared preferences file and are copied
 * onto both this screen's list and the service's. The track info dialogs (ids 2 and 3) run
 * background metadata tasks.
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
import android.content.res.Resources;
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

public class Audio119302 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet looked up; onCreate fills it from ActivityHelper.getThemeId, where 0 means
	 * no title resource and the app label is used.
	 */
	int themeId = -1;
	private static HomeUpHelper themeProvider = new HomeUpHelper();
	private static boolean loggingEnabled = true;
	/**
	 * The list scroll state from onRestoreInstanceState (or onSaveInstanceState), applied once in
	 * the next onResume and then dropped.
	 */
	private Parcelable listState;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;

	/**
	 * True from a bindService call until onStop, so onStart does not bind again before the
	 * connection callback marks serviceConnected.
	 */
	private boolean bindPending = false;
	
	/**
	 * The context menu switches. All start true and none is changed in this class, so every entry
	 * is offered, with the ringtone entry shown only when hasTelephony is true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the options menu keeps the share item and feeds its provider createShareIntent;
	 * otherwise the item is removed.
	 */
	private boolean showShareAction = true;

	boolean blinkVisible = false;

	private Audio119302$PlaylistManagerReceiver playlistManagerReceiver;
	
	private Audio119302$AudioServiceReceiver audioServiceReceiver;
	private Audio119302$SetRingtoneReceiver setRingtoneReceiver;
	private Audio119302$AudioCacheServiceReceiver cacheServiceReceiver;

	boolean serviceConnected = false;
	boolean cacheBound = false;
	boolean cacheBindPending;

	/**
	 * Whether the track arrays need expansion through the playlist manager. Set in onCreate or
	 * restored from saved state, it decides whether onStop saves the list and onRestart reloads
	 * it.
	 */
	private boolean playlistIsExpandable;
	
	private boolean configChanging;
	AudioService audioService;

	/**
	 * When true, restoreList starts track 0 on the service once both the list and the service
	 * exist, then clears the flag; onCreate resets it to false.
	 */
	boolean needsPlaylistSync;
	/**
	 * Holds the last stream address whose metadata fetch failed, compared by isDifferentHtml; it
	 * survives recreation through the saved instance state. It is volatile, so a write from
	 * another thread is seen by the UI thread.
	 */
	volatile String lastErrorSource;
	
	AudioCacheService audioCacheService;
	/**
	 * This screen's list. Receivers replace it after a load or expansion, and it can be a
	 * different object from the service's list, so the two are compared with isSameList rather
	 * than identity.
	 */
	Playlist playlist;
	/**
	 * The last text given to setTrackTitle, kept across recreation. The Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handling compare it with no_track.
	 */
	String statusText;

	CacheStore cacheStore;
	
	/**
	 * The refresh item whose action view becomes a spinner during expansion. It is null until the
	 * options menu is built, and stays null when the list is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu honours
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Added to a list position to get a playlist index. Nothing here assigns it, so it stays 0 and
	 * positions equal indices.
	 */
	private int listOffset;
	
	boolean showingTrackInfo;
	
	private View trackInfoView;
	/**
	 * The scroll offset of the track info dialog, saved in onSaveInstanceState so a recreated
	 * dialog can scroll back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoPath;
	
	/**
	 * The track whose info is being fetched. If it is non-null in the saved state, onCreate treats
	 * dialog 3 as in progress and passes a max age of 0 to the LOAD.
	 */
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Blinks the current time while playback is paused; the service receiver starts and stops it.
	 */
	LoadingIndicator progressTicker = new LoadingIndicator(new Audio119302CursorBlinkTask(this));
	
	/**
	 * Posted on the seek bar with a 1000 ms delay by updateSeekBar whenever the service is
	 * playing.
	 */
	Runnable progressUpdater = new Audio119302ProgressUpdateTask(this);

	private ServiceConnection audioConnection = new Audio119302ServiceConnection(this);
	
	private ServiceConnection cacheConnection = new Audio119302CacheConnection(this);

	/**
	 * getRepeatMode
	 * returns current repeat mode from preferences
	 * @return repeat mode
	 */
	final RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE from the shared AudioActivity preferences, OFF when absent. The
		// playlist or service value is consulted only while mode is still null.
		RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		
		if(prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * getShuffleMode
	 * returns current shuffle mode from preferences
	 * @return shuffle mode
	 */
	final PlayOrder getShuffleMode() {
		// Reads PLAYLIST_MODE from the same preferences, SEQUENTIAL when absent; as with repeat,
		// the playlist and service are consulted only while order is null.
		PlayOrder order = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		
		if(prefs != null) {
			order = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", 
					PlayOrder.SEQUENTIAL.name()));
		}
		
		if(order == null) {
			if(playlist != null) {
				order = playlist.getPlayOrder();
			}
			else if(audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}

	/**
	 * restoreList
	 * restores the playlist display in the list view
	 * @param listView - list view
	 */
	void restoreList(ListView listView) {
		// Creates the adapter on first use, otherwise hands the existing one the current list. It
		// then scrolls back to the position that saveListPosition stored.
		if(listView != null) {
			ListAdapter adapter = this.getListAdapter();
			if(adapter == null) {
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio119302);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter pa = (PlaylistAdapter)getListAdapter();
				if(pa != null) {
					pa.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// listIndex and listTop come from saveListPosition; both default to 0, the top of
				// the list.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// if playlist has not been loaded before the service connected, fix it now
			if(needsPlaylistSync && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isOurList = playlist.isSameList(servicePlaylist);
				
				// Starts from track 0 when the service is idle, or when it is active on a
				// different list; a service already playing this list is left alone.
				if(audioService.isIdle() || (audioService.isActive() && !isOurList)) {
					playTrack(0);
				}
				
				needsPlaylistSync = false;
			}
		}
	}
	
	/**
	 * setTrackInfo
	 * stores the track information to be shown
	 * @param item - the track 
	 * @param metadata - the stream metadata
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Fills the trackInfo fields that onPrepareDialog shows in dialog 2. Album, artist and
		// year are always emptied here, so those rows are hidden.
		if((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSep = System.getProperty("line.separator");
			
			// Title
			if(metadata.getSongTitle().length() > 0) {
				// Example: the item title "Radio" and the song "Song A" give "Radio", two line
				// separators, then "Song A".
				trackInfoTitle = (item.getTitle() + lineSep + lineSep + metadata
						.getSongTitle());
			}
			else {
				trackInfoTitle = (item.getTitle());
			}

			// Album
			trackInfoAlbum = "";

			// Artist
			trackInfoArtist = "";

			// Year
			trackInfoYear = ("");

			// Status, listeners, bitrate (Shoutcast)
			StringBuilder shoutcastSb = new StringBuilder();
			// Five lines: online when status is non-zero and offline otherwise, then current and
			// unique listeners, peak listeners, max listeners and bitrate, each through a
			// formatted string resource.
			shoutcastSb.append((metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep).
			append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSep).
			append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSep).
			append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSep).
			append(getString(R.string.metadata_bitrate, metadata.getBitrate()));
			
			trackInfoShoutcast = (shoutcastSb.toString());

			// Path
			trackInfoPath = (item.getPath());
		}
		else {
			// Title
			trackInfoTitle = (item.getTitle());

			// Album
			trackInfoAlbum = "";

			// Artist
			trackInfoArtist = "";

			// Year
			trackInfoYear = "";

			// Shoutcast
			trackInfoShoutcast = "";
			
			// Path
			trackInfoPath = (item.getPath());
		}
	}

	
	/**
	 * showStreamInfo
	 * clears the pending track info request and posts the result to the UI thread
	 * @param item - track
	 * @param metadata - the stream metadata
	 */
	void showStreamInfo(AudioItem item, StreamMetadata metadata) {
		// Clearing the task and item first means onSaveInstanceState no longer saves a pending
		// fetch. The display step is posted to uiHandler as a PlayTrackTask and runs on the main
		// thread.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if(uiHandler != null) {
			uiHandler.post(new PlayTrackTask(this, item, metadata));
		}
	}

	/**
	 * isCached
	 * whether the cache service holds a downloaded file for the given uri
	 */
	boolean isCached(String uri) {
		// A track counts as cached only when the cache service is bound, the uri is non-empty, and
		// a file exists at the service's path for it.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * syncServicePlaylist
	 * hands the given playlist to the player service, keeping the service's current track
	 */
	void syncServicePlaylist(Playlist listToPlay) {
		// Does nothing without a bound service or a list to hand over.
		if((audioService != null) && (listToPlay != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list is identical to this screen's, only the player state is
				// copied over. A list that is not the same list leaves the service untouched. The
				// same list with differences gets its current index moved to the track the service
				// is playing.
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.isSameList(listToPlay)) {
						return;
					}
					
					// Reset the currently playing item to the item in the new list
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by uri; an index that isValidIndex rejects leaves the current index
					// unchanged.
					if((trackIndex == -1) || 
							!AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							trackIndex = listToPlay.indexOfItem(item);
							if(trackIndex == -1) {
								trackIndex = listToPlay.indexOfUri(item.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					if(listToPlay.isValidIndex(trackIndex)) {
						listToPlay.setCurrentIndex(trackIndex);
					}
				}
				
				listToPlay.setPlayerState(audioService.getState());
			}

			// Also reached when the service has no list yet; the service then simply receives this
			// one.
			audioService.setPlaylist(listToPlay);
			audioService.refresh();
		}
	}

	private void updateShuffleIndicator(PlayOrder order) {
		ImageView iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(iv != null) {
			switch(order) {
			case SEQUENTIAL:
				// Set the icon for no shuffle here
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				// Set the icon for shuffle here
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to this screen's list and to the service's list, then updates the icon,
	 * stores PLAYLIST_MODE and shows the toast if one is given.
	 */
	private void setShuffleMode(PlayOrder order, String toastMessage) {
		// Update the requested mode value in the Playlist
		if(playlist != null) {
			playlist.setPlayOrder(order);
			if(order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the requested mode value in the Playlist being played
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			if(order == PlayOrder.SHUFFLE) {
				if(playlist != null) {
					// A service list holding the same tracks as this screen's list is not shuffled
					// here. A list with different tracks, or any service list when this screen has
					// none, is shuffled.
					boolean isOurList = servicePlaylist.hasSameTracks(playlist);
					if(!isOurList) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update displayed shuffle mode indicator icon
		updateShuffleIndicator(order);
		
		// Replace the shuffle mode value in the preferences with the new one
		SharedPreferences prefs = this.getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}

		// Display a toast to indicate the new shuffle mode (if provided)
		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(iv != null) {
			switch(mode) {
			case OFF:
				// Set the icon for repeat off here
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				// Set the icon for repeat one track here
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				// Set the icon for repeat all here
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Repeat is set on the service itself rather than on its playlist, and on this screen's list,
	 * then the icon is updated and REPEAT_MODE stored.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// Update the requested mode value in the player service (if bound)
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Update the requested mode value in the Playlist (if present)
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Update displayed repeat mode indicator icon
		updateRepeatIndicator(mode);
		
		// Replace the repeat mode value in the preferences with the new one
		SharedPreferences prefs = this.getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		// Display a toast to indicate the new repeat mode (if provided)
		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * updateModeIndicators
	 * shows the shuffle and repeat indicator icons for the current modes
	 */
	void updateModeIndicators() {
		// Both icons follow the stored preferences, not the playlist's own fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * updatePlayPauseButtons
	 * show/hide the appropriate button
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this screen's list; every
		// other case shows play.
		boolean showPause = playing ? isPlayingPlaylist() : false;
		
		if(playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	boolean isDifferentHtml(String html) {
		// A null value never counts as different. Any other value differs unless it equals
		// lastErrorSource.
		return((html != null) && !html.equals(lastErrorSource));
	}

	/**
	 * isDifferentHtmlFor
	 * asks isDifferentHtml about the address of a track whose stream info has just been shown
	 */
	boolean isDifferentHtmlFor(String html) {
		return isDifferentHtml(html);
	}

	/**
	 * playFirstTrack
	 * starts the first track of a list that was waiting for the service (needsPlaylistSync)
	 */
	void playFirstTrack() {
		playTrack(0);
	}

	/**
	 * clearNeedsPlaylistSync
	 * clears needsPlaylistSync once playFirstTrack has run
	 */
	void clearNeedsPlaylistSync() {
		needsPlaylistSync = false;
	}

	/**
	 * clearTrackInfoTask
	 * drops the track info task once it has answered
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * clearTrackInfoItem
	 * drops the item whose track info was pending, so that it is not saved and fetched again
	 */
	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	/**
	 * clearTrackInfoScrollY
	 * lets the track info dialog open at its top
	 */
	void clearTrackInfoScrollY() {
		trackInfoScrollY = 0;
	}

	/**
	 * onCacheServiceDisconnected
	 * drops the cache service once its connection is lost
	 */
	void onCacheServiceDisconnected() {
		audioCacheService = null;
	}

	/**
	 * isLoggingEnabled
	 * the gapless setting handed to the player service with this screen's list
	 */
	static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * getClassName
	 * this screen's class name
	 */
	static String getClassName() {
		return Audio119302.class.getName();
	}

	/**
	 * formatTime
	 * formats a playing time in milliseconds for the time views
	 */
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Sets the list's current index, hands the list to the service, and starts the track by index.
	 * The item comes from the adapter, so restoreList must already have set one.
	 */
	void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				
				audioService.setAutoPlay(false);

				// Start playing the selected track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
				this.startService(intent);
				
				// Clearing trackTitleView makes the next setTrackTitle look the view up again.
				trackTitleView = null;

				// Bind the service (so we can operate on it)
				if(!serviceConnected) {
					// bind the service
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * setTotalTime
	 * Set the textview that shows the total track playing time information
	 * @param timeString - the total time formatted string
	 */
	private void setTotalTime(String timeString) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	/**
	 * setCurrentTime
	 * Set the textview that shows the current playing position information
	 * @param timeString - the current time formatted string
	 */
	final void setCurrentTime(String timeString) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Builds a playlist with this screen's id, modes and owner but no track resources, and makes
	 * it the manager's current playlist. The manager is then asked to fill it from the four track
	 * arrays and save it to Audio119302_playlist.json. The spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119302.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio119302_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist playlist = builder.setId("Audio119302/playlist_487197_499528_119302")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(this.getShuffleMode())
			.setRepeatMode(this.getRepeatMode())
			.setOwnerClassName(this.getClass().getName())
			.build();
			
		if(playlist != null) {
			Audio119302_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119302_track_files);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119302_track_titles);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119302_track_descriptions);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119302_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119302_playlist.json");
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
			startService(intent);
			showProgressIndicator();
		}
		else {
			// If the builder returns null, a toast is shown and the existing list is redisplayed.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreList(this.getListView());
		}
	}

	/**
	 * setTrackTitle
	 * Set the textview that shows the title of the currently playing audio track information
	 * @param title - the track title
	 */
	final void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it can be saved and compared later.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Stores the first visible row and its pixel offset in this activity's own preferences, with
	 * the player state and current track. Example: a first row scrolled 30 px above the top gives
	 * listTop -30; with no rows laid out, it is 0.
	 */
	private void saveListPosition() {
		int listIndex = this.getListView().getFirstVisiblePosition();
		int listTop = 0;
	    View v = this.getListView().getChildAt(0);
	    
	    listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if(playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * True only when a service is bound, this screen has a list, and the service's list is the
	 * same list by isSameList.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		
		if((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSameList(servicePlaylist);
		}
		
		return result;
	}

	/**
	 * stopTimeBlink
	 * stops the blinking and shows the current playing position
	 */
	void stopTimeBlink() {
		if((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Decides whether the ringtone menu entry is offered and ringtones may be set; a phone type of
	 * NONE means no.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			int type = tm.getPhoneType();
			if(type != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
		}
		else {
			// Assume we have telephony services if we can't determine
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The share text comes from the first source that yields one. First the service's now-playing
	 * text, plus the link when shareable, while the service is prepared. Then this list's current
	 * item. Otherwise "listening to" the app title.
	 */
	private Intent createShareIntent() {
		String message = "";
		Intent shareIntent = null;
		
		if((audioService != null) && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(item.isLinkShareable()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			}
		}
		else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			message = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if(message.length() == 0) {
			message = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		}
		
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		
		return shareIntent;
	}
	
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
	
		if(item != null) {
			message = item.getTitle();
			if((message != null) && (message.length() > 0)) {
				// Add the extra details of the track (if available)
				String lang = item.getLanguage();
				String pg = item.getParentalGuidance();
				String cs = item.getCopyrightStatus();
					
				boolean langOk = (lang != null) && (lang.length() > 0);
				boolean pgOk = (pg != null) && (pg.length() > 0);
				boolean csOk = (cs != null) && (cs.length() > 0);
				
				if(langOk || pgOk || csOk) {
					message += " (";
					
					if(langOk) {
						message += lang;
						
						if(pgOk) {
							message += ", " + pg;
						}
						
						if(csOk) {
							message += ", " + cs;
						}
					}
					else if(pgOk) {
						message += pg;
						
						if(csOk) {
							message += ", " + cs;
						}
					}
					else if(csOk) {
						message += cs;
					}
					
					message += ")";
				}
				
				// Append the track link if it may be shared
				if(item.isLinkShareable()) {
					if(message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if((uri != null) && (uri.length() > 0)) {
					message = item.getUri();
				}
				else {
					message = "";
				}
			}
		}
		
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Checks in order: external storage is mounted, a list exists, the index gives an item, the
	 * item is not a live stream, and for ringtones the device is a phone. Only then is
	 * SetRingtoneService started with the item, folder and type; each failed check shows its own
	 * toast.
	 */
	private void setAsSound(int index, int ringtoneType) {
		boolean hasExtStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if(hasExtStorage) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(selectedItem != null) {
					if(!selectedItem.getType().isLiveStream()) {
						if(hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Audio119302.this, SetRingtoneService.class);
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before the menu exists, the request is only recorded; onCreateOptionsMenu calls back here
	 * once refreshMenuItem is set.
	 */
	private void showProgressIndicator() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * resetSeekBar
	 * moves the seek bar and the current time back to the start
	 */
	void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	final void hideProgressIndicator() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}
	
	/**
	 * The bar is always looked up again, since onStop clears seekBar.
	 */
	final void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
		
			// Enable or disable the seek bar depending on the player state
			if((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				// Set the maximum value of the seekbar
				if(audioService.isPrepared()) {
					// The max is the service's duration, the same scale as getCurrentPosition and
					// the POSITION_CHANGED extra.
					seekBar.setMax(audioService.getDuration());
					
					// Set the status text
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Set the current value of the seekbar
					int pos = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and the views then show
					// 0:00; the duration is handled the same way below.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Show the total song length
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					// If the music is playing, set the seekbar to update
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Add the onseekbarchangelistener
				seekBar.setOnSeekBarChangeListener(new Audio119302SeekListener(this));

				// Decide to show play or pause button
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// The bar is disabled whenever no service is bound or the service plays another
				// list.
				seekBar.setEnabled(false);
			}

		} // End seekbar is != null
	} // End updateSeekBar

	/**
	 * startTimeBlink
	 * starts blinking the current playing position, for a track that is paused
	 */
	void startTimeBlink() {
		if(progressTicker != null) {
			progressTicker.start();
		}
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
	 * The list is handed over through the manager's static current playlist, set before
	 * startService so that the SAVE finds it.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119302.PlaylistManager.action.SAVE", null, this, Audio119302_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119302_playlist.json");
		Audio119302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			switch(v.getId()) {
			// Hands the list to the service again and plays its current index (0 when there is no
			// list); a playing track restarts.
			case R.id.play:
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					// Start playing (or restarts the track if already playing)
					Intent pausePlay = new Intent(audioService.getPlayAction(), null, Audio119302.this, audioService.getClass());
					pausePlay.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					pausePlay.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(pausePlay);
				}
				break;

			case R.id.pause:
				if(audioService != null) {
					Intent pausePlay = new Intent(audioService.getPauseAction(), null, Audio119302.this, audioService.getClass());
					startService(pausePlay);
				}
				break;
				
			case R.id.stop:
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Audio119302.this, audioService.getClass());
					startService(stop);
				}
				break;
				
			case R.id.prev:
				// When the service plays this list, prev and next go to the service. Otherwise
				// only this list's index moves and the rows are redrawn, with no playback.
				if(isPlayingPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, Audio119302.this, audioService.getClass());
					startService(prev);
				}
				else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.next:
				if(isPlayingPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, Audio119302.this, audioService.getClass());
					startService(next);
				}
				else if(playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle_box:
				// The shuffle box toggles between the two orders. The repeat box cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				if(getShuffleMode() == PlayOrder.SEQUENTIAL) {
					this.setShuffleMode(PlayOrder.SHUFFLE, 
						this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(PlayOrder.SEQUENTIAL, 
						this.getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat_box:
				switch(getRepeatMode()) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, 
						this.getString(R.string.repeating_current_song));
					break;
	
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, 
						this.getString(R.string.repeating_all_songs));
					break;
	
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, 
						this.getString(R.string.repeat_is_off));
					break;
				}
				break;
				
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		
		if(id != -1) {
			// The item id is the list position that onCreateContextMenu used, and the group id
			// chooses the action.
			final int index = listOffset + id;
	
			switch (item.getGroupId()) {
			case 1: // ringtone
				if(ringtoneMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
	
			case 2: // notification
				if(notificationMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
				
			case 3: // alarm
				if(alarmMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
				
			case 4: // share
				if(shareMenuEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						
						if(item1 != null) {
							String message = buildNowPlayingText(item1);
							if(message.length() == 0) {
								message = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
							}
							
							// build the share intent
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;

			case 6: // track info
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					
					if(item1 != null) {
						item1.getType().isLiveStream();
						
						trackInfoItem = item1;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for trackInfoItem.
						showDialog(3); // Getting Track Info
					}
				}
				handled = true;
				break;
				
			case 11: // cache and start playing now
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null) {
						if(item1.isCacheable() && !item1.getType().isLiveStream()) {
							if(audioCacheService != null) {
								// With the cache service bound, download is called directly.
								// Otherwise a DOWNLOAD intent starts the service with AUTOPLAY
								// true, and the cache receiver plays the track once DOWNLOADED or
								// ALREADY_IN_CACHE arrives.
								audioCacheService.download(item1.getUri(), false, true);
							}
							else {
								Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item1.getUri());
								intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
				
			case 12: // cache, do not start playing
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null) {
						if(item1.isCacheable() && !item1.getType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(item1.getUri(), false, false);
							}
							else {
								Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item1.getUri());
								intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
				
			case 13: // cancel caching
				// Cancelling needs the bound cache service; without it, nothing happens.
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null) {
						audioCacheService.cancelDownload(item1.getUri());
					}
				}
				handled = true;
				break;
				
			case 14: // play
				playTrack(index);
				handled = true;
				break;
				
			case 15: // start playing now
				playTrack(index);
				handled = true;
				break;
				
			case 16: // pause (if current index)
				if((audioService != null) && (playlist != null)) {
					boolean isCurrent = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if(playlist.isSameList(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(index);
					}
					
					if(isCurrent) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						Intent pausePlay = new Intent(audioService.getPauseAction(), null, Audio119302.this, audioService.getClass());
						startService(pausePlay);
					}
				}
				handled = true;
				break;
				
			case 17: // stop (if current index)
				if((audioService != null) && (playlist != null)) {
					boolean isCurrent = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if(playlist.isSameList(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(index);
					}
					
					if(isCurrent) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						Intent stop = new Intent(audioService.getStopAction(), null, Audio119302.this, audioService.getClass());
						startService(stop);
					}
				}
				handled = true;
				break;
				
			case 18: // remove from cache (if current index: stop then remove)
				// Needs the player service bound. The cache progress reset also needs the cache
				// service, and rows redraw only when one of the two steps ran.
				if(audioService != null) {
					if(playlist != null) {
						boolean handledHere = false;
						boolean isCurrent = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if(playlist.isSameList(servicePlaylist)) {
							isCurrent = playlist.isCurrentIndex(index);
						}
						
						// The current track is rewound to 0 with autoplay off before the position
						// kept in its cache entry is reset.

						if(isCurrent) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							handledHere = true;
						}
						
						if(audioCacheService != null) {
							String uri = playlist.getUriAt(index);
							audioCacheService.setProgress(uri, 0);
							handledHere = true;
						}
						
						if(handledHere) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				handled = true;
				break;
				
			case 19: // delete the cached file
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if(item1 != null) {
						if(audioCacheService != null) {
							// Deletion calls the bound cache service directly, or starts it with a
							// DELETE intent for the uri.
							audioCacheService.deleteCache(item1.getUri());
						}
						else {
							Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item1.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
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
		// Inflates the control stub and wires the buttons, then sets the action bar title and the
		// background and restores saved state. An expandable list is then requested with a LOAD;
		// any other list is built straight from the track arrays.
		boolean showTrackInfo = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if(stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    // NO_ID keeps the inflated layout's own id instead of replacing it.
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    
		    if(inflated == null) {
		    	stub.setVisibility(View.GONE);
		    }
		    else {
		    	TextView tt = (TextView) inflated.findViewById(R.id.track_title);
		    	if(tt != null) {
		    		try {
		    			// If parsing fails, the title keeps its default colour.
		    			int color = ColorParser.parse("#bebebe");
		    			tt.setTextColor(color);
		    		}
		    		catch(IllegalArgumentException e) {
		    			// no op
		    		}
		    	}
		    }
		}
		
		if(playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
		if(shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = this.findViewById(R.id.indicator_repeat_box);
		if(repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		if(themeId == -1) {
			this.themeId = ActivityHelper.getThemeId(this);
		}
		ActionBar aBar = this.getSupportActionBar();
		if(aBar != null) {
			// The logo is turned off, and home-as-up is shown when themeProvider says so for this
			// screen.
			ActivityHelper.setupActionBar(aBar, false, themeProvider.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, aBar, this.themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);
		
		this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if(backgroundImage != null) {
			Resources r = this.getResources();
			ImageLoader.loadImage(backgroundImage, r, R.drawable.audio119302_background_image);
		}
		
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = this.showingTrackInfo;
			this.lastErrorSource = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				showTrackInfo = true;
			}
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoPath = savedInstanceState.getString("TrackInfoPath");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved status line is put back at once, before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			
			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
			
		needsPlaylistSync = false;
		// While the manager is already loading or expanding, no new request is made. The list
		// arrives through the playlist receiver, and the spinner is shown again if expanding.
		boolean isLoadingOrExpandingPlaylist = Audio119302_PlaylistManager.isLoadingOrExpanding(this);
		
		if(!isLoadingOrExpandingPlaylist) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119302_track_types, R.array.Audio119302_track_files);
			if(playlistIsExpandable) {
				needRefreshAction = true;
				// A restored track info state passes 0 as the max age; otherwise 86400000 ms, one
				// day.
				loadPlaylist(showTrackInfo ? 0L : 86400000L);
			}
			else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A list that is not expandable is built synchronously with the stored modes and
				// shown at once.
				playlist = builder.setId("Audio119302/playlist_487197_499528_119302")
					.setTrackResources(this, R.array.Audio119302_track_files, R.array.Audio119302_track_titles,
										R.array.Audio119302_track_descriptions, R.array.Audio119302_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(this.getShuffleMode())
					.setRepeatMode(this.getRepeatMode())
					.setOwnerClassName(this.getClass().getName())
					.build();
			
				restoreList(lv);
			}
		}
		else {
			if(savedInstanceState == null) {
				// On a fresh start during a running load, expandability is checked again; on
				// recreation the saved value stands.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119302_track_types, R.array.Audio119302_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if(Audio119302_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, 
			(LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.apply(this);

		WindowManager wm = (android.view.WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item ids are list positions; onContextItemSelected adds listOffset back to
		// them.
		final int index = listOffset + info.position;
		
		if((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			// The cache entries are offered only for a cacheable track that is not live.
			if((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
				// A cached track offers reset and delete, a downloading one offers cancel, and any
				// other offers the two download entries.
				if(isCached(item.getUri())) {
					menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else if((audioCacheService != null) && (audioCacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING)) {
					menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	
		switch (id) {
		case 0: // About
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2: // Track Info
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its rows and scroll view.
			trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView).setPositiveButton(android.R.string.ok, new Audio119302InfoDialogClickListener(this))
			.setOnCancelListener(new Audio119302InfoDialogCancelListener(this)).create();

			break;

			
		case 3: // Getting Track Info
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new Audio119302InfoTaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				// The provider gets an intent built now, so its text reflects the track at the
				// moment the menu is created.
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed starts here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady) {
				showProgressIndicator();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// A running track info task is cancelled and the background drawables are released, so
		// this screen does not keep them.
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		// Release the track info task
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		this.audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, Audio119302.this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
		// handled stays false for the shuffle items, and for the repeat items without a list, so
		// they fall through to ActivityHelper and super.
		case R.id.shuffle_mode_on:
			this.setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			// Scrolls to the track that the service plays from this playlist; otherwise shows the
			// no_current_track message.
			if(playlist != null) {
				AudioService service = audioService;
				if((service != null) && service.hasCurrentTrack() && isPlayingPlaylist()) {
					// Example: with listOffset 0 and the playing item at index 5 of this list, row
					// 5 is selected.
					getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
					return true;
				}
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			break;
		}
		
		if(!handled) {
			// ActivityHelper handles About (dialog 0) and the up button; it returns false for
			// other ids.
			handled = ActivityHelper.handleOptionsItem(this, item);
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * loadPlaylist
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long expiration) {
		// Asks the manager to load Audio119302_playlist.json if it is no older than expiration;
		// the result comes back through the playlist receiver.
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119302.PlaylistManager.action.LOAD", null, this, Audio119302_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119302_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		// The list position is saved on every pause, so restoreList can scroll back later.
		saveListPosition();
		
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows the trackInfo fields. Each row of heading, line and text is hidden when
		// its value is empty and shown again otherwise, because the same dialog instance is
		// prepared again on every show.
		if (id == 2) {
			if(showingTrackInfo && (trackInfoView != null)) {
				// Title
				TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(trackInfoTextView != null) {
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackInfoTextView.setText(trackInfoTitle);
					}
					else {
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading;
				View line;
				TextView tv;
				
				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					// Set them to visible in case they had previously been hidden
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Hide them.  To re-do the layout.
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
					
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					// Set them to visible in case they had previously been hidden
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Hide them.  To re-do the layout.
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					// Set them to visible in case they had previously been hidden
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Hide them.  To re-do the layout.
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					// Set them to visible in case they had previously been hidden
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Hide them.  To re-do the layout.
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Path (in the description rows)
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoPath != null) && (trackInfoPath.length() > 0)) {
					// Set them to visible in case they had previously been hidden
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoPath);
						tv.setVisibility(View.VISIBLE);
						
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							// The ScrollTask is posted, so it runs after this method returns
							// rather than during it.
							scroll.post(new Audio119302ScrollTask(this, scroll));
						}
					}
				}
				else {
					// Hide them.  To re-do the layout.
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Dialog 3 starts the fetch for the chosen track. A live stream is queried unless its
			// uri equals lastErrorSource; an asset is read from the app's assets; any other track
			// is read by uri.
			AudioItem item = trackInfoItem;
			if(item != null) {
				// live streams have their metadata fetched from the stream server
				boolean liveStream = item.getType().isLiveStream();
				
				if(liveStream) {
					// A uri equal to lastErrorSource is not fetched again; empty metadata is shown at
					// once instead.
					if(isDifferentHtml(item.getUri())) {
						trackInfoItem = item;
						MetadataFetchTask stmFetchTask = 
							new MetadataFetchTask(new Audio119302ErrorListener(
							this, item));
						trackInfoTask = stmFetchTask;
						stmFetchTask.execute(item.getUri());
					}
					else {
						showStreamInfo(item, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					Audio119302InfoListener afdListener = new Audio119302InfoListener(this, item);
					if(item.isAsset()) {
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(afdListener);
						trackInfoTask = metadataLoadTask;
						try {
							String uri = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if(folder != null) {
								if(!folder.equals("")) {
									// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
									// an empty or null folder uses the uri alone.
									uri = folder + "/" + uri;
								}
							}
							metadataLoadTask.execute(getAssets().openFd(uri));
						}
						catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the task and item are cleared and a
							// playback start task for the item is posted instead.
							trackInfoTask = null;
							trackInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new Audio119302PlaybackStartTask(this, item));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(afdListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.getUri());
					}
				}
			}
			else {
				if(uiHandler != null) {
					// With no item to fetch, the error task is posted to the main thread.
					uiHandler.post(new Audio119302TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Set the correct selection of shuffle mode
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if(subMenu != null) {
				PlayOrder order = getShuffleMode();
				// Each time the menu opens, the submenu items matching the stored modes are
				// checked; an unknown repeat mode checks off.
				int id = order == PlayOrder.SEQUENTIAL ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem item = subMenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the correct selection of repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if(subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch(mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
					
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem item = subMenu.findItem(id);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	
		// For expandable lists, the manager's saved status decides. EXPANDED runs the expansion
		// again, SAVED reloads a file up to one day old, and any other status does nothing.
		if(playlistIsExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio119302_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// listState is also kept in the field, so onResume restores it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastErrorSource);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo) {
			if(trackInfoView != null) {
				// save track info scroll position
				View v = trackInfoView.findViewById(R.id.scrollview);
				if(v != null) {
					// The scroll is saved only while the dialog shows and its scroll view exists;
					// otherwise the key is absent and onCreate reads 0.
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoPath", trackInfoPath);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		LifecycleHelper.onStart(this);
		
		ActionBar aBar = this.getSupportActionBar();
		ActivityHelper.applyActionBarTheme(aBar, themeId);
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service so we can operate on it
		if((!serviceConnected) && (!bindPending)) {
			bindPending = true;
			Intent bindIntent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, Audio119302.this, AudioService.class);
			bindIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service, which loads this screen's cache
		if(!cacheBound) {
			// cacheBindPending lets onStop unbind even when the cache connection has not yet
			// reported back.
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, Audio119302.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register a receiver for broadcasts from the player service
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio119302$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
			
		// Register a receiver for broadcasts from the ringtone manager
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio119302$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register a receiver for broadcasts from the playlist manager
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio119302$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Register a receiver for broadcasts from the cache service
		if(cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new Audio119302$AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, filter);
		}

		// Refreshes the seek bar from the service state already known; the bar stays disabled
		// while no service is bound or another list plays.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager reports that it is saving or
		// expanding.
		if(playlistIsExpandable && !Audio119302_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// release the service connection
		if(serviceConnected || bindPending) {
			// Unbinds when bound or a bind is still pending, and resets bindPending along with it.
			unbindService(audioConnection);
			
			serviceConnected = false;
			bindPending = false;
		}
		
		// release the cache service connection
		if(cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		
		// unregister the receiver for broadcasts from the player service
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// unregister the receiver for broadcasts from the ringtone manager
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		// unregister the receiver for broadcasts from the playlist manager
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// unregister the receiver for broadcasts from the cache service
		if(cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Views the receivers use are dropped; updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;
		
		// hideProgressIndicator also clears startProgressWhenActionReady, so no spinner is pending
		// after a restart.
		hideProgressIndicator();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int index = listOffset + position;
		
		// An index below zero is ignored; any other tap plays that track at once.
		if(index >= 0) {
			playTrack(index);
		}
	
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * onUserLeaveHint - called with the user hits Home or starts another
	 * activity
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
