/*
 * An activity that lists a fixed set of tracks and drives a bound playback service and a bound
 * download cache service. At creation the playlist is built straight from resource arrays or, when
 * it is expandable, requested from the playlist manager, whose answers come back through
 * Audio68025$PlaylistManagerReceiver. onStart binds both services and registers four receivers,
 * and onStop saves the playlist, unbinds the services and unregisters the receivers. Playback
 * commands go to the service as intents carrying a track index, and the service's broadcasts
 * update the seek bar, the times, the buttons and the title. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the local and the service's playlist.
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

public class Audio68025 extends SherlockListActivity implements View.OnClickListener {

	private Audio68025$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The one running cache-state sync. syncCacheStates replaces it and onStop cancels it.
	 */
	private CacheSyncTask5 cacheSyncTask;
	private View trackInfoView;
	/**
	 * The vertical scroll of the track-info dialog. It is saved only while the dialog shows, and
	 * it is restored with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * The texts of the track-info dialog (dialog 2). setTrackInfo fills them, onPrepareDialog
	 * shows each section only when its text is non-empty, and the saved-state bundle keeps them
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind dialog 3. It is saved only when non-null, and
	 * its presence makes onCreate treat the screen as restoring track info.
	 */
	AudioItem gettingTrackItem;
	InfoTask infoTask;
	/**
	 * Compared with a live stream's URI by isNewHtml. volatile makes writes from any thread
	 * visible to the UI thread.
	 */
	volatile String lastHtml;
	/**
	 * Set when the tracks go through the playlist manager. It gates reloading in onRestart and
	 * saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList may start track 0 and then clears the flag, so the start happens once.
	 */
	boolean pendingTrackStart;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The list's scroll state from the restore bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Null while the menu is not built or the refresh item was removed. In that case
	 * showProgressIndicator only sets progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to form playlist indexes, and subtracted again when scrolling to a
	 * playlist index.
	 */
	private int listOffset;
	CacheStore cacheStore;
	/**
	 * -1 until onCreate resolves the theme. It is also used for the app title in share text.
	 */
	int themeId = -1;
	/**
	 * onStop unbinds the cache service when either this or cacheBindPending is set, then clears
	 * both.
	 */
	boolean cacheReady;
	boolean cacheBindPending;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Audio68025$AudioServiceReceiver audioReceiver;
	private Audio68025$SetRingtoneReceiver ringtoneReceiver;
	private Audio68025$AudioCacheServiceReceiver cacheReceiver;
	private PlayerType preferredPlayerType;
	Playlist playlist;
	private Toast toast;
	/**
	 * bound and bindRequested together prevent a double bind. onStart binds only when both are
	 * false, and onStop unbinds when either is set.
	 */
	boolean bound;
	private boolean bindRequested;
	/**
	 * Decides in onCreate whether the action bar's home acts as up.
	 */
	private static HomeUpHelper sThemeHelper = new HomeUpHelper();
	private static boolean sInitialised = true;
	/**
	 * These flags gate the context menu's ringtone, notification, alarm and share entries, and
	 * onContextItemSelected checks them again. shareMenuEnabled decides whether the options menu
	 * keeps its share item.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	boolean blinkVisible;
	/**
	 * A Handler created with no looper argument binds to the thread that constructs the activity.
	 * Results of the info tasks are posted through it.
	 */
	private final Handler uiHandler;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Starts and stops the blinking of the current time while playback is paused.
	 */
	LoadingIndicator progressTicker;
	/**
	 * Posted on the seek bar one second later by updateProgressUi while the service is playing.
	 */
	Runnable progressRunnable;
	/**
	 * The views are looked up lazily and cached. onStop drops the title and seek bar views so they
	 * are found again on the next start.
	 */
	TextView currentTimeView;
	SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. It survives recreation, and the receivers compare it
	 * with no_track.
	 */
	String statusText;

	/**
	 * The connections, the blink task and the progress updater each hold this instance. The player
	 * type defaults to stream until onStart reads the preference.
	 */
	public Audio68025() {
		preferredPlayerType = PlayerType.STREAM;
		toast = null;
		bound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		uiHandler = new Handler();
		displayRotation = -1;
		audioConnection = new Audio68025PlayerConnection(this);
		cacheConnection = new Audio68025CacheConnection(this);
		progressTicker = new LoadingIndicator(new Audio68025BlinkTask(this));
		progressRunnable = new Audio68025ProgressUpdater(this);
	}

	/**
	 * Builds the "listening to" text. Example: title "Song", artist "A", year "1999" gives "Song
	 * (A, 1999)". Album only gives "Song (B)". With no title the URI is used alone. With no title
	 * and no URI the text is empty, as it is for a null item; empty text is not templated.
	 */
	private String describeItem(AudioItem item) {
		String albumArtistTrackInfo = "";
		if (item != null) {
			String text = item.getTitle();
			if ((text == null) || (text.length() <= 0)) {
				text = item.getUri();
				if ((text == null) || (text.length() <= 0)) {
					albumArtistTrackInfo = "";
				} else {
					text = item.getUri();
					albumArtistTrackInfo = text;
				}
			} else {
				text = item.getTitle();
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					String withDetails = (new StringBuilder()).append(text).append(" (").toString();
					// With an artist, the parts are joined by commas in artist, album, year order.
					// For example, artist A, album B and year 1999 give "Song (A, B, 1999)".
					if (hasArtist) {
						withDetails =(new StringBuilder()).append(withDetails).append(artist).toString();
						if (hasAlbum) {
							withDetails =(new StringBuilder()).append(withDetails).append(", ").append(album).toString();
						}
						if (hasYear) {
							withDetails =(new StringBuilder()).append(withDetails).append(", ").append(year).toString();
						}
					} else if (hasAlbum) {
						withDetails =(new StringBuilder()).append(withDetails).append(album).toString();
						if (hasYear) {
							withDetails =(new StringBuilder()).append(withDetails).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						withDetails =(new StringBuilder()).append(withDetails).append(year).toString();
					}
					text = (new StringBuilder()).append(withDetails).append(")").toString();
				}
				// A title-based text that shares its URI gets the URI appended after one space.
				// For example, "Song (A)" becomes "Song (A) " followed by the URI.
				if (item.sharesUri()) {
					if (text.length() > 0) {
						text =(new StringBuilder()).append(text).append(" ").toString();
					}
					text =(new StringBuilder()).append(text).append(item.getUri()).toString();
				}
				albumArtistTrackInfo = text;
			}
		}
		return albumArtistTrackInfo.length() > 0 ? getString(R.string.listening_to, new Object[] { albumArtistTrackInfo }) : "";
	}

	/**
	 * type is the RingtoneManager ringtone, notification or alarm type, as in describeRingtoneType. Any
	 * other value throws there on the refusal paths. The work itself is done by
	 * SetRingtoneService, and its result comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		// The refusals are checked in this order: no external storage, no playlist, no item at
		// index, a live stream, and a ringtone on a device without a phone. Each shows a long
		// toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String typeName = describeRingtoneType(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeName }), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.getType().isLiveStream()) {
					String typeName = describeRingtoneType(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { typeName }), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service gets the item, the playlist's folder and the type in one intent,
					// and reports back through RINGTONE_SET or ERROR.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * maxAge is the maximum age in milliseconds of the saved JSON playlist. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.LOAD", null, this, Audio68025_PlaylistManager.class);
		// savePlaylist and expandPlaylist pass this same file name to the manager.
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68025_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list. The adapter is created on first use and otherwise gets the
	 * new playlist, and the scroll position saved by saveListPosition is restored. The cache
	 * states are then synced and a pending start may run. A null list view does nothing.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68025);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// The position is applied to the activity's own list view, from the listIndex and
				// listTop keys, each defaulting to 0.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			syncCacheStates();
			if (pendingTrackStart && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// Track 0 starts when the service is set to auto-start, or when it is idle and
				// holds a different playlist. The flag is cleared either way.
				if (audioService.isAutoStart() || ((audioService.isIdle()) && !samePlaylist)) {
					playTrack(0);
				}
				pendingTrackStart = false;
			}
		}
	}

	/**
	 * item must not be null, because its title and description are read on both paths. Artist,
	 * album and year are always cleared, and only the title, the description and the stream status
	 * are set.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Only the exact StreamMetadata.empty() instance counts as empty, since the test is by
		// reference. For example, a song title "Live" gives the item title, a blank line, then
		// "Live".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The stream status is five lines: online or offline, current and unique listeners,
			// peak listeners, max listeners, and bitrate. Any non-zero server status counts as
			// online.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getServerStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Clearing the task and the item first means onSaveInstanceState no longer stores a
		// pending fetch once the result is in.
		infoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Audio68025TrackLoadRunnable(this, item, metadata));
		}
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			switch (playOrder) {
			// Every order other than SHUFFLE, SEQUENTIAL included, shows the off icon.
			default:
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				return;

			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
	}

	/**
	 * Applies the order to the local list and to the service's own list, then updates the
	 * indicator, stores the order and shows the optional toast.
	 */
	private void setShuffleMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from the freshly
				// shuffled local list. With no local playlist it is always reshuffled.
				boolean sameOrder = false;
				if (playlist != null)
					sameOrder = servicePlaylist.hasSameOrder(playlist);
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The stored name is what getShuffleMode reads back with PlayOrder.valueOf. commit
				// writes synchronously, so a following read sees it.
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			switch (repeatMode) {
			default:
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				return;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service itself and not to its playlist. It is
	 * stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause shows. Pause needs both playing and the service being on
		// this screen's list, so playback of another list shows play.
		boolean showPause = false;
		if (playing && isPlayingPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A track counts as cached only while the cache service is bound and a file exists at its
	 * path. When unbound, every track counts as uncached, and the context menu offers download.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Redraws the list with the cache's states and starts the task that brings them in line with
	 * the player; a task still running is replaced.
	 */
	void syncCacheStates() {
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask5();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute(new Object[0]);
	}

	/**
	 * Returns true only for non-null text that differs from lastHtml, and null gives false.
	 * onPrepareDialog uses it on a stream's URI, so a URI equal to lastHtml skips the fetch and
	 * shows empty metadata.
	 */
	boolean isNewHtml(String html) {

		boolean isNew = false;
		if (html != null) {
			boolean sameAsLast = html.equals(lastHtml);
			isNew = false;
			if (!sameAsLast) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Sets the index locally first so the playlist handed to the service already points at track
	 * index. Nothing is sent when the adapter has no item at index or the service is not bound.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so index is a playlist index used as an adapter
		// position.
		AudioItem audioItem=(AudioItem)getListAdapter().getItem(index);
		if (audioItem!= null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes updateProgressUi take the title from the
			// service again.
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind. When already bound, the
			// seek bar and times refresh at once.
			if (!bound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track when it plays the same list.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list isIdentical to the old local list, no index mapping is
				// done and only the player state is copied. A service list that is neither
				// identical nor isSameAs the new list is left in place, and nothing is handed
				// over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept while it still points at the service's
					// current item. Otherwise the item is searched in the new list by identity and
					// then by URI, and no current item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid, such as -1 when nothing matches, leaves the new
					// list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the rows show what the service is doing.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// A single Toast is reused for every message. Empty or null text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String describeRingtoneType(int type) {
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds a playlist with this screen's id, modes and owner but no tracks set, and publishes it
	 * as the manager's current playlist. The manager is then asked to fill it from the four
	 * resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING. A null build shows a toast and redraws the list with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio68025_PlaylistManager.class);
		Playlist newPlaylist = (new PlaylistBuilder(this))
								.setId("Audio68025/playlist_487197_499528_68025")
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();

		if (newPlaylist != null) {
			Audio68025_PlaylistManager.setCurrentPlaylist(newPlaylist);
			// Resource ids are passed, not array contents, and the manager reads the arrays
			// itself.
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68025_track_files);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68025_track_titles);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68025_track_descriptions);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68025_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68025_playlist.json");
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the receivers and the
		// saved state still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The stored name wins, with OFF when the key is absent. The playlist, then the service, then
	 * OFF are used only when preferences come back null. An unknown stored name makes valueOf
	 * throw.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		RepeatMode repeatMode = null;
		if (preferences != null) {
			String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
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
	 * Follows the same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		PlayOrder playOrder = null;
		if (preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf(name);
		}
		if (playOrder == null)
			if (playlist != null)
				playOrder = playlist.getPlayOrder();
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		return playOrder;
	}

	/**
	 * Stores the first visible row and its top offset in pixels for refreshList. For example, row
	 * 5 scrolled 40 px out of view gives listIndex 5 and listTop -40. An empty list stores 0 for
	 * the offset.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = (getListView().getChildAt(0) == null ? 0 : getListView().getChildAt(0).getTop());

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// With a playlist present, its player state and current index are also stored.
				if (playlist != null) {
					String playerState = playlist.getPlayerState().name();
					editor.putString("playerState", playerState);
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a local playlist exists, and the local list isSameAs
	 * the service's. The controls and the receivers use this as their gate.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist;
				if (playlist != null)
					samePlaylist = playlist.isSameAs(servicePlaylist);
				else
					samePlaylist = false;
				if(samePlaylist){
					playingPlaylist = true;
				}
			}
		}
		return playingPlaylist;
	}

	/**
	 * The time view is made visible after stopping, whatever state the blink left it in. Without a
	 * time view nothing is stopped.
	 */
	void stopTimeBlink() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE counts as
	 * wifi-only.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = false;
		if (telephonyManager == null)
			hasPhone = true;
		else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = true;
		return hasPhone;
	}

	/**
	 * Picks the share text in order. First the service's now-playing text, unless it is no_track,
	 * plus the URI when the item shares it. Otherwise the local current item through describeItem.
	 * Last, the app title, in the listening_to template.
	 */
	private Intent buildShareIntent() {
		String text="";
		// A track from any playlist counts here, since isPlayingPlaylist is not checked.
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			AudioItem audioItem;

			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
			}
			audioItem=audioService.getCurrentItem();
			if(audioItem!=null && audioItem.sharesUri()){
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.getUri();
			}
		}else if(playlist!=null && playlist.getCurrentIndex()!=-1){
			text=describeItem(playlist.getCurrentItem());
		}
		if(text.length()==0){
			String appTitle = ActivityHelper.getAppTitle(this, themeId);
			text = getString(R.string.listening_to, appTitle);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Before the menu exists the request is kept in progressPending, and onCreateOptionsMenu
	 * applies it. The saved state keeps it across recreation.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The pending flag is cleared even without a menu item, so a menu built later does not start
	 * the spinner.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updateProgressUi() {
		// The seek bar is looked up on every call, since onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view is not cached,
					// as after playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying()) {
						// Schedules the progress updater once, after 1000 ms, and only while
						// playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio68025SeekBarListener(this));
				boolean playing;
				if (audioService != null)
					playing = audioService.isPlaying();
				else
					playing = false;
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
	}

	/**
	 * Publishes the local playlist as the manager's current playlist before starting the save.
	 * PLAYLIST_SAVED then arrives with no handling.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.SAVE", null, this, Audio68025_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68025_playlist.json");
		Audio68025_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Both indicators follow the stored preferences through the two getters.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this screen's list to the service and plays its current index, or
				// index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
												audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
									 index);
					playIntent.putExtra(
							"com.BelvaRix.Aghani.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this list, prev and next only move the local cursor
				// and redraw the rows. No sound starts.
				if (isPlayingPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
												this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
												audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between the two orders with a toast.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each.
				switch (repeatMode) {
				default:
					break;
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		if (menuItem.getItemId() == -1) {
			handled = super.onContextItemSelected(menuItem);
		} else {
			int groupId = menuItem.getGroupId();
			// Menu item ids are list positions, as added in onCreateContextMenu, so listOffset
			// turns them back into playlist indexes.
			int index = listOffset + menuItem.getItemId();
			Intent intent;
			handled = true;
			// Groups 1 to 3 map to the ringtone, notification and alarm types. Each still honours its enabled flag,
			// in case the menu was built before the flag changed.
			if(groupId==1){
				if (ringtoneEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
			}else if(groupId==2){
				if (notificationEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
			}else if(groupId==3){
				if (alarmEnabled){
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
			}else if(groupId==4){
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = describeItem(item);
							if (text.length() == 0) {
								String appTitle = ActivityHelper.getAppTitle(this, themeId);
								text = getString(R.string.listening_to, appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}else if(groupId==6){
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.getType().isLiveStream();
						gettingTrackItem = item;
						// Dialog 3 is the progress dialog, and onPrepareDialog starts the fetch
						// for gettingTrackItem.
						showDialog(3);
					}
				}
			}else if(groupId==11){
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// When bound, the cache service downloads directly. Otherwise the
							// service is started with the URI and AUTOPLAY true, and the cache
							// receiver plays the track when DOWNLOADED or ALREADY_IN_CACHE returns
							// it.
							audioCacheService.download(item.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									item.getUri());
							cacheIntent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
					}
				}
			}else if(groupId==12){
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as group 11, but the download is not to be played when done, so
							// AUTOPLAY is false on the unbound path.
							audioCacheService.download(item.getUri(), false, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									item.getUri());
							cacheIntent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
			}else if(groupId==13){
				// Cancelling needs the bound cache service. Without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
			}else if(groupId==14){
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
			}else if(groupId==15){
				playTrack(index);
			}else if(groupId==16){
				// Pause and stop act only when the service is on this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}else if(groupId==17){
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}else if(groupId==18){
				if (audioService != null && playlist != null) {
					boolean reset;
					// For the current track both the service position and the cached progress go
					// to 0. For any other row only the cached progress is reset, which needs the
					// cache service. The rows redraw only when something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.setPosition(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					} else {
						reset = false;
					}
					if(reset){
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}else if(groupId==19){
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI", item.getUri());
							startService(cacheIntent);
						}
					}
				}
			}else{
				handled = super.onContextItemSelected(menuItem);
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.audio_list);
		TextView titleView = null;
		// The music controls come from a stub. NO_ID keeps the inflated view's own id, and a
		// failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls != null)
				titleView = (TextView) controls.findViewById(R.id.track_title);
			else
				stub.setVisibility(View.GONE);
		}
		if (titleView != null) {
			try {
				// A parse failure leaves the title's default color.
				titleView.setTextColor(ColorParser.parse("#bebebe"));
			} catch (IllegalArgumentException e) {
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
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
						   R.drawable.audio68025_background_image);
		}
		boolean restoringTrackInfo = false;
		// Restores the track-info fields, the title and the menu flags written by
		// onSaveInstanceState, under the same keys.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastHtml = bundle.getString("LastBad7Html");
			gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was pending or the dialog was
			// showing.
			restoringTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		pendingTrackStart = false;
		// While the manager is not already loading or expanding, an expandable list is loaded and
		// a fixed one is built from the resource arrays at once. When the manager is busy, its
		// broadcast will install the list later.
		if (!(Audio68025_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this,
											R.array.Audio68025_track_types,
											R.array.Audio68025_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// 86,400,000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead while
					// track info is shown or restored.
					maxAge = 86400000L;
				}
				else
					maxAge = 0L;
				loadPlaylist(maxAge);
			} else {
				playlist = (new PlaylistBuilder(this))
					.setId("Audio68025/playlist_487197_499528_68025")
					.setTracks(this, R.array.Audio68025_track_files,
					   R.array.Audio68025_track_titles, R.array.Audio68025_track_descriptions, R.array.Audio68025_track_types)
											 .setLoadMode(PlaylistLoadMode.AUTOMATIC)
											 .setPlayOrder(getShuffleMode())
											 .setRepeatMode(getRepeatMode())
											 .setOwner(getClass().getName())
											 .build();
				refreshList(listView);
			}
		} else {
			// On a fresh start during a load, the flags come from the resources, since no bundle
			// holds them.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio68025_track_types, R.array.Audio68025_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio68025_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.apply(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		// The rotation is recorded once the display is known.
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The track is found through the playlist index, but each entry's item id is the raw list
		// position.
		int index = info.position + listOffset;
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			// A null item gets the generic header and no track-info entry.
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsRingtone.
			if ((ringtoneEnabled) && (hasPhoneService()))
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				menu.add(4, info.position, 0, getString(R.string.audio_context_menu_share));
			}
			// The cache entries are offered only for a cacheable track that is not live.
			if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
				String uri = item.getUri();
				// A cached track offers reset and delete, a downloading one offers cancel, and any
				// other offers the two download entries.
				if (isCached(uri)) {
					menu.add(18, info.position, 0,
							R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else if ((audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING)) {
					menu.add(13, info.position, 0,
							R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, info.position, 0,
							R.string.audio_context_menu_download_and_play);
					menu.add(12, info.position, 0,
							R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 is the about dialog, 2 is track info, and 3 is the progress dialog shown while the
		// info is fetched.
		if (id == 0) {
			dialog = AboutDialogFactory.createAboutDialog(this);
		} else if (id == 2) {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept for onPrepareDialog and for saving its scroll position.
			trackInfoView = inflater
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = (new AlertDialog.Builder(
					this)).setTitle(getString(R.string.track_info_dialog_title));
			Audio68025ClickListener clickListener = new Audio68025ClickListener(
					this);
			AlertDialog.Builder builder1 = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickListener);
			Audio68025CancelListener cancelListener = new Audio68025CancelListener(
					this);
			dialog = builder1.setOnCancelListener(cancelListener).create();
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			Audio68025CancelTaskListener cancelTaskListener = new Audio68025CancelTaskListener(
					this);
			progressDialog.setOnCancelListener(cancelTaskListener);
			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider gets an intent built from the current track at menu creation.
		if(shareMenuEnabled){
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem!=null){
				ShareActionProvider shareProvider=(ShareActionProvider) shareItem.getActionProvider();
				if(shareProvider!=null){
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for expandable lists. A spinner requested before the menu
		// existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// The info task is cancelled and the service reference dropped. The background's drawables
		// are detached from the view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Adds listOffset to the row position and skips negative results.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position, then rebuilds the list from resources through
				// the manager.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent sharingIntent=buildShareIntent();
				startActivity(sharingIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so ActivityHelper and the superclass still
			// see them. The repeat items count as handled only with a playlist.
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
				// Scrolls to the track that the service plays from this playlist; otherwise the
				// toast tells there is none.
				if(playlist!=null){
					AudioService service = audioService;
					// The row is the playlist index of the service's current item minus
					// listOffset. The method returns at once, without the toast.
					if(service!=null && service.hasCurrentTrack() && isPlayingPlaylist()){
						getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled=true;
				break;
			default:
				break;
		}
		return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so refreshList can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section shows its heading, line and text only when its text is non-empty.
			// Otherwise all three are hidden, and a missing view is skipped.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							Audio68025ScrollRunnable scrollRunnable = new Audio68025ScrollRunnable(
									this, scrollView);
							// The scroll is posted so it runs after the dialog's layout.
							scrollView.post(scrollRunnable);
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackItem;
			if (item != null)
				if (item.getType().isLiveStream()) {
					String baseUri = item.getUri();
					if (isNewHtml(baseUri)) {
						gettingTrackItem = item;
						Audio68025PlaybackListener playbackListener = new Audio68025PlaybackListener(
								this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								playbackListener);
						infoTask = fetchTask;
						fetchTask.execute(new String[] { item.getUri() });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					Audio68025TrackInfoHandler infoHandler = new Audio68025TrackInfoHandler(
							this, item);
					// Assets are opened through the AssetManager. On IOException the fetch state
					// is cleared and the prepare runnable is posted.
					if (item.isAsset()) {
						MetadataLoadTask loadTask = new MetadataLoadTask(
								infoHandler);
						infoTask = loadTask;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// For example, folder "music" and URI "a.mp3" give "music/a.mp3". A
							// null or empty folder leaves the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor descriptor = getAssets()
									.openFd(path);
							loadTask
									.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								Audio68025PrepareRunnable prepareRunnable = new Audio68025PrepareRunnable(
										this, item);
								uiHandler.post(prepareRunnable);
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(
								infoHandler);
						infoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.getUri() });
					}
				}
			else if (uiHandler != null) {
				Audio68025TrackErrorRunnable errorRunnable = new Audio68025TrackErrorRunnable(
						this);
				uiHandler.post(errorRunnable);
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle order and repeat mode, with repeat
	 * off as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				PlayOrder playOrder = getShuffleMode();
				int checkedId;
				if (playOrder == PlayOrder.SEQUENTIAL){
					checkedId = R.id.shuffle_mode_off;
				}else {
					checkedId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = shuffleMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			// The manager's stored status chooses the action. EXPANDED expands again, SAVED loads
			// with a one-day maximum age, and any other status does nothing.
			PlaylistStatus status = Audio68025_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Kept until onResume applies it to the list.
		listState = bundle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change, until the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if (gettingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is measured only while it shows. Otherwise the key is absent, and
		// onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.applyActionBarTheme(actionBar, themeId);
		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		if ((!bound) && (!bindRequested)) {
			bindRequested = true;
			// The playback service is bound with its START action. The connection sets bound when
			// it connects.
			Intent audioIntent = new Intent(
					"com.BelvaRix.Aghani.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service stays bound until onStop and loads this screen's cache.
		if (!cacheReady) {
			Intent cacheIntent = new Intent(
					"com.BelvaRix.Aghani.AudioCache.action.START", null, this,
					AudioCacheService.class);
			cacheBindPending = true;
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop clears the fields.
		// This stops a second onStart from registering a receiver twice.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio68025$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio68025$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio68025$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The cache receiver takes the activity through its field, not a constructor.
			cacheReceiver = new Audio68025$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, cacheFilter);
		}
		// Refreshes the progress display, which is enabled only once the service is bound and on
		// this list.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The playlist is saved unless the manager is already saving or expanding.
			boolean isSavingOrExpanding = Audio68025_PlaylistManager.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding follows the same flags that onStart checks, and both are cleared so the next
		// onStart binds again.
		if (bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}
		if (cacheReady || cacheBindPending) {
			unbindService(cacheConnection);
			cacheReady = false;
			cacheBindPending = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are dropped so they are looked up again after a restart, and a running
		// spinner ends.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	 
}
