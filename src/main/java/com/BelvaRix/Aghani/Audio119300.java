/*
 * Shows one fixed playlist of audio tracks with playback controls, and forwards user actions to
 * the audio, audio cache, ringtone and playlist manager services. From onStart to onStop it binds
 * the audio and cache services and registers four broadcast receivers, which write back into this
 * activity's package-visible fields to update the seek bar, buttons, title and list. The playlist
 * is either built straight from the Audio119300 resource arrays or, when expandable, loaded or
 * expanded by the playlist manager and delivered by broadcast. Shuffle and repeat modes are kept
 * in shared preferences and reread on each use; the scroll position goes to the activity's own
 * preferences.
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

public class Audio119300 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Preference keys under which savePlayerState writes the playlist's player state name and
	 * current index.
	 */
	private static final String PLAYLIST_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills the
	 * track info and loading dialogs each time they show.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;

	/**
	 * Both service references are null until their connection delivers the service, so most uses
	 * check for null first. onDestroy drops audioService.
	 */
	AudioService audioService;
    AudioCacheService cacheService;

    /**
     * updateControls reads the seek bar from the layout again on each call, and onStop clears it.
     * The service receiver updates it directly and looks it up again when it is null.
     */
    SeekBar seekBar;

	/**
	 * When true, bindListAdapter starts track 0 if the service is idle, or stopped on another
	 * playlist, and then clears the flag. onCreate sets it false.
	 */
	boolean needsPlaylistSync;

	private Audio119300$PlaylistManagerReceiver playlistReceiver;

	private Audio119300$SetRingtoneReceiver ringtoneReceiver;
	private Audio119300$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * playlistExpandable decides whether the playlist goes through the playlist manager, and
	 * controls the onStop save and the onRestart reload. progressVisible records that progress is
	 * owed but the refresh item did not exist yet. refreshRequested keeps the refresh item in the
	 * options menu. All three survive recreation through the instance state.
	 */
	private boolean playlistExpandable;
	private boolean progressVisible;
	private boolean refreshRequested;
	private MenuItem refreshItem;
	/**
	 * Stays -1 until onCreate asks ActivityHelper for the theme.
	 */
	int themeId = -1;
	private Toast toast = null;
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. The service receiver
	 * compares it with the no_track text, and it is saved in the instance state.
	 */
	String statusText;

	static boolean loggingEnabled = true;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * onStart replaces this with the player type from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Delay, 1000 ms, after which updateControls posts progressUpdater to the seek bar while
	 * playing.
	 */
	private static final int PROGRESS_UPDATE_MILLISECS = 1000;
	boolean blinkVisible = false;
	/**
	 * serviceBound and bindingStarted are cleared together in onStop. bindingStarted stops onStart and
	 * playTrack from issuing a second bind while one is in progress.
	 */
	boolean serviceBound = false;
	private boolean bindingStarted = false;

    /**
     * Follow the same pattern as serviceBound and bindingStarted, but for the cache connection.
     * onStop clears both after unbinding.
     */
    boolean cacheServiceBound;
    boolean cacheBindPending;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
    private Audio119300$AudioServiceReceiver audioReceiver;

	private final Handler handler = new Handler();

	private ImageView backgroundImage;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * List scroll state, held from onRestoreInstanceState until onResume applies it once.
	 */
	private Parcelable listState;

	Playlist playlist;
	/**
	 * Added to list positions and menu item ids to get playlist indices, and subtracted when
	 * selecting a playlist index in the list. With 0, position 3 is track 3.
	 */
	private int listOffset;

	CacheStore cacheStore;

	/**
	 * Only one sync task is kept. syncCacheStates cancels the previous task, and onStop cancels
	 * and drops it.
	 */
	private CacheStateSyncTaskB cacheSyncTask;
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog sections. onPrepareDialog reads them, and
	 * they are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched, and infoLoadTask is the task fetching
	 * it. showTrackInfo clears both and onDestroy cancels the task. A saved pendingItem makes
	 * onCreate load the playlist with max age 0.
	 */
	AudioItem pendingItem;
	InfoTask infoLoadTask;

	/**
	 * URL that isNewHtml rejects. onPrepareDialog skips the metadata fetch for a live item with
	 * this URL and shows empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track info dialog content should be filled. It is saved in the instance state
	 * and, when true, makes onCreate pass max age 0.
	 */
	boolean showingTrackInfo;

	private int lastRotation = -1;

	/**
	 * The connections that receive the bound services. onStop passes these same objects to
	 * unbindService, which needs the connection that was used to bind.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

	/**
	 * The service receiver starts the ticker on a Paused state and stops it on Playing, Preparing
	 * and Stopped. The playlist receiver also starts it after a load that finds the service
	 * paused.
	 */
	LoadingIndicator progressTicker = new LoadingIndicator(new BlinkRunnable2(this));

	/**
	 * updateControls posts this to the seek bar PROGRESS_UPDATE_MILLISECS after a refresh while
	 * the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share text for one item, wrapped in the listening_to format string unless empty.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". No title
	 * but a URL gives the URL alone. A null item, or one with neither title nor URL, gives "".
	 */
	private String buildTitle(AudioItem item) {
		/*
		 * If the audio item is not valid, leave the title empty.
		 */
		String title = item != null ? item.getTitle() : ""; //$NON-NLS-1$
		/*
		 * If the audio item has a name, start a title with the name.
		 */
		if (title != null && title.length() > 0) {
			/*
			 * If the audio item has any metadata (artist, album or year),
			 * include the artist and/or album and/or year created in parentheses
			 * after the name.
			 */
			String artist = item.getArtist();
			String album = item.getAlbum();
			String year = item.getYear();
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			if (haveArtist || haveAlbum || haveYear) {
				title += " ("; //$NON-NLS-1$
				if (haveArtist) {
					title += artist;
					if (haveAlbum) {
						title += ", " + album;//$NON-NLS-1$
					}
					if (haveYear) {
						title += ", " + year;//$NON-NLS-1$
					}
				} else if (haveAlbum) {
					title += album;
					if (haveYear) {
						title += ", " + year;//$NON-NLS-1$
					}
				} else if (haveYear) {
					title += year;
				}
				title += ")"; //$NON-NLS-1$
			}
			/*
			 * If the audio item asks for it, append a space and its URL.
			 */
			if (item.shouldShowUrl()) {
				if (title.length() > 0) {
					title += " ";//$NON-NLS-1$
				}
				title += item.getUrl();
			}
		} else if (item != null) {
			/*
			 * Otherwise, if there is a URL for the audio item, start a title
			 * with the URL.
			 */
			String url = item.getUrl();
			title = url != null && url.length() > 0 ? item.getUrl() : "";//$NON-NLS-1$
		}
		// A non-empty title goes through the format string; an empty one is returned as is, so
		// callers can fall back to their own text.
		if (title.length() > 0) {
			title = getString(R.string.listening_to, title);
		}
		return title;
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid index, the
	 * source not live, and for TYPE_RINGTONE a phone present. Each failure shows its own toast.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the type; its
	 * outcome comes back as a broadcast to the ringtone receiver.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", audioItem);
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
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved Audio119300_playlist.json, passing maxAgeMillis
	 * as the MAX_AGE_MILLISECS extra. The answer comes back to the playlist receiver as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119300.PlaylistManager.action.LOAD", null, this,
				Audio119300_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119300_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void bindListAdapter(ListView listView) {
		if (listView != null) {
			// The adapter is created once. Later calls only give it the current playlist, so the
			// rows redraw in place.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio119300));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll that savePlayerState stored as listIndex and listTop. Both
			// default to 0, the top of the list.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			syncCacheStates();
			// && binds tighter than ||, so track 0 starts when the service is idle, or when it is
			// stopped and not on this playlist. A service stopped on this playlist is left alone.
			// The flag clears only once both the playlist and the service exist, so a call made
			// before binding leaves it for a later call.
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean playingFrom = playlist.isPlayingFrom(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isStopped() && !playingFrom) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	/*
	 * Fills the track info fields from a stream's metadata.
	 */
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference. With item title "Radio" and song title
		// "News", the title becomes "Radio", two line separators, then "News". A non-zero stream
		// status reads as online and zero as offline; listener counts and bitrate follow on
		// separate lines.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getListenerCapacity()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied, so onPrepareDialog hides those sections. The
		// description comes from the item in both branches.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the in-flight task and pending item first. It then posts PlayAfterLoadRunnable with
	 * the item and metadata to the handler, which was created with the activity on the main
	 * thread, so the runnable runs there after this call returns.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		infoLoadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new PlayAfterLoadRunnable(this, item, metadata));
		}
	}

	/**
	 * Only SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon.
	 */
	void updateShuffleIndicator(PlayOrder order) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * The activity's playlist is reshuffled on every switch to SHUFFLE. The service's playlist
	 * also takes the order, but it is reshuffled only when there is no activity playlist or
	 * hasSameOrder reports a difference. The order name is stored as PLAYLIST_MODE, which
	 * getShuffleMode reads back. The toast shows only for a non-empty message, and the options
	 * menu passes null.
	 */
	private void setShuffleMode(PlayOrder order, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to whichever of the service and the activity playlist exist, updates the
	 * icon, and stores the name as REPEAT_MODE for getRepeatMode. The toast follows the same rule
	 * as in setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 * Show or hide the play and pause buttons depending on current playback
	 * state.
	 */
	void updatePlayPause(boolean playing) {
		// Pause shows only when the caller says playing and the service plays this playlist; in
		// every other case play shows. The buttons are looked up lazily, in case onCreate did not
		// find them.
		boolean showPause = playing && isPlayingPlaylist();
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
	 * True only if the cache service is bound, the uri is non-empty, and the file at the cache
	 * service's path for that uri exists. onCreateContextMenu uses this to choose between the
	 * reset and delete entries and the download entries.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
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
		cacheSyncTask = new CacheStateSyncTaskB();
		// The task reaches the activity through its player field, so that field is set before
		// execute.
		cacheSyncTask.player = this;
		cacheSyncTask.execute();
	}

	/**
	 * False for null and for the URL stored in lastBadHtml. In that case onPrepareDialog shows
	 * empty metadata instead of fetching.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The index is set on the activity playlist first, so the service, which is given this same
	 * playlist, starts on it. Playback then goes through a started service with the play action
	 * and TRACK_INDEX. Without a bound service only the index changes.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setForceSwitch(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateControls look the view up again and take
			// the title from the service's now-playing text.
			trackTitleView = null;
			// When the service is not yet bound, the same intent binds it, and bindingStarted
			// keeps onStart from binding a second time. When it is already bound, the controls
			// refresh at once.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/*
	 * Hands a newly loaded playlist to the service, carrying over the
	 * service's current track when the service is playing from it.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist. If the service's playlist
		// matches the activity's playlist field, only the player state is copied. If it matches
		// neither that nor the new playlist, the method returns and the service keeps its
		// playlist. Otherwise the current track is carried over: for example, an item at index 4
		// in the service playlist that indexOf finds at 6 makes 6 the new current index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareForSync();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isPlayingFrom(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// A service index of -1, or one whose item differs from the item the service
					// is playing, is not trusted. The current item is then searched in the new
					// playlist, first as an item and then by URL, and -1 leaves the new playlist's
					// index unset.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.getUrl());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied onto the new playlist before the playlist is
				// handed over and prepared.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of one still showing
	 * instead of queuing another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException. setRingtone's callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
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

	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds a playlist with only the name, current modes and owner set, and stores it as the
	 * manager's current playlist before sending EXPAND with the four resource array ids.
	 * SAVE_AFTER_EXPANDING and the file name ask the manager to write Audio119300_playlist.json
	 * afterwards. The answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide
	 * the progress shown here. If the builder returns null, a toast shows and the list is bound to
	 * whatever playlist is present.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119300.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio119300_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Audio119300/playlist_487197_499528_119300")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio119300_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio119300_track_files);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio119300_track_titles);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio119300_track_descriptions);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio119300_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119300_playlist.json");
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives into the instance
	 * state and into the receivers' no_track checks.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The stored REPEAT_MODE name wins, with OFF when nothing is stored; a stored name must be a
	 * RepeatMode constant, or valueOf throws. The fallbacks to the playlist, the service and then
	 * OFF apply when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Works like getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default and
	 * last fallback.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder order = null;
		SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			order = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Records the first visible row and its top edge so bindListAdapter can restore the exact
	 * scroll. If row 5 is first and scrolled 20 pixels up, listIndex is 5 and listTop is -20; an
	 * empty list gives a top of 0. When a playlist exists, its state name and current index go
	 * into the same commit.
	 */
	private void savePlayerState() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(PLAYLIST_STATE, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * A loaded service supplies the text, even when it plays another playlist. That text is its
	 * now-playing text wrapped in listening_to, unless empty or equal to no_track, plus the item's
	 * URL when the item asks for it. Otherwise the activity's current item goes through
	 * buildTitle. If the text is still empty, listening_to is filled with the app title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.isLoaded()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShowUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTitle(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");//$NON-NLS-1$
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * With the refresh item present, the indeterminate progress layout replaces its action view
	 * and nothing remains owed. Without the item, progressVisible records the request, and
	 * onCreateOptionsMenu calls this method again once the item exists.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	/**
	 * Clears the owed flag in both cases, so a later menu creation shows no progress.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressVisible = false;
	}

	/**
	 * The manager takes the playlist through its static current playlist, so that is set before
	 * the SAVE intent starts. The manager answers with PLAYLIST_SAVED, which the playlist receiver
	 * does not act on.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.BelvaRix.Aghani.Audio119300.PlaylistManager.action.SAVE", null, this,
				Audio119300_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio119300_playlist.json");
		Audio119300_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and asks it to play the current
			// index, or 0 when there is no playlist. PLAYER_TYPE is 0 here, as in onStart.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio119300.this, audioService.getClass());
					intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Audio119300.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Audio119300.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves to the previous track
				// itself. Otherwise only the activity playlist's cursor moves and the list
				// redraws; nothing plays.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							Audio119300.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					    Toast.makeText(Audio119300.this,
					            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Works like previous: next goes to the service, or it advances the local cursor
				// with AdvanceReason.MANUAL and redraws the list.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							Audio119300.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					    Toast.makeText(Audio119300.this,
        					        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The toggle reads the stored mode, so it flips whatever the preferences hold.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (mode) {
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

	/**
	 * Menu item ids are list positions, as onCreateContextMenu adds them, so listOffset turns them
	 * into playlist indices, and the group id picks the action. Groups 1 to 3 set a ringtone,
	 * notification or alarm sound; 4 shares; 6 opens track info; 11 and 12 download with and
	 * without autoplay; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18 resets the
	 * position; and 19 deletes from the cache. Other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean consumed = false;
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			Intent i;
			switch (item.getGroupId()) {
			// Every handled group counts as consumed, even when the action is disabled or fails.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				consumed = true;
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				consumed = true;
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				consumed = true;
				break;
			case 4:
				if (shareEnabled) {
					i = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// An item with neither title nor URL gives an empty string, which is
							// replaced by listening_to filled with the app title.
							String title = buildTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        ActivityHelper.getAppTitle(Audio119300.this, themeId));
                            }
							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");//$NON-NLS-1$
							i.putExtra(android.content.Intent.EXTRA_TEXT, title);
						} else {
						    Toast.makeText(Audio119300.this,
        					        R.string.error_could_not_get_selected_item,
        					        Toast.LENGTH_LONG).show();
						}
					} else {
					    Toast.makeText(Audio119300.this,
					            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				consumed = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getSource().isLive();
						// The item is kept for onPrepareDialog, which starts the info fetch when
						// the loading dialog shows.
						pendingItem = audioItem;
						showDialog(DIALOG_LOADING);
					}
				}
				consumed = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Live and non-cacheable items are skipped. A bound cache service downloads
					// directly; otherwise a DOWNLOAD intent carries the URI and AUTOPLAY true, and
					// the cache receiver plays the track when the cache service's broadcast
					// reports AUTOPLAY.
					if (audioItem != null && audioItem.isCacheable()
					        && !audioItem.getSource().isLive()) {
						if (cacheService != null) {
						    cacheService.download(audioItem.getUrl(), false, true);
						} else {
                            i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUrl());
                            i.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                            startService(i);
						}
					}
				}
				consumed = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
					        && !audioItem.getSource().isLive()) {
						if (cacheService != null) {
						    // Same as group 11, but with AUTOPLAY false, so the track is only
						    // downloaded.
						    cacheService.download(audioItem.getUrl(), false, false);
						} else {
						    i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
						            getApplicationContext(), AudioCacheService.class);
						    i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUrl());
						    i.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
						    startService(i);
						}
					}
				}
				consumed = true;
				break;
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
					    AudioItem audioItem = playlist.getItem(index);
					    if (audioItem != null) {
    					    cacheService.cancelDownload(audioItem.getUrl());
					    }
					}
				}
				consumed = true;
				break;
			case 14:
				playTrack(index);
				consumed = true;
				break;
			case 15:
				playTrack(index);
				consumed = true;
				break;
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist. For any other row the choice is consumed with no effect.
				if (audioService != null && playlist != null
						&& playlist.isPlayingFrom(audioService.getPlaylist())) {
					if (playlist.isCurrentTrack(index)) {
						audioService.prepare();
						audioService.setForceSwitch(false);
						startService(new Intent(audioService.getPauseAction(), null,
								Audio119300.this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isPlayingFrom(audioService.getPlaylist())) {
					if (playlist.isCurrentTrack(index)) {
						audioService.prepare();
						audioService.setForceSwitch(false);
						startService(new Intent(audioService.getStopAction(), null,
								Audio119300.this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			case 18:
				boolean changed = false;
				// If the row is the track now playing from this playlist, the service seeks to 0
				// and the cache's saved progress for its URL is reset. For any other row only the
				// cache progress is reset, which needs the cache service. The list redraws only
				// when something changed.
				if (audioService != null && playlist != null) {
					if (playlist.isPlayingFrom(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.prepare();
						audioService.setForceSwitch(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(index), 0);
							changed = true;
						}
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				consumed = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
					    if (cacheService != null) {
					        // Deletion goes through the bound cache service or, when it is
					        // unbound, through a DELETE intent carrying the item's URI.
					        cacheService.deleteCache(audioItem.getUrl());
					    } else {
    						i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
    						        getApplicationContext(), AudioCacheService.class);
    						i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUrl());
    						startService(i);
					    }
					}
				}
				consumed = true;
				break;
			}
		}
		return consumed ? true : super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub before the button lookups below, so play,
		// pause, prev, next and the mode boxes can be found.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root view.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView currentTrack = (TextView)inflated.findViewById(R.id.track_title);
				if (currentTrack != null) {
					try {
						currentTrack.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Unable to parse color; use default.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// themeId is -1 only until this first lookup; a later onCreate on the same instance keeps
		// the value.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(Audio119300.this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio119300_background_image);
		}
		boolean trackInfoPending = false;
		// Restores the track info fields, title and menu flags. A saved pendingItem marks a track
		// info fetch that was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
			    trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshRequested = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // The flag starts false on each creation; only bindListAdapter reads it.
        needsPlaylistSync = false;
        // When the manager is already loading or expanding, no new request is sent, and the result
        // arrives through the playlist receiver registered in onStart. Expandability is worked out
        // here only on a fresh start, because a restored state carries it. Progress is shown only
        // for an expansion.
        if (Audio119300_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119300_track_types, R.array.Audio119300_track_files);
                refreshRequested = playlistExpandable;
            }
            if (Audio119300_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio119300_track_types, R.array.Audio119300_track_files);
    		if (playlistExpandable) {
    			/*
    			 * Load from a saved playlist file; accept any age when restoring
    			 * track info.
    			 */
    			refreshRequested = true;
    			// 24*3600*1000 is 86,400,000, passed as the max age. When track info is being
    			// shown or fetched, 0 is passed instead.
    			loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24*3600*1000 : 0);
    		} else {
    	        // A non-expandable playlist is built in place from the four resource arrays and
    	        // bound at once, without the playlist manager.
    	        playlist = new PlaylistBuilder(Audio119300.this)
			        .setName("Audio119300/playlist_487197_499528_119300")
			        .setSource(this,
			                        R.array.Audio119300_track_files,
			                        R.array.Audio119300_track_titles,
			                        R.array.Audio119300_track_descriptions,
			                        R.array.Audio119300_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
	            bindListAdapter(listView);
    		}
        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

    /**
     * Items are added with the list position as their id, and onContextItemSelected adds
     * listOffset back. Track info needs a non-null item, and the ringtone entry also needs a
     * phone. The cache entries exclude each other: a cached file gives reset position and delete,
     * an active download gives cancel, and anything else gives download-and-play and download.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int audioIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(audioIndex)) {
			AudioItem audioItem = playlist.getItem(audioIndex);
			String title;
			if (audioItem != null) {
				title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
			    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
			    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
			    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			// The cache entries are offered only for a cacheable track that is not live.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLive()) {
				if (isCached(audioItem.getUri())) {
				    menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
				    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				} else if (cacheService != null && cacheService.getStatus(audioItem.getUri()) == CacheState.DOWNLOADING) {
				    menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				} else {
				    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
				    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog can fill it each time the
	 * dialog is shown. Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogDismissClickListenerB(this))
			.setOnCancelListener(new DialogCancelHandlerB(this))
					.create();
			dialog = trackInfoDialog;
			break;
		case DIALOG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadingListenerB(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built from the state at this moment, while selecting the
	 * share item builds a fresh one. The refresh item is kept only when refreshRequested is set;
	 * if progress was owed, showProgress now swaps its view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		/*
		 * Only keep the share menu item if sharing is enabled.
		 */
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");//$NON-NLS-1$
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshRequested) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info task and drops the background image drawables so the view lets go of
	 * them.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
		}
	}

	/**
	 * A tap plays the row's track: position plus listOffset is the playlist index, and a negative
	 * result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int audioIndex = listOffset + position;
		if (audioIndex >= 0) {
            playTrack(audioIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch(item.getItemId()) {
		case R.id.stop:
			consumed = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		// Refresh saves the scroll position first, so bindListAdapter returns the list to it when
		// the expanded playlist arrives.
		case R.id.refresh:
			consumed = true;
			savePlayerState();
			expandPlaylist();
			break;
		case R.id.share:
			consumed = true;
			startActivity(buildShareIntent());
	        break;
		case R.id.shuffle_mode_on:
			// The shuffle items apply the mode but report not consumed, so ActivityHelper and the
			// superclass still receive them. The repeat items report consumed only when a playlist
			// exists and the mode was applied.
			consumed = false;
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			consumed = false;
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			consumed = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the track that the service plays from this playlist; otherwise shows the
			// no_current_track message.
			if (playlist != null) {
				AudioService service = audioService;
				if (service != null && service.hasCurrentTrack() && isPlayingPlaylist()) {
					// Selects the row of the service's current item, shifted by listOffset, and
					// returns at once so the toast below is skipped.
					getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
					return true;
				}
			}
			consumed = true;
			Toast.makeText(Audio119300.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			consumed = false;
		}
		// Items not consumed go to ActivityHelper, then to the superclass.
		return consumed || ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state on every pause, and clears retainingConfig.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		savePlayerState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		if (id == DIALOG_TRACK_INFO) {
			// An empty title shows track_has_no_title. Each of the artist, album, year, shoutcast
			// and description sections shows its heading, divider and text only when its text is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View dividerLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					dividerLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					dividerLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					dividerLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// The runnable is posted to the scroll view, so it runs on a later
								// pass of the main loop, after the new description text has been
								// set.
								scroller.post(new ScrollToPositionRunnableB(this, scroller));
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (dividerLine != null) {
							dividerLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_LOADING) {
			AudioItem item = pendingItem;
			if (item != null) {
				// A live stream fetches metadata from the item's URL unless isNewHtml rejects it;
				// in that case empty metadata is shown at once.
				if (item.getSource().isLive()) {
					/*
					 * Live streams: fetch stream metadata unless this page
					 * was already found to be bad.
					 */
					if (isNewHtml(item.getUrl())) {
						pendingItem = item;
                        ErrorListenerHandler errorHandler =
                                new ErrorListenerHandler(this, item);
						MetadataFetchTask task = new MetadataFetchTask(errorHandler);
						infoLoadTask = task;
						task.execute(item.getUrl());
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoLoadedHandlerB trackInfoLoadedHandler = new TrackInfoLoadedHandlerB(this, item);
					// An asset path is the playlist folder, a slash, then the URL: folder "audio"
					// and URL "a.mp3" open "audio/a.mp3", and a null or empty folder opens "a.mp3"
					// as is.
					if (item.isAsset()) {
						MetadataLoadTask loader = new MetadataLoadTask(trackInfoLoadedHandler);
						infoLoadTask = loader;
	                    try {
	                        String url = item.getUrl();
	                        String basePath = playlist != null ? playlist.getFolder() : null;
	                        String path = basePath != null && !"".equals(basePath) ? basePath + "/" + url : url;
	                        loader.execute(getAssets().openFd(path));
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        infoLoadTask = null;
	                        pendingItem = null;
                            if (handler != null) {
    	                        handler.post(new TrackInfoFallbackRunnableB(this, item));
    	                    }
	                    }
					} else {
						// Other non-live items are read by FileInfoTask from the URL.
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoLoadedHandler);
						infoLoadTask = fileInfoTask;
						fileInfoTask.execute(item.getUrl());
					}
				}
			} else {
                // With no pending item, an error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnableB(this));
                }
			}
		}
	}

	/**
	 * Each time the menu is prepared, this checks the submenu entries matching the stored shuffle
	 * and repeat modes; an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
		} else {
			subMenu = null;
		}
		if (subMenu != null) {
			MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL
					? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
		} else {
			subMenu = null;
		}
		if (subMenu != null) {
			int checkedItemId;
			switch (getRepeatMode()) {
			case OFF:
				checkedItemId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				checkedItemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				checkedItemId = R.id.repeat_mode_all;
				break;
			default:
				checkedItemId = R.id.repeat_mode_off;
				break;
			}
			MenuItem checkedItem = subMenu.findItem(checkedItemId);
			if (checkedItem != null) {
				checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed. After an EXPANDED status it expands again; after
	 * SAVED it loads the file with the 86,400,000 max age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio119300_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*3600*1000);
			}
		}
	}

	/**
	 * The list state is held until onResume applies it, then cleared, so it is applied only once.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		listState = inState.getParcelable("listState");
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The track info scroll offset is read from the live view only while that content is showing.
	 * Otherwise no offset is saved, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", refreshRequested);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.applyActionBarTheme(actionBar, themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service once. A bind already started by playTrack or by an earlier
		// onStart is not repeated.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, Audio119300.this, AudioService.class);
			intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service stays bound until onStop and loads this screen's cache.
		if (!cacheServiceBound) {
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, Audio119300.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
			// Each receiver is registered only when its field is null. onStop unregisters the
			// receivers and clears the fields, so each start registers every receiver once.
			if (audioReceiver == null) {
				IntentFilter audioFilter =
						new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
				audioFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
				audioFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
				audioFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
				audioFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
				audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
				audioReceiver = new Audio119300$AudioServiceReceiver(this);
				if (audioReceiver != null) {
					registerReceiver(audioReceiver, audioFilter);
				}
			}
			if (ringtoneReceiver == null) {
				IntentFilter ringtoneFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
				ringtoneFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
				ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
				ringtoneReceiver = new Audio119300$SetRingtoneReceiver(this);
				if (ringtoneReceiver != null) {
					registerReceiver(ringtoneReceiver, ringtoneFilter);
				}
			}
			if (playlistReceiver == null) {
				IntentFilter loaderFilter =
    						new IntentFilter("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaderFilter.addAction("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loaderFilter.addAction("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_SAVED");
				loaderFilter.addAction("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				loaderFilter.addAction("com.BelvaRix.Aghani.Audio119300.PlaylistManager.broadcast.ERROR");
				loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReceiver = new Audio119300$PlaylistManagerReceiver(this);
				if (playlistReceiver != null) {
					registerReceiver(playlistReceiver, loaderFilter);
				}
			}
			if (cacheReceiver == null) {
				IntentFilter cacheFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
				cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
				cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
				cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
				cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheReceiver = new Audio119300$AudioCacheServiceReceiver();
				cacheReceiver.activity = this;
				registerReceiver(cacheReceiver, cacheFilter);
			}
		// Controls refresh with whatever service is bound now; if none is bound yet, the seek bar
		// stays disabled.
		updateControls();
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist. When a track is loaded,
	 * the bar's maximum is the duration and its progress the position, in the units TimeFormatter
	 * formats, and -1 from either shows 0:00. While playing, progressUpdater is posted after 1000
	 * ms. A new seek listener is attached on each call.
	 */
	final void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view reference was
					// cleared, as playTrack and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECS);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this));
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio119300_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when the service is bound, or when a bind was started but has not completed.
		// Both flags are then cleared so the next onStart binds again.
		if (serviceBound || bindingStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// Cached view references are dropped, and later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		LifecycleHelper.onStop(this);
	}

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Gate for the receivers and controls: true only when a service is bound and the activity
	 * playlist reports it is playing from the service's playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isPlayingFrom(audioService.getPlaylist());
	}


	/**
	 * True when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE. On a device reporting NONE, the context menu leaves out the ringtone entry
	 * and setRingtone refuses TYPE_RINGTONE with a toast.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneIsAvailable;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phoneIsAvailable = true;
		} else {
			phoneIsAvailable = false;
		}
		return phoneIsAvailable;
	}


}
