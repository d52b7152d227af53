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
 * Playlist screen for one bundled track list. It binds to AudioService for playback, gets its
 * playlist from Audio68025_PlaylistManager, and mirrors player state through broadcast receivers
 * registered in onStart and removed in onStop.
 */
public class Audio68025 extends SherlockListActivity implements View.OnClickListener {

	private Audio68025$PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask5 metadataTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackItem;
	InfoTask infoTask;
	/**
	 * Written by the track-info flow and read on other threads, so it is volatile. It is kept
	 * across rotation under the key "LastBad7Html".
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList may auto-start track 0. refreshList clears it so this happens
	 * at most once.
	 */
	boolean pendingListRefresh;
	private boolean retainingInstance;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get playlist indexes, in both the click handler and the
	 * context menu handlers.
	 */
	private int listOffset;
	CacheStore listRefresher;
	/**
	 * -1 means not resolved yet. onCreate looks the theme up only while it is still -1.
	 */
	int themeId = -1;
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
	boolean bound;
	/**
	 * True from bindService until onStop unbinds, so onStart and playTrack never bind twice.
	 */
	private boolean bindRequested;
	private static HomeUpHelper sThemeHelper = new HomeUpHelper();
	private static boolean sInitialised = true;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	boolean refreshPendingFlag;
	private final Handler uiHandler;
	private int displayRotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	LoadingIndicator progressTimer;
	Runnable progressRunnable;
	TextView currentTimeView;
	SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;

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
		refreshPendingFlag = false;
		uiHandler = new Handler();
		displayRotation = -1;
		audioConnection = new Audio68025PlayerConnection(this);
		cacheConnection = new Audio68025CacheConnection(this);
		progressTimer = new LoadingIndicator(new Audio68025BlinkTask(this));
		progressRunnable = new Audio68025ProgressUpdater(this);
	}

	/**
	 * Builds the "listening to" text. Example: title "Song", artist "A", year "1999" gives "Song
	 * (A, 1999)". Album only gives "Song (B)". With no title the URI is used alone. With no title
	 * and no URI the text is empty, as it is for a null item; empty text is not templated.
	 */
	private String describeItem(AudioItem audioitem) {
		String albumArtistTrackInfo = "";
		if (audioitem != null) {
			String s = audioitem.getTitle();
			if ((s == null) || (s.length() <= 0)) {
				s = audioitem.getUri();
				if ((s == null) || (s.length() <= 0)) {
					albumArtistTrackInfo = "";
				} else {
					s = audioitem.getUri();
					albumArtistTrackInfo = s;
				}
			} else {
				s = audioitem.getTitle();
				String s1 = audioitem.getArtist();
				String s2 = audioitem.getAlbum();
				String s3 = audioitem.getYear();
				boolean flag = false;
				if ((s1 != null) && (s1.length() > 0)) {
					flag = true;
				}
				boolean flag1 = false;
				if ((s2 != null) && (s2.length() > 0)) {
					flag1 = true;
				}
				boolean flag2 = false;
				if ((s3 != null) && (s3.length() > 0)) {
					flag2 = true;
				}
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty. The first present part gets no leading comma.
				if ((flag) || (flag1) || (flag2)) {
					String s4 = (new StringBuilder()).append(s).append(" (").toString();
					if (flag) {
						s4 =(new StringBuilder()).append(s4).append(s1).toString();
						if (flag1) {
							s4 =(new StringBuilder()).append(s4).append(", ").append(s2).toString();
						}
						if (flag2) {
							s4 =(new StringBuilder()).append(s4).append(", ").append(s3).toString();
						}
					} else if (flag1) {
						s4 =(new StringBuilder()).append(s4).append(s2).toString();
						if (flag2) {
							s4 =(new StringBuilder()).append(s4).append(", ").append(s3).toString();
						}
					} else if (flag2) {
						s4 =(new StringBuilder()).append(s4).append(s3).toString();
					}
					s = (new StringBuilder()).append(s4).append(")").toString();
				}
				// The URI is appended after a space. For example "Song (A)" becomes "Song (A)
				// <uri>".
				if (audioitem.sharesUri()) {
					if (s.length() > 0) {
						s =(new StringBuilder()).append(s).append(" ").toString();
					}
					s =(new StringBuilder()).append(s).append(audioitem.getUri()).toString();
				}
				albumArtistTrackInfo = s;
			}
		}
		return albumArtistTrackInfo.length() > 0 ? getString(R.string.listening_to, new Object[] { albumArtistTrackInfo }) : "";
	}

	/**
	 * j is the ringtone type: 1 ringtone, 2 notification, 4 alarm, as in describeRingtoneType. Any
	 * other value throws there on the refusal paths. The work itself is done by
	 * SetRingtoneService, and its result comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int i, int j) {
		// Storage is checked first, so a missing SD card is reported even when the playlist or
		// item is missing.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String s = describeRingtoneType(j);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { s }), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioitem = null;
			if (playlist.isValidIndex(i)) {
				audioitem = playlist.getItem(i);
			}
			if (audioitem != null) {
				if (audioitem.getType().isLiveStream()) {
					String s1 = describeRingtoneType(j);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { s1 }), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && (j == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", j);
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
	 * l is the maximum age in milliseconds of the saved JSON playlist. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.LOAD", null, this, Audio68025_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68025_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * The adapter is created once and then only re-pointed at the current playlist. This keeps the
	 * ListView's adapter instance stable across reloads.
	 */
	void refreshList(ListView listview) {
		if (listview != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter playlistadapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68025);
				setListAdapter(playlistadapter);
			} else {
				PlaylistAdapter playlistadapter1 = (PlaylistAdapter) getListAdapter();
				if (playlistadapter1 != null) {
					playlistadapter1.setPlaylist(playlist);
				}
			}
			// Scroll position comes from the activity-private preferences written by
			// saveListPosition, not from the shared mode preferences.
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				int i = sharedpreferences.getInt("listIndex", 0);
				int j = sharedpreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(i, j);
			}
			syncCacheStates();
			if (pendingListRefresh && (playlist != null) && (audioService != null)) {
				Playlist playlist1 = audioService.getPlaylist();
				boolean flag = playlist.isSameAs(playlist1);
				// Auto-starts only when the service asks for it, or when it is idle on a different
				// list. A service already playing this list is left alone.
				if (audioService.isAutoStart() || ((audioService.isIdle()) && !flag)) {
					playTrack(0);
				}
				pendingListRefresh = false;
			}
		}
	}

	/**
	 * With real stream metadata the song title is appended under the item title after two line
	 * breaks, and a status block is built. Artist, album and year are always cleared for these
	 * items.
	 */
	void setTrackInfo(AudioItem audioitem, StreamMetadata streammetadata) {
		if (streammetadata != null && streammetadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (streammetadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioitem.getTitle() + separator + separator + streammetadata.getSongTitle();
			} else {
				trackInfoTitle = audioitem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(streammetadata.getServerStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streammetadata.getCurrentListeners()),
							Integer.valueOf(streammetadata.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streammetadata.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streammetadata.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioitem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.getDescription();
	}

	/**
	 * Clears the in-flight task and item first so a finished lookup cannot be resumed. The dialog
	 * update is posted to the UI thread because this is called from task callbacks.
	 */
	void showTrackInfo(AudioItem audioitem, StreamMetadata streammetadata) {
		infoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Audio68025TrackLoadRunnable(this, audioitem, streammetadata));
		}
	}

	private void updateShuffleIndicator(PlayOrder playorder) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null)
			switch (playorder) {
			default:
			case SEQUENTIAL:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				return;

			case SHUFFLE:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
	}

	/**
	 * Both the activity's list and the service's list get the new order. The activity's list is
	 * shuffled first. The service's list is reshuffled only if its order then differs, so the same
	 * list object is not shuffled twice.
	 */
	private void setShuffleMode(PlayOrder playorder, String s) {
		if (playlist != null) {
			playlist.setPlayOrder(playorder);
			if (playorder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist1 = audioService != null ? audioService.getPlaylist() : null;
		if (playlist1 != null) {
			playlist1.setPlayOrder(playorder);
			if (playorder == PlayOrder.SHUFFLE) {
				boolean flag = false;
				if (playlist != null)
					flag = playlist1.hasSameOrder(playlist);
				if (!flag) {
					playlist1.shuffle();
				}
			}
		}
		updateShuffleIndicator(playorder);
		// Modes live in the shared "AudioActivity" preferences as enum names, which getShuffleMode
		// and getRepeatMode read back with valueOf.
		SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playorder.name());
				editor.commit();
			}
		}
		if ((s != null) && (s.length() > 0))
			showToast(s);
	}

	private void updateRepeatIndicator(RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null)
			switch (repeatmode) {
			default:
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				return;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
	}

	private void setRepeatMode(RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatmode);
		}
		updateRepeatIndicator(repeatmode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if ((s != null) && (s.length() > 0)) {
			showToast(s);
		}
	}

	/**
	 * Shows pause only when playing is true and the service is playing this activity's list. In
	 * every other case play is visible.
	 */
	void updatePlayPauseButtons(boolean flag) {
		boolean flag1 = false;
		if (flag && isPlayingPlaylist()) {
			flag1 = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (flag1) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (flag1) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file already exists at the cache path for a
	 * non-empty URI.
	 */
	boolean isCached(String s) {
		return audioCacheService != null && s != null && s.length() > 0
				&& new File(audioCacheService.getFilePath(s)).exists();
	}

	/**
	 * Redraws the list with the cache's states and starts the task that brings them in line with
	 * the player; a task still running is replaced.
	 */
	void syncCacheStates() {
		BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
		if (baseadapter != null) {
			baseadapter.notifyDataSetChanged();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
		metadataTask = new CacheSyncTask5();
		metadataTask.activity = this;
		metadataTask.execute(new Object[0]);
	}

	/**
	 * Null input gives false. Any other value gives true unless it equals lastHtml, which may
	 * itself be null.
	 */
	boolean isNewHtml(String s) {

		boolean flag = false;
		if (s != null) {
			boolean flag1 = s.equals(lastHtml);
			flag = false;
			if (!flag1) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Sets the index locally first so the playlist handed to the service already points at track
	 * i. Nothing is sent when the adapter has no item at i or the service is not bound.
	 */
	void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		AudioItem audioItem=(AudioItem)getListAdapter().getItem(i);
		if (audioItem!= null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent2.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", i);
			startService(intent2);
			// Dropping the cached title view makes the next updateProgressUi reload the title from
			// the service.
			trackTitleView = null;
			// Binding uses the same play intent. When already bound the UI is refreshed at once
			// instead.
			if (!bound) {
				bindRequested = true;
				bindService(intent2, audioConnection, Context.BIND_AUTO_CREATE);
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
				if (!servicePlaylist.isIdentical(playlist)) {
					// The service is playing some other list, so it keeps that list and this call
					// hands nothing over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is actually playing. Otherwise the item is looked up by equality and then by
					// URI. With no current item the index is -1.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioitem = audioService.getCurrentItem();
						if (audioitem != null) {
							index = newPlaylist.indexOf(audioitem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioitem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String s) {
		if ((s != null) && (s.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private String describeRingtoneType(int i) {
		switch (i) {
		default:
			throw new IllegalArgumentException("Invalid type: " + i);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	final void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not the intent. Only
	 * resource ids and the file name travel as extras. The spinner stays until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio68025_PlaylistManager.class);
		Playlist playlist1 = (new PlaylistBuilder(this))
								.setId("Audio68025/playlist_487197_499528_68025")
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();

		if (playlist1 != null) {
			Audio68025_PlaylistManager.setCurrentPlaylist(playlist1);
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

	/**
	 * statusText keeps the last title so it can be saved in the instance state and compared with
	 * the no_track placeholder.
	 */
	final void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Preferences win over the playlist and service values. The default "OFF" is used when nothing
	 * has been stored yet.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		RepeatMode repeatmode = null;
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatmode = RepeatMode.valueOf(s);
		}
		if (repeatmode == null) {
			if (playlist != null) {
				repeatmode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatmode = audioService.getRepeatMode();
			} else {
				repeatmode = RepeatMode.OFF;
			}
		}
		return repeatmode;
	}

	final PlayOrder getShuffleMode() {
		SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);
		PlayOrder playorder = null;
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playorder = PlayOrder.valueOf(s);
		}
		if (playorder == null)
			if (playlist != null)
				playorder = playlist.getPlayOrder();
			else if (audioService != null)
				playorder = audioService.getPlayOrder();
			else
				playorder = PlayOrder.SEQUENTIAL;
		return playorder;
	}

	/**
	 * Saves the first visible row and its pixel offset. The offset is 0 when the list has no
	 * children. The player state and current track are saved only when a playlist exists.
	 */
	private void saveListPosition() {
		int i = getListView().getFirstVisiblePosition();
		int v = (getListView().getChildAt(0) == null ? 0 : getListView().getChildAt(0).getTop());

		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", i);
				editor.putInt("listTop", v);
				if (playlist != null) {
					String s = playlist.getPlayerState().name();
					editor.putString("playerState", s);
					int k = playlist.getCurrentIndex();
					editor.putInt("currentTrack", k);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist isSameAs
	 * this one. Most UI updates are gated on this.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist playlist1 = audioService.getPlaylist();
				boolean flag;
				if (playlist != null)
					flag = playlist.isSameAs(playlist1);
				else
					flag = false;
				if(flag){
					playingPlaylist = true;
				}
			}
		}
		return playingPlaylist;
	}

	void stopTimeBlinking() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE counts as
	 * wifi-only.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean playButtonEnabled = false;
		if (telephonymanager == null)
			playButtonEnabled = true;
		else if (telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			playButtonEnabled = true;
		return playButtonEnabled;
	}

	/**
	 * Priority: the service's now-playing text, ignoring the no_track placeholder, plus the URI
	 * when the item shares it. Then the description of the playlist's current item. Then the app
	 * title.
	 */
	private Intent buildShareIntent() {
		String s="";
		if (audioService != null && audioService.hasTrack()) {
			String returnString = audioService.getNowPlayingText();
			AudioItem audioItem;

			if (returnString != null && returnString.length() > 0 && !returnString.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, returnString);
			}
			audioItem=audioService.getCurrentItem();
			if(audioItem!=null && audioItem.sharesUri()){
				if (s.length() > 0) {
					s += " ";
				}
				s += audioItem.getUri();
			}
		}else if(playlist!=null && playlist.getCurrentIndex()!=-1){
			s=describeItem(playlist.getCurrentItem());
		}
		if(s.length()==0){
			String packageName = ActivityHelper.getAppTitle(this, themeId);
			s = getString(R.string.listening_to, packageName);
		}
		Intent intent1 = new Intent(Intent.ACTION_SEND);
		intent1.setType("text/plain");
		intent1.putExtra(Intent.EXTRA_TEXT, s);
		return intent1;
	}

	/**
	 * The refresh action view can only be swapped once the menu item exists. Until then the
	 * request is parked in progressPending.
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

	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Re-queries the seek bar each time, since onStop clears it. While playing, progressRunnable
	 * is posted one second later. Position or duration of -1 show "0:00".
	 */
	final void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int j = audioService.getDuration();
					if (j != -1)
						setTotalTime(TimeFormatter.format(j));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying()) {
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
	 * As with expanding, the playlist is handed over through the static setter before the SAVE
	 * intent starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio68025.PlaylistManager.action.SAVE", null, this, Audio68025_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68025_playlist.json");
		Audio68025_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, prev and next work on the service only when it plays this list. Otherwise prev and
	 * next just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent8 = new Intent(audioService.getPlayAction(), null, this,
												audioService.getClass());
					int j = 0;
					if (playlist != null) {
						j = playlist.getCurrentIndex();
					}
					// Resumes at the playlist's current index. Without a playlist, index 0 is
					// sent.
					intent8.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
									 j);
					intent8.putExtra(
							"com.BelvaRix.Aghani.extra.PLAYER_TYPE",
							0);
					startService(intent8);
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					Intent intent7 = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());
					startService(intent7);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent intent6 = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());
					startService(intent6);
				}
			} else if (i == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent5 = new Intent(audioService.getPreviousAction(), null,
												this, audioService.getClass());
					startService(intent5);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter baseadapter1 = (BaseAdapter) getListAdapter();

						if (baseadapter1 != null) {
							baseadapter1.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
			} else if (i == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent4 = new Intent(audioService.getNextAction(), null, this,
												audioService.getClass());
					startService(intent4);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
						if (baseadapter != null)
							baseadapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (i == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (i == R.id.indicator_repeat_box) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatmode = getRepeatMode();
				switch (repeatmode) {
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

	/**
	 * Item ids are adapter positions, so listOffset is added to get the playlist index. Group ids
	 * choose the action. Item id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		boolean flag;
		if (menuitem.getItemId() == -1) {
			flag = super.onContextItemSelected(menuitem);
		} else {
			int i = menuitem.getGroupId();
			int j = listOffset + menuitem.getItemId();
			Intent intent;
			flag = true;
			// Groups 1 to 3 map to the ringtone, notification and alarm types. Each still honours its enabled flag,
			// in case the menu was built before the flag changed.
			if(i==1){
				if (ringtoneEnabled){
					setAsRingtone(j, RingtoneManager.TYPE_RINGTONE);
				}
			}else if(i==2){
				if (notificationEnabled){
					setAsRingtone(j, RingtoneManager.TYPE_NOTIFICATION);
				}
			}else if(i==3){
				if (alarmEnabled){
					setAsRingtone(j, RingtoneManager.TYPE_ALARM);
				}
			}else if(i==4){
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(j);
						if (audioitem != null) {
							String s2 = describeItem(audioitem);
							if (s2.length() == 0) {
								String s3 = ActivityHelper.getAppTitle(this, themeId);
								s2 = getString(R.string.listening_to, s3);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s2);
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
			}else if(i==6){
				if (playlist != null) {
					AudioItem mediaitem = playlist.getItem(j);
					if (mediaitem != null) {
						mediaitem.getType().isLiveStream();
						// Dialog 3 reads gettingTrackItem in onPrepareDialog to start the lookup,
						// so it must be set before showDialog.
						gettingTrackItem = mediaitem;
						showDialog(3);
					}
				}
			}else if(i==11){
				// Groups 11 and 12 both download cacheable, non-live items. 11 asks for autoplay
				// and 12 does not. When the cache service is unbound, a DOWNLOAD intent carries
				// the same request.
				if (playlist != null) {
					AudioItem mediaitem = playlist.getItem(j);
					if (mediaitem != null && mediaitem.isCacheable() && !mediaitem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(mediaitem.getUri(), false, true);
						} else {
							Intent intent1 = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									mediaitem.getUri());
							intent1.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									true);
							startService(intent1);
						}
					}
				}
			}else if(i==12){
				if (playlist != null) {
					AudioItem mediaitem = playlist.getItem(j);
					if (mediaitem != null && mediaitem.isCacheable() && !mediaitem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(mediaitem.getUri(), false, false);
						} else {
							Intent intent1 = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									mediaitem.getUri());
							intent1.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									false);
							startService(intent1);
						}
					}
				}
			}else if(i==13){
				if (playlist != null && audioCacheService != null) {
					AudioItem mediaitem = playlist.getItem(j);
					if (mediaitem != null) {
						audioCacheService.cancelDownload(mediaitem.getUri());
					}
				}
			}else if(i==14){
				playTrack(j);
			}else if(i==15){
				playTrack(j);
			}else if(i==16){
				// Pause and stop are sent only when the chosen row is the current track of the
				// list the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent5 = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(intent5);
				}
			}else if(i==17){
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
					audioService.refresh();
					audioService.setAutoPlay(false);
					Intent intent5 = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(intent5);
				}
			}else if(i==18){
				// Rewind resets both the live position and the cache's saved position for the
				// current track. Other tracks get only their saved position reset, which needs the
				// cache service.
				if (audioService != null && playlist != null) {
					boolean flag2;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.setPosition(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(j), 0);
						}

						flag2 = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(j), 0);
						flag2 = true;
					} else {
						flag2 = false;
					}
					if(flag2){
						BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
						if (baseadapter != null) {
							baseadapter.notifyDataSetChanged();
						}
					}
				}
			}else if(i==19){
				if (playlist != null) {
					AudioItem mediaitem = playlist.getItem(j);
					if (mediaitem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(mediaitem.getUri());
						} else {
							Intent intent1 = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI", mediaitem.getUri());
							startService(intent1);
						}
					}
				}
			}else{
				flag = super.onContextItemSelected(menuitem);
			}
		}
		return flag;
	}

	/**
	 * Builds the controls and restores any saved dialog state, then obtains the playlist. Either
	 * the manager loads or expands it asynchronously, or it is built straight from resources when
	 * nothing can be expanded.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.audio_list);
		TextView textview = null;
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if (view != null)
				textview = (TextView) view.findViewById(R.id.track_title);
			else
				viewstub.setVisibility(View.GONE);
		}
		if (textview != null) {
			try {
				// An unparseable colour leaves the default text colour.
				textview.setTextColor(ColorParser.parse("#bebebe"));
			} catch (IllegalArgumentException illegalargumentexception) {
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
		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.prev);
		if (imagebutton1 != null)
			imagebutton1.setOnClickListener(this);
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.next);
		if (imagebutton2 != null)
			imagebutton2.setOnClickListener(this);
		View view2 = findViewById(R.id.indicator_shuffle_box);
		if (view2 != null)
			view2.setOnClickListener(this);
		View view3 = findViewById(R.id.indicator_repeat_box);
		if (view3 != null)
			view3.setOnClickListener(this);
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			ActivityHelper.setupActionBar(actionbar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionbar, themeId);
		}
		ListView listview = getListView();
		registerForContextMenu(listview);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
						   R.drawable.audio68025_background_image);
		}
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastHtml = bundle.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A lookup that was in flight counts as showing track info, so the playlist load below
			// uses a zero age limit.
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
		pendingListRefresh = false;
		// If the manager is already busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
		// supply the list. No second request is sent.
		if (!(Audio68025_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this,
											R.array.Audio68025_track_types,
											R.array.Audio68025_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long l;
				if (!showingTrackInfo && !restoringTrackInfo) {
					l = 86400000L;
				}
				else
					l = 0L;
				loadPlaylist(l);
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
				refreshList(listview);
			}
		} else {
			// After a restore, playlistExpandable and needRefreshAction come from the bundle, so
			// they are recomputed only on a fresh start.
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
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view,
			ContextMenu.ContextMenuInfo contextmenuinfo) {
		super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
		AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
		// Menu items store the adapter position. The handler adds listOffset again.
		int i = adaptercontextmenuinfo.position + listOffset;
		if ((playlist != null) && (playlist.isValidIndex(i))) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.getTitle());
				contextmenu.add(6, adaptercontextmenuinfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && (hasPhoneService()))
				contextmenu.add(1, adaptercontextmenuinfo.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextmenu.add(2, adaptercontextmenuinfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextmenu.add(3, adaptercontextmenuinfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				contextmenu.add(4, adaptercontextmenuinfo.position, 0, getString(R.string.audio_context_menu_share));
			}
			// The cache entries are offered only for a cacheable track that is not live.
			if ((audioitem != null) && audioitem.isCacheable() && !audioitem.getType().isLiveStream()) {
				String s2 = audioitem.getUri();
				if (isCached(s2)) {
					contextmenu.add(18, adaptercontextmenuinfo.position, 0,
							R.string.audio_context_menu_reset_position);
					contextmenu.add(19, adaptercontextmenuinfo.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else if ((audioCacheService != null) && (audioCacheService.getStatus(s2) == CacheState.DOWNLOADING)) {
					contextmenu.add(13, adaptercontextmenuinfo.position, 0,
							R.string.audio_context_menu_cancel_download);
				} else {
					contextmenu.add(11, adaptercontextmenuinfo.position, 0,
							R.string.audio_context_menu_download_and_play);
					contextmenu.add(12, adaptercontextmenuinfo.position, 0,
							R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Dialog ids: 0 about, 2 track info, 3 indeterminate progress while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		Dialog dialog;
		if (i == 0) {
			dialog = AboutDialogFactory.createAboutDialog(this);
		} else if (i == 2) {
			LayoutInflater layoutinflater = LayoutInflater.from(this);
			trackInfoView = layoutinflater
					.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = (new AlertDialog.Builder(
					this)).setTitle(getString(R.string.track_info_dialog_title));
			Audio68025ClickListener audioclicklistener = new Audio68025ClickListener(
					this);
			AlertDialog.Builder builder1 = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, audioclicklistener);
			Audio68025CancelListener audiocancellistener = new Audio68025CancelListener(
					this);
			dialog = builder1.setOnCancelListener(audiocancellistener).create();
		} else if (i == 3) {
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			Audio68025CancelTaskListener audiocanceltasklistener = new Audio68025CancelTaskListener(
					this);
			progressdialog.setOnCancelListener(audiocanceltasklistener);
			dialog = progressdialog;
		} else {
			dialog = super.onCreateDialog(i);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getSupportMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareMenuEnabled){
			MenuItem menuitem1 = menu.findItem(R.id.share);
			if(menuitem1!=null){
				ShareActionProvider shareaction=(ShareActionProvider) menuitem1.getActionProvider();
				if(shareaction!=null){
					shareaction.setShareHistoryFileName("share_history.xml");
					shareaction.setShareIntent(buildShareIntent());
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		menuinflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item exists only for expandable playlists. Keeping its reference lets the
		// spinner attach to it.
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

	/**
	 * The adapter position plus listOffset gives the playlist index. Negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView listview, View view, int i, long l) {
		int j = listOffset + i;
		if (j >= 0) {
			playTrack(j);
		}
		super.onListItemClick(listview, view, i, l);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

		boolean flag = false;
		switch (menuitem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				flag = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				flag = true;
				break;
			case R.id.share:
				Intent sharingIntent=buildShareIntent();
				startActivity(sharingIntent);
				flag = true;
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
					flag = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					flag = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					flag = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls to the track that the service plays from this playlist; otherwise the
				// toast tells there is none.
				if(playlist!=null){
					AudioService audioservice = audioService;
					if(audioservice!=null && audioservice.hasCurrentTrack() && isPlayingPlaylist()){
						getListView().setSelection(playlist.indexOf(audioservice.getCurrentItem()) - listOffset);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				flag=true;
				break;
			default:
				break;
		}
		// Unhandled items fall through to ActivityHelper and then to the superclass.
		return flag || ActivityHelper.handleOptionsItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Every optional section hides its heading, divider and text together when its value is
		// null or empty. The title falls back to a placeholder instead.
		if (i == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textview = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textview != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textview.setText(trackInfoTitle);
					} else {
						textview.setText(getString(R.string.track_has_no_title));
					}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view1 = trackInfoView.findViewById(R.id.artist_line);
				TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoArtist);
						textview1.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (textview1 != null)
						textview1.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view1 = trackInfoView.findViewById(R.id.album_line);
				textview1 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoAlbum);
						textview1.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (textview1 != null)
						textview1.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view1 = trackInfoView.findViewById(R.id.year_line);
				textview1 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoYear);
						textview1.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (textview1 != null)
						textview1.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view1 = trackInfoView.findViewById(R.id.shoutcast_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoShoutcast);
						textview1.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (textview1 != null)
						textview1.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view1 = trackInfoView.findViewById(R.id.description_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (view1 != null)
						view1.setVisibility(View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoDescription);
						textview1.setVisibility(View.VISIBLE);
						ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Scrolling is posted so it runs after layout, when the restored
							// trackInfoScrollY can be applied.
							Audio68025ScrollRunnable ascrollrunnable = new Audio68025ScrollRunnable(
									this, scrollview);
							scrollview.post(ascrollrunnable);
						}
					}
				} else {
					if (view != null)
						view.setVisibility(View.GONE);
					if (view1 != null)
						view1.setVisibility(View.GONE);
					if (textview1 != null)
						textview1.setVisibility(View.GONE);
				}
			}
		} else if (i == 3) {
			AudioItem mediaitem = gettingTrackItem;
			if (mediaitem != null)
				if (mediaitem.getType().isLiveStream()) {
					String baseUri = mediaitem.getUri();
					if (isNewHtml(baseUri)) {
						gettingTrackItem = mediaitem;
						Audio68025PlaybackListener playbacklistener = new Audio68025PlaybackListener(
								this, mediaitem);
						MetadataFetchTask metadatafetchtask = new MetadataFetchTask(
								playbacklistener);
						infoTask = metadatafetchtask;
						metadatafetchtask.execute(new String[] { mediaitem.getUri() });
					} else {
						showTrackInfo(mediaitem, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = mediaitem;
					Audio68025TrackInfoHandler infohandler = new Audio68025TrackInfoHandler(
							this, mediaitem);
					if (mediaitem.isAsset()) {
						MetadataLoadTask metadataloadtask = new MetadataLoadTask(
								infohandler);
						infoTask = metadataloadtask;
						try {
							String s4 = mediaitem.getUri();
							String s6 = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example folder "a" and URI "b.mp3" give "a/b.mp3".
							String s5 = s6 != null && !"".equals(s6) ? s6 + "/" + s4 : s4;
							AssetFileDescriptor assetfiledescriptor = getAssets()
									.openFd(s5);
							metadataloadtask
									.execute(new AssetFileDescriptor[] { assetfiledescriptor });
						} catch (IOException ioexception2) {
							ioexception2.printStackTrace();
							infoTask = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								Audio68025PrepareRunnable apreparerunnable = new Audio68025PrepareRunnable(
										this, mediaitem);
								uiHandler.post(apreparerunnable);
							}
						}
					} else {
						FileInfoTask fileinfotask = new FileInfoTask(
								infohandler);
						infoTask = fileinfotask;
						fileinfotask.execute(new String[] { mediaitem.getUri() });
					}
				}
			else if (uiHandler != null) {
				Audio68025TrackErrorRunnable atrackerrorrunnable = new Audio68025TrackErrorRunnable(
						this);
				uiHandler.post(atrackerrorrunnable);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu
				.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				PlayOrder playorder = getShuffleMode();
				int i;
				if (playorder == PlayOrder.SEQUENTIAL){
					i = R.id.shuffle_mode_off;
				}else {
					i = R.id.shuffle_mode_on;
				}
				MenuItem menuitem2 = submenu.findItem(i);
				if (menuitem2 != null) {
					menuitem2.setChecked(true);
				}
			}
		}
		MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
		if (menuitem1 != null) {
			SubMenu submenu1 = menuitem1.getSubMenu();
			if (submenu1 != null) {
				RepeatMode repeatmode = getRepeatMode();
				int j;
				switch (repeatmode) {
					case ALL_TRACKS:
						j = R.id.repeat_mode_all;
						break;
					case OFF:
						j = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						j = R.id.repeat_mode_single;
						break;
					default:
						j = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuitem3 = submenu1.findItem(j);
				if (menuitem3 != null) {
					menuitem3.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Re-runs whatever the manager last stored: expand again, or reload the saved JSON with the
	 * 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playliststatus = Audio68025_PlaylistManager.getStoredStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		listState = bundle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listview = getListView();
			listview.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		ListView listview = getListView();
		listState = listview.onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if (gettingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is saved only while the info dialog is showing. Otherwise any earlier
		// value restores from the field default.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		ActionBar actionbar = getSupportActionBar();
		ActivityHelper.applyActionBarTheme(actionbar, themeId);
		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		// Binding with START creates the service if needed. bindRequested stops a second bind
		// while the first is pending.
		if ((!bound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent1 = new Intent(
					"com.BelvaRix.Aghani.audio.action.START", null, this,
					AudioService.class);
			intent1.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(intent1, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service stays bound until onStop and loads this screen's cache.
		if (!cacheReady) {
			Intent intent2 = new Intent(
					"com.BelvaRix.Aghani.AudioCache.action.START", null, this,
					AudioCacheService.class);
			cacheBindPending = true;
			bindService(intent2, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null. onStop unregisters them and sets them back to
		// null, so each start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio68025$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio68025$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentfilter1);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio68025$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentfilter2);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentfilter3 = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentfilter3.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Audio68025$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, intentfilter3);
		}
		// Brings the controls in line with whatever the service is doing now.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable) {
			boolean isSavingOrExpanding = Audio68025_PlaylistManager.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (bound || bindRequested) {
			unbindService(audioConnection);
			bound = false;
			// Both flags are cleared so the next onStart binds again.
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
		// Cached views are dropped so the title and seek bar are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	 
}
