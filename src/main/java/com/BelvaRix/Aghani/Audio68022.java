/*
 * Shows a fixed playlist of audio tracks in a list and mirrors the state of a bound playback
 * service. onStart binds the playback and cache services and registers four broadcast receivers;
 * onStop may save the playlist, then unbinds and unregisters them all. The receivers call back
 * into package-private fields and methods (playlist, seekBar, setTrackTitle, updateSeekBar,
 * playTrack) to update the seek bar, the times, the title and the play/pause buttons. An
 * expandable playlist is loaded or expanded through the playlist manager service, whose broadcasts
 * replace the playlist field; otherwise onCreate builds the playlist directly from resource
 * arrays. Repeat and shuffle modes persist in a named preferences file, while the list scroll
 * position persists in the activity's own preferences.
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

/**
 * Also the click listener for the play, pause, previous and next buttons and the shuffle and
 * repeat boxes wired in onCreate; onClick tells them apart by view id.
 */
public class Audio68022 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; onCreate asks it whether the action bar shows home-as-up.
	 */
	private static HomeUpHelper themeHelper = new HomeUpHelper();
	
	private Audio68022$PlaylistManagerReceiver playlistManagerReceiver;
	private InfoTask metadataTask;
	
	/**
	 * Built at construction with no Looper argument, so it is tied to the thread that created the
	 * activity, and posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until a service connection supplies it and again after onDestroy; callers check it
	 * directly or through isPlayingThisPlaylist, which is false while it is null.
	 */
	AudioService audioService;
	/**
	 * Null until onCreate builds it or a playlist manager broadcast delivers one; each LOADED or
	 * EXPANDED broadcast replaces it entirely.
	 */
	Playlist playlist;
	CacheStore cacheStore;
	
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string, and it travels through the instance state.
	 */
	String statusText;
	private Toast statusToast = null;
	
	/**
	 * Looked up lazily by setCurrentTime; wherever progressTicker is stopped, this view is made
	 * visible again.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Found lazily and set to null in onStop, so after a restart updateSeekBar looks it up again.
	 */
	SeekBar seekBar;
	
	private PlayerType streamType = PlayerType.STREAM;
	AudioCacheService audioCacheService;
	boolean cacheServiceConnected;
	/**
	 * serviceConnected and bindingPending together guard bindService. onStart binds only when
	 * neither is set, playTrack sets bindingPending when it binds, and onStop unbinds if either is
	 * set and clears both.
	 */
	boolean serviceConnected = false;
	private boolean bindingPending = false;
	/**
	 * Plays the same role for the cache service, paired with cacheServiceConnected.
	 */
	private boolean cacheBindingPending = false;
	
	private Audio68022$AudioServiceReceiver audioServiceReceiver;
	private Audio68022$SetRingtoneReceiver setRingtoneReceiver;
	private Audio68022$AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * These switches gate both the context-menu entries and the matching handlers in
	 * onContextItemSelected; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it once, and later calls pass it to
	 * the theme and title helpers.
	 */
	int themeStyle = -1;
	
	// Variables for displaying track information
	private View trackInfoView;
	/**
	 * Text for the track info dialog: setTrackInfo fills it, onPrepareDialog reads it, and it is
	 * carried across recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view; onSaveInstanceState captures it and onCreate
	 * restores it.
	 */
	int trackInfoScrollY;
	
	boolean blinkVisible = false;
	
	/**
	 * isNewHtml compares it with a live stream's uri; volatile makes a write from any thread
	 * visible to the main thread. It is saved under the key LastBad7Html.
	 */
	volatile String lastHtml;
	/**
	 * While true, onPrepareDialog fills the info dialog and onSaveInstanceState records its scroll
	 * position; a restored true makes onCreate load with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose information is being gathered. It is saved as GettingTrackInfo, and finding it in
	 * the restored state counts as a dialog being shown.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;
	
	/**
	 * Decided from the track type and file arrays. When true, the playlist comes from the playlist
	 * manager service, and onStop, onRestart and the refresh action depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList starts track 0 if the service is idle or stopped on a different
	 * playlist, and then clears the flag.
	 */
	boolean pendingTrackStart;
	private boolean retainingConfig;
	/**
	 * Parcel from the list view's own saved state; onResume applies it once and clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists, so that
	 * onCreateOptionsMenu can show it later; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
	 */
	private boolean needRefreshAction;
	
	// The track visible at the top of the list
	private int listOffset;
	
	private int lastRotation = -1;
	
	/**
	 * Both connections receive this activity at construction. onStart and playTrack bind with the
	 * audio one, onStart binds the cache one, and onStop unbinds both.
	 */
	private ServiceConnection audioConnection = new SecondaryPlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new SecondaryCacheServiceConnection(this);
	
	/**
	 * progressTicker is started in the Paused state and stopped otherwise; updateSeekBar posts
	 * progressUpdater on the seek bar while the service plays.
	 */
	LoadingIndicator progressTicker = new LoadingIndicator(new SecondaryBlinkIndicatorRunnable(this));
	Runnable progressUpdater = new SecondaryProgressUpdaterRunnable(this);
	
	/**
	 * Delay in milliseconds (1000, one second) before the progressUpdater that updateSeekBar posts
	 * runs.
	 */
	private final static int PROGRESS_INTERVAL = 1000;
	
	/**
	 * Context-menu group ids. The group selects the action in onContextItemSelected, while each
	 * entry's item id carries the row position, so the values must stay distinct.
	 */
	private final static int CONTEXTMENU_GROUP_RINGTONE      = 1;
	private final static int CONTEXTMENU_GROUP_NOTIFICATION  = 2;
	private final static int CONTEXTMENU_GROUP_ALARM         = 3;
	private final static int CONTEXTMENU_GROUP_SHARE_TRACK   = 4;
	private final static int CONTEXTMENU_GROUP_TRACK_INFO    = 6;
	private final static int CONTEXTMENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
	private final static int CONTEXTMENU_GROUP_DOWNLOAD_ONLY     = 12;
	private final static int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD   = 13;
	private final static int CONTEXTMENU_GROUP_PLAY_EXCLUSIVE    = 14;
	private final static int CONTEXTMENU_GROUP_APPEND_TO_QUEUE   = 15;
	private final static int CONTEXTMENU_GROUP_PAUSE             = 16;
	private final static int CONTEXTMENU_GROUP_STOP              = 17;
	private final static int CONTEXTMENU_GROUP_RESET_POSITION    = 18;
	private final static int CONTEXTMENU_GROUP_DELETE_DOWNLOAD   = 19;
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_ABOUT    = 0;
	private final static int DIALOG_TRACKINFO = 2;
	private final static int DIALOG_GET_TRACKINFO = 3;
	
	/**
	 * History file name given to the share action provider in onCreateOptionsMenu.
	 */
	private final static String SHARE_HISTORY_FILENAME = "share_history.xml";
	
	/**
	 * The playback receiver uses this to turn a seek position into the current time text.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	/**
	 * These static helpers take the activity as a parameter, so the receivers and helper classes
	 * in this package can reach its private members.
	 */
	static void refreshListFor(Audio68022 activity, ListView lv) {
		activity.refreshList(lv);
	}
	
	// Fill in the track information fields from the item and, for a live stream, its metadata
	static void setTrackInfo(Audio68022 activity, AudioItem item, StreamMetadata metadata) {
		// The second test compares references, so only the exact StreamMetadata.empty() object
		// takes the plain path. For example, an item titled Radio with the song title Tune becomes
		// Radio, two line separators, then Tune.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			// One line each for the status (online when getStatus is nonzero), current and unique
			// listeners, peak listeners, maximum listeners and bitrate, joined by the system line
			// separator.
			activity.trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(activity.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
				.append(lineSeparator)
				.append(activity.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
				.append(activity.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
				.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
				.toString();
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; only
		// the description comes from the item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}
	
	static boolean isStateLoggingEnabled() {
		return true;
	}
	
	// True if the given URI has already been downloaded to the cache
	static boolean isCached(Audio68022 activity, String uri) {
		// Returns false without touching the file system when the cache service is unbound or the
		// uri is null or empty; otherwise it checks for a file at the path the cache service gives
		// for that uri.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}
	
	static void showTrackInfoFor(Audio68022 activity, AudioItem item, StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
	// Hand a newly loaded playlist to the service, keeping the current track where possible
	static void updateServicePlaylist(Audio68022 activity, Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. A service with no playlist is
		// handed the new one as it is.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Compares the service's playlist with activity.playlist, which the manager
				// receiver has already set to the new playlist. If they match, no index is copied.
				// If they differ, a different playlist is left alone, while a reload of the same
				// playlist carries over the playing track.
				if (!servicePlaylist.matches((Object) activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the service's current
					// item. Otherwise the current item is looked up in the new playlist by
					// equality, then by uri, giving -1 when it is absent or there is no current
					// item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index out of range is dropped. For example, with the service at index 5
					// and only 3 tracks loaded, the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, whether or not
				// the index was copied.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refreshPlaylist();
		}
	}
	
	static void updatePlayPauseFor(Audio68022 activity, boolean shouldEnablePause) {
		activity.updatePlayPauseButtons(shouldEnablePause);
	}
	
	static boolean isPositionLoggingEnabled() {
		return false;
	}
	
	static boolean isNewHtmlFor(Audio68022 activity, String newHtml) {
		return activity.isNewHtml(newHtml);
	}
	
	static boolean isTextLoggingEnabled() {
		return true;
	}
	
	/**
	 * Each clear helper stores its reset value and returns that same value (0, null or false).
	 */
	static int clearTrackInfoScrollY(Audio68022 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	static boolean isCacheLoggingEnabled() {
		return false;
	}
	
	static AudioItem clearTrackInfoItem(Audio68022 activity) {
		activity.trackInfoItem = null;
		return null;
	}
	
	static InfoTask clearInfoTask(Audio68022 activity) {
		activity.infoTask = null;
		return null;
	}
	
	// Stop the loading indicator and show the current time again
	static void stopTimeBlink(Audio68022 activity) {
		if (activity.progressTicker != null && activity.currentTimeView != null) {
			activity.progressTicker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Reset the seek bar and the current time
	static void resetSeekBar(Audio68022 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}
	
	static void startTimeBlink(Audio68022 activity) {
		if (activity.progressTicker != null) {
			activity.progressTicker.start();
		}
	}
	
	/**
	 * Both modes are read from the preferences, not from the playlist, so the icons show the last
	 * persisted modes.
	 */
	static void updateIndicators(Audio68022 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static void playFirstTrack(Audio68022 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearPendingTrackStart(Audio68022 activity) {
		activity.pendingTrackStart = false;
		return false;
	}
	
	static CacheStore clearCacheStore(Audio68022 activity) {
		activity.cacheStore = null;
		return null;
	}
	
	/**
	 * Without a title, the uri (or an empty string) stands in and nothing else is added. With a
	 * title, the non-empty album, artist and year follow in parentheses, separated by commas, and
	 * the uri is appended when the item asks for it to be shared.
	 */
	private String formatTrackText(AudioItem item) {
		String sCurrentTrack = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		if (item != null) {
			sCurrentTrack = item.getTitle();
			if (sCurrentTrack == null || sCurrentTrack.length() <= 0) {
				String sUri = item.getUri();
				if (sUri != null && sUri.length() > 0) {
					sCurrentTrack = item.getUri();
				}
				else {
					sCurrentTrack = "";
				}
			}
			else {
				String sAlbum = item.getAlbum();
				String sArtist = item.getArtist();
				String sYear = item.getYear();
				hasAlbum = (sAlbum != null && sAlbum.length() > 0);
				hasArtist = (sArtist != null && sArtist.length() > 0);
				hasYear = (sYear != null && sYear.length() > 0);
				// For example, title Song with no album, artist Band and year 1999 gives Song
				// (Band, 1999); with only a year it gives Song (1999).
				if (hasAlbum || hasArtist || hasYear) {
					sCurrentTrack += " (";
					if (hasAlbum) {
						sCurrentTrack += sAlbum;
						if (hasArtist) {
							sCurrentTrack += ", " + sArtist;
						}
						if (hasYear) {
							sCurrentTrack += ", " + sYear;
						}
					}
					else if (hasArtist) {
						sCurrentTrack += sArtist;
						if (hasYear) {
							sCurrentTrack += ", " + sYear;
						}
					}
					else if (hasYear) {
						sCurrentTrack += sYear;
					}
					sCurrentTrack += ")";
				}
				if (item.shouldShareUri()) {
					if (sCurrentTrack.length() > 0) {
						sCurrentTrack += " ";
					}
					sCurrentTrack += item.getUri();
				}
			}
		}
		// An empty result stays empty instead of being wrapped in listening_to, so callers can
		// substitute their own text.
		return sCurrentTrack.length() > 0 ? getString(R.string.listening_to, sCurrentTrack) : "";
	}
	
	/**
	 * Checks run in order: storage mounted, a playlist present, a valid index with an item, not a
	 * live stream, and a phone radio for the ringtone type. The first failure shows a toast and
	 * nothing is started.
	 */
	private void startSetRingtone(int iPosition, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();

		// Make sure external storage is available
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Intent intent;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(iPosition)) {
					item = playlist.get(iPosition);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item itself, the playlist folder and the type;
						// its outcome comes back as the RINGTONE_SET or ERROR broadcast.
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * True only for a non-null value that differs from lastHtml; null, or a value equal to
	 * lastHtml, gives false.
	 */
	private boolean isNewHtml(String newHtml) {
		boolean newText = false;
		if (newHtml == null || newHtml.equals(lastHtml)) {
			;
		}
		else {
			newText = true;
		}
		return newText;
	}
	
	/**
	 * Clears the pending task and item first, then posts the display of the result to the handler,
	 * so it runs on a later turn of that thread instead of inside the caller.
	 */
	private void showTrackInfo(final AudioItem item, StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new SecondaryTrackResolvedRunnable(this, item, metadata));
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(PlayOrder newType) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Only SHUFFLE shows the on icon; every other order, including any the switch does not
			// name, shows the off icon.
			switch (newType) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * The local playlist is set and reordered first. The service's playlist is shuffled only if
	 * there is no local playlist or its order differs from the local one. The mode is then
	 * persisted as PLAYLIST_MODE with a synchronous commit, and a toast shows only for a non-empty
	 * message.
	 */
	private void setShuffleMode(PlayOrder newType, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(newType);
			if (newType == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		AudioService audioService = this.audioService;
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(newType);
			if (newType == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				}
				else {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newType);
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newType.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(RepeatMode newMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (newMode) {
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
				break;
			}
		}
	}
	/**
	 * Updates the service, the local playlist and the icon, then persists REPEAT_MODE with a
	 * synchronous commit. The options menu passes null, so only a click on the repeat box shows a
	 * toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
        updateRepeatIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Pause is shown only when requested and the service is playing this playlist, and the two
	 * buttons always take opposite visibility. For example, with the service playing another list,
	 * shouldEnablePause true still shows play.
	 */
	private void updatePlayPauseButtons(boolean shouldEnablePause) {
		boolean enablePause = shouldEnablePause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * statusText is updated even when the view is missing. The view is cached after its first
	 * lookup, and onStop and playTrack clear the cache so the next call looks it up again.
	 */
	final void setTrackTitle(String sNewValue) {
		statusText = sNewValue;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(sNewValue);
		}
	}
	
	/**
	 * The preference defaults to OFF. RepeatMode.valueOf throws on a stored name that is not a
	 * constant and never returns null, so the playlist and service fallbacks run only if
	 * getSharedPreferences returned null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			String sRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(sRepeatMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Follows the same rules as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			String sPlaylistMode = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			shuffleMode = PlayOrder.valueOf(sPlaylistMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			}
			else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException. startSetRingtone receives only those three, from
	 * onContextItemSelected.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeLabel;
	}
	
	private void setTotalTime(String sTotalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(sTotalTime);
		}
	}
	
	/**
	 * Looks the view up on first use and keeps it; the playback receiver and updateSeekBar both
	 * write the time through here.
	 */
	final void setCurrentTime(String sCurrentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(sCurrentTime);
		}
	}
	
	/**
	 * Builds a named playlist, without tracks set, carrying the current modes and owner class, and
	 * makes it the manager's current playlist before starting the service. The service is given
	 * the resource array ids and the file name, and the result comes back as a playlist manager
	 * broadcast.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68022.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio68022_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setName("Audio68022/playlist_487197_499528_68022")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
			.setOwnerClass(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio68022_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68022_track_files);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68022_track_titles);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68022_track_descriptions);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68022_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68022_playlist.json");
			// Tell the Expand service to automatically save the playlist when it is done
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner shows now, or once the refresh item exists; a failed build instead
			// redraws the list with the playlist already held.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * maxAge is in milliseconds: callers pass one day (86400 × 1000 = 86,400,000) or 0. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68022.PlaylistManager.action.LOAD", null, this,
			Audio68022_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68022_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Assumes a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
	 * counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}
	/**
	 * The gate most screen updates use. It is false without a service or a local playlist;
	 * otherwise it tells whether both sides hold the same playlist by isSamePlaylist.
	 */
	final boolean isPlayingThisPlaylist() {
		AudioService audioService = this.audioService;
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Does nothing for a null list view. The adapter is created once with the row layout; later
	 * calls only hand it the current playlist.
	 */
	private void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68022));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position that saveListState wrote to the activity's own
			// preferences, defaulting to the top (0, 0).
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int iIndex = prefs.getInt("listIndex", 0);
				int iOffset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(iIndex, iOffset);
			}
			// A pending start needs both a playlist and a service; without a service, the flag
			// stays set for a later refresh.
			if (pendingTrackStart && playlist != null) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					boolean isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isIdle() || (audioService.isStopped() && !isMyTrack)) {
						playTrack(0);
					}
					pendingTrackStart = false;
				}
			}
		}
	}
	
	private void saveListState() {
		// The first child's top can be negative when that row is partly scrolled off. For example,
		// first visible row 5 with top -20 is restored by setSelectionFromTop(5, -20) in
		// refreshList.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = (firstChild == null) ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current index are stored alongside, but only when a
					// playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	private void showRefreshProgress() {
		// If the menu has not been built yet, the request is kept in refreshPending and
		// onCreateOptionsMenu shows the spinner.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	/**
	 * Clears refreshPending too, so a later onCreateOptionsMenu does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	/**
	 * Expects the list adapter to be set, because the item is read from it. The index changes
	 * first, and nothing is sent for a null item or an unbound service.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item == null) {
			;
		}
		else if (audioService != null) {
			// The service receives this playlist before the play intent, so the TRACK_INDEX extra
			// refers to it.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again.
			trackTitleView = null;
			// With no connection, the play intent is reused for binding; otherwise the seek bar is
			// refreshed at once.
			if (!serviceConnected) {
				bindingPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String sMessage) {
		if (sMessage != null && sMessage.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(sMessage);
				statusToast.show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.audio_list);
		
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
		// instead of overriding it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				// Hide the stub if the layout is null
				viewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// ColorParser.parse throws IllegalArgumentException for a bad string; the
						// catch keeps the default color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Leave the TextView with its default color if the color string is invalid
						;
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
		
		ImageButton backButton = (ImageButton) findViewById(R.id.prev);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		
		ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
		if (forwardButton != null) {
			forwardButton.setOnClickListener(this);
		}
		
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// Resolved only while still -1, so a value that is already set is kept.
		if (themeStyle == -1) {
			themeStyle = ActivityHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
		    ActivityHelper.setupActionBar(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, ab, themeStyle);
		}
		
		ListView lv = getListView();
		registerForContextMenu(lv);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68022_background_image);
		}
		
		// Restore the saved state
		boolean showingDialog = false;
		// The keys must match those written in onSaveInstanceState; a restored GettingTrackInfo
		// item marks a dialog as showing.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastHtml = icicle.getString("LastBad7Html");
			Parcelable parcel = icicle.getParcelable("GettingTrackInfo");
			if (parcel != null) {
				trackInfoItem = (AudioItem) parcel;
				showingDialog = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		pendingTrackStart = false;
		
		// If the manager is idle, the playlist is either requested from it (expandable) or built
		// here from the four resource arrays and shown at once. If the manager is loading or
		// expanding, nothing is requested; only the flags and the spinner are set, and the
		// playlist is left to the manager's broadcasts.
		if (!Audio68022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio68022_track_types, R.array.Audio68022_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A track info dialog being shown makes the load use a max age of 0 instead of one
				// day (86,400,000 ms).
				loadPlaylist((showingTrackInfo || showingDialog) ? 0 : (86400L * 1000L));
			}
			else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setName("Audio68022/playlist_487197_499528_68022").setTracks(this, R.array.Audio68022_track_files,
					R.array.Audio68022_track_titles, R.array.Audio68022_track_descriptions,
					R.array.Audio68022_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				refreshList(lv);
			}
		}
		else {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio68022_track_types, R.array.Audio68022_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio68022_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		
		WindowHelper.apply(this);
		
		// Set the initial rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	final void updateSeekBar() {
		// The view is looked up again on every call. The bar is enabled only while the service
		// plays this playlist; for any other playlist it is disabled and nothing else changes.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlaying = false;
			AudioService audioService = this.audioService;
			if (audioService != null && isPlayingThisPlaylist()) {
				isPlaying = true;
			}
			seekBar.setEnabled(isPlaying);
			if (isPlaying) {
				if (audioService.isPrepared()) {
					// Max is the duration. A position of -1 shows 0 and 0:00, and a duration of -1
					// shows a total of 0:00.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String track = audioService.getNowPlayingText();
						setTrackTitle(track);
					}
					int iPosition = audioService.getPosition();
					if (iPosition != -1) {
						seekBar.setProgress(iPosition);
						setCurrentTime(TimeFormatter.format(iPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int iTotal = audioService.getDuration();
					if (iTotal != -1) {
						setTotalTime(TimeFormatter.format(iTotal));
					}
					else {
						setTotalTime("0:00");
					}
					// The progress updater is scheduled 1000 ms ahead, and only while the service
					// is actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new seek listener is set on every call that finds this playlist playing.
				SeekBar.OnSeekBarChangeListener seekListener = new SecondarySeekBarChangeHandler(this);
				seekBar.setOnSeekBarChangeListener(seekListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adapter positions are shifted by listOffset to index the playlist, while menu entries
		// keep the raw position as their item id; onContextItemSelected adds listOffset back.
		int iPosition = info.position + listOffset;
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(iPosition)) {
				item = playlist.get(iPosition);
				// With no item, the header is generic and the track info entry is left out, but
				// the ringtone, notification, alarm and share entries are still added.
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(CONTEXTMENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					// If we can't find a title, show a generic one
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(CONTEXTMENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(CONTEXTMENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(CONTEXTMENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
			
				if (shareEnabled) {
					menu.add(CONTEXTMENU_GROUP_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
				}
				
				// The cache entries are offered only for a downloadable track that is not live.
				if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
					// Exactly one set of cache entries appears: reset and delete for a cached
					// file, cancel while downloading, and otherwise download-and-play and
					// download-only.
					if (isCached(this, item.getUri())) {
						menu.add(CONTEXTMENU_GROUP_RESET_POSITION, info.position, 0, R.string.audio_context_menu_reset_position);
						menu.add(CONTEXTMENU_GROUP_DELETE_DOWNLOAD, info.position, 0, R.string.audio_context_menu_delete_from_cache);
					}
					else if (audioCacheService != null && audioCacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING) {
						menu.add(CONTEXTMENU_GROUP_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					else {
						menu.add(CONTEXTMENU_GROUP_DOWNLOAD_AUTOPLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXTMENU_GROUP_DOWNLOAD_ONLY, info.position, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}
	
	/**
	 * Prefers the service's now-playing text when the service is prepared, skipping the no_track
	 * string and appending the uri if the item asks for it. Otherwise it formats the local current
	 * item. An empty result becomes listening_to with the app title.
	 */
	private Intent buildShareIntent() {
		String sCurrentTrack = "";
		AudioService audioService = this.audioService;
		if (audioService != null && audioService.isPrepared())  {
			String sStatus = audioService.getNowPlayingText();
			if (sStatus != null && sStatus.length() > 0 && !sStatus.equals(getString(R.string.no_track))) {
				sCurrentTrack = getString(R.string.listening_to, sStatus);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (sCurrentTrack.length() > 0) {
						sCurrentTrack += " ";
					}
					sCurrentTrack += item.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			sCurrentTrack = formatTrackText(playlist.getCurrentItem());
		}
		if (sCurrentTrack.length() == 0) {
			sCurrentTrack = getString(R.string.listening_to, ActivityHelper.getAppTitle(this,
				themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sCurrentTrack);
        return intent;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id; onPrepareDialog refreshes their content each
		// time they are shown.
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACKINFO:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new SecondaryClearDialogFlagOnClick(this))
				.setOnCancelListener(new SecondaryClearDialogFlagOnCancel(this)).create();
			break;
		case DIALOG_GET_TRACKINFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new SecondaryCancelLoadOnDismiss(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider gets an intent built now, describing what is playing when the menu is
		// created.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Cancels a running info task and drops the service and item references; the background
		// image's drawables are cleared before the view reference is released.
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative playlist indices are skipped, but the click still reaches super.
		int iAdjustedPosition = position + listOffset;
		if (iAdjustedPosition >= 0) {
			playTrack(iAdjustedPosition);
		}
		
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// handled stays false for the shuffle entries, and for repeat entries without a playlist,
		// so those also go to ActivityHelper.handleOptionsItem and then to super.
		switch (item.getItemId()) {
		case R.id.stop:
			AudioService audioService = this.audioService;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new playlist arrives.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			// Scrolls to the track that the service plays from this playlist; otherwise the toast
			// tells there is none.
			if (playlist != null) {
				AudioService service = this.audioService;
				if (service != null && service.hasCurrentTrack() && isPlayingThisPlaylist()) {
					// The playlist index is turned back into a list row by subtracting listOffset.
					getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Saved on every pause, so refreshList can restore the scroll position later.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			// Each section (artist, album, year, shoutcast, description) has a heading, a
			// separator line and a text view, shown only when its text is non-empty; a missing
			// title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine   = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
					    artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
					    artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeader != null) {
					    artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
					    artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine   = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
					    albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
					    albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeader != null) {
					    albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
					    albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine   = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
					    yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
					    yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeader != null) {
					    yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
					    yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine   = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
					    shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
					    shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeader != null) {
					    shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
					    shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine   = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
					    descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
					    descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position once the content has been laid out
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRunnable3(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeader != null) {
					    descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
					    descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACKINFO) {
			// Chooses how to gather information for trackInfoItem; a null item only posts an error
			// toast.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					// A live stream is queried for metadata only when its uri differs from
					// lastHtml; otherwise the info shows at once with empty metadata.
					if (isNewHtml(item.getUri())) {
						trackInfoItem = item;
						SecondaryTrackLoadListener listener = new SecondaryTrackLoadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					SecondaryTrackInfoReceiver receiver = new SecondaryTrackInfoReceiver(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(receiver);
						infoTask = task;
						try {
							String sFilename = item.getUri();
							// A non-empty playlist folder prefixes the asset name; for example,
							// folder audio and uri a.mp3 open audio/a.mp3.
							String sFolder = playlist != null ? playlist.getFolder() : null;
							if (sFolder == null || "".equals(sFolder)) {
								;
							}
							else {
								sFilename = sFolder + "/" + sFilename;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(sFilename) });
						} 
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new SecondaryTrackInfoFallbackTask(this, item));
							}
						}
					}
					else {
						// Items that are not assets go to a task that is given the uri.
						FileInfoTask task = new FileInfoTask(receiver);
						infoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new SecondaryTrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded: EXPANDED status expands it again, SAVED loads
		// it with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio68022_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list view.
		listState = savedInstanceState.getParcelable("listState");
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
	
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
		// retainingConfig is set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Also stored in the field, which onResume applies to the list once if it is still set.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing and its view exists;
		// otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingView != null) {
				trackInfoScrollY = scrollingView.getScrollY();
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
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		// Retrieve theme, in case we just changed it
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
		
		// Read on every start, so a changed preference takes effect.
		streamType = PodcastPreferences.getPlayerType(this);
		// Neither flag set means no binding is in progress; the pending flag is set before
		// binding, so another start does not bind again.
		if (!serviceConnected && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service stays bound until onStop and loads this screen's cache.
		if (!cacheServiceConnected && !cacheBindingPending) {
			cacheBindingPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// A receiver is created and registered only while its field is null. onStop unregisters it
		// and nulls the field, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio68022$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio68022$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio68022$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The cache receiver takes no constructor argument, so its activity field is set
			// before it is registered.
			audioCacheServiceReceiver = new Audio68022$AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Restart the seek bar if we have a currently playing song
		updateSeekBar();
	}
	
	/**
	 * Publishes this playlist as the manager's current one before starting the save, because the
	 * service is given only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68022.PlaylistManager.action.SAVE", null, this,
			Audio68022_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68022_playlist.json");
		Audio68022_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist to disk
		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding.
			if (!Audio68022_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
	
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		// Unbinds a completed connection or a pending one, and resets both flags so onStart can
		// bind again.
		if (serviceConnected || bindingPending) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindingPending = false;
		}
		if (cacheServiceConnected || cacheBindingPending) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindingPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cached views are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is hidden and refreshPending cleared when the screen stops.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play gives this playlist to the service first; the track index is the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else {
						intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When this playlist is playing, the service moves to the previous track.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					AudioService audioService = this.audioService;
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous, advancing with AdvanceReason.MANUAL when this playlist
				// is not playing.
				if (isPlayingThisPlaylist()) {
					AudioService audioService = this.audioService;
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, each with a toast.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		
		int id = menuItem.getItemId();
		// Item id -1 carries no row, so it goes straight to super; otherwise the row position plus
		// listOffset is the playlist index.
		if (id != -1) {
			int position = id + listOffset;
			switch (menuItem.getGroupId()) {		
			case CONTEXTMENU_GROUP_PLAY_EXCLUSIVE:
				playTrack(position);
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case CONTEXTMENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_ALARM:
				if (alarmEnabled) {
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_SHARE_TRACK:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// An empty formatted text falls back to listening_to with the app title.
						AudioItem currentItem = playlist.get(position);
						if (currentItem != null) {
							String shareText = formatTrackText(currentItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									ActivityHelper.getAppTitle(this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.get(position);
					if (item != null) {
						item.getSource().isLiveStream();
						// onPrepareDialog for DIALOG_GET_TRACKINFO reads trackInfoItem, so it must
						// be set before showDialog.
						trackInfoItem = item;
						showDialog(DIALOG_GET_TRACKINFO);
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.get(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						// With the cache service bound, the call goes to it directly; otherwise
						// the request is sent as an intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.getUri());
						}
						else {
							Intent delete = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
							startService(delete);
						}
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_DOWNLOAD_AUTOPLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									// Matches the intent path below, which sets AUTOPLAY true; the
									// cache receiver later plays the track when a broadcast
									// carries AUTOPLAY.
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else {
									Intent download = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
									download.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
									startService(download);
								}
							}
						}
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.get(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else {
									Intent download = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
									download.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_APPEND_TO_QUEUE:
				playTrack(position);
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_PAUSE:
				// PAUSE pauses the track, but only when it is the current track of the playlist
				// being played. Otherwise nothing happens.
				if (audioService != null && playlist != null) {
					boolean isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isMyTrack && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				handled = true;
				break;

			case CONTEXTMENU_GROUP_STOP:
				// STOP stops the track, under the same condition as PAUSE.
				if (audioService != null && playlist != null) {
					boolean isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isMyTrack && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
					}
				}
				handled = true;
				break;
				
			case CONTEXTMENU_GROUP_RESET_POSITION:
				// RESET_POSITION rewinds the current playing track to 0. For any other track, it resets
				// that track's cached progress if the cache service is bound. The rows are redrawn
				// only when something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = isMyTrack && playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			
			default:
				// Groups not named above fall through to super.
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Checks the radio entry that matches the persisted shuffle mode: SEQUENTIAL
				// checks off, and any other mode checks on.
				MenuItem shuffleItem = shuffleSubMenu.findItem((getShuffleMode() == PlayOrder.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int iRepeatItemId;
				// OFF shares the default case, so an unexpected mode also checks the off entry.
				switch (repeatMode) {
				case OFF:
				default:
					iRepeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					iRepeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					iRepeatItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(iRepeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
