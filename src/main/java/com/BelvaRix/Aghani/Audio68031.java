/*
 * Runs a track list screen where the user browses a playlist, plays tracks through a bound audio
 * service, manages a per-track download cache, and sets tracks as ringtone, notification or alarm
 * sounds. In onCreate the playlist is either built directly from resource arrays or, when it is
 * expandable, requested from a playlist manager service; the receiver classes finish that work
 * later by calling package-private methods here. onStart binds the audio and cache services and
 * registers four broadcast receivers, and onStop unbinds and unregisters all of them. Repeat mode
 * and play order live in shared preferences and are pushed to both the local and the service
 * playlist. The list position is saved on pause and restored whenever an adapter is installed.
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
import android.text.format.DateUtils;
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

public class Audio68031 extends SherlockListActivity implements
		android.view.View.OnClickListener {
	static boolean enabled = true;

	/**
	 * Player type value sent with the start, bind and play intents.
	 */
	static final int MP3_TYPE = 0;

	/**
	 * Name of the preference file that holds the repeat mode and play order; getRepeatMode and
	 * getPlaylistMode read it, and the two mode setters write it.
	 */
	static final String RESTORE_PLAYBACK_SHARED_PREFS = "com.BelvaRix.Aghani.AudioActivity";

	/**
	 * Keys in the activity's own preferences for the first visible row and its pixel offset.
	 * savePlaybackState writes them and restoreListState reads them.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String PLAYER_TYPE_KEY = "com.BelvaRix.Aghani.extra.PLAYER_TYPE";
	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * Offset between list positions and playlist indices. It is never reassigned in this class, so
	 * positions and indices coincide.
	 */
	private int listOffset = 0;

	private static HomeUpHelper styler = new HomeUpHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate looks it up once.
	 */
	int themeId = -1;

	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, after which
	 * it is cleared.
	 */
	private Parcelable listState = null;

	/**
	 * Playlist shown in the list. It may differ from the service's playlist, and isPlayingPlaylist
	 * checks that with isSameAs.
	 */
	Playlist playlist = null;
	AudioService audioService = null;
	private MenuItem refreshMenuItem;

	/**
	 * True for an expandable playlist, so the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	boolean loadingPlaylist = false;

	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
	 * the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * When set, restoreListState starts track 0 if the service is stopped, or paused on another
	 * playlist, and then clears the flag.
	 */
	boolean startPlaybackPending = false;
	private PlayerType preferredMode = PlayerType.STREAM;

	private Audio68031$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Last text passed to setTrackTitle. It survives recreation through the bundle, and the
	 * service receiver compares it with the no-track string.
	 */
	String statusText;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageView backgroundImage;

	/**
	 * Together with serviceBindingRequested, decides whether onStop must unbind the audio
	 * connection, including a bind that is still pending.
	 */
	boolean serviceBound = false;
	private boolean serviceBindingRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Audio68031$AudioServiceReceiver audioReceiver;
	private Audio68031$SetRingtoneReceiver ringtoneReceiver;
	private Audio68031$AudioCacheServiceReceiver cacheReceiver;
	AudioCacheService audioCacheService;
	/**
	 * cacheServiceBound and cacheBindPending play the same role for the cache connection.
	 */
	boolean cacheServiceBound;
	boolean cacheBindPending;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created with the activity on the main thread; track info results and errors are posted to it
	 * as runnables.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track info dialog state, saved in onSaveInstanceState and read back in onCreate so the
	 * dialog can be refilled after recreation.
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
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * URI compared by isNewMetadata; a live stream with this URI gets empty metadata and no new
	 * fetch.
	 */
	volatile String lastBadHtml;
	private MetadataFetchTask metadataTask;
	CacheStore cacheStore;
	private int lastRotation = -1;

    private ServiceConnection audioConnection = new Audio68031ServiceConnection(this);

    private ServiceConnection cacheConnection = new Audio68031CacheConnection(this);

	LoadingIndicator progressIndicator = new LoadingIndicator(new LoadingIndicatorCallback(this));

    /**
     * Posted one second after updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new Audio68031ProgressUpdater(this);

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Builds the "listening to" text for one item. Example: title "Song" with album "Album" and
	 * artist "Artist" gives "Song (Album, Artist)", followed by " " and the URI when the URI is
	 * shareable. With no title, only the URI is used, or "" when that is empty too. A null item
	 * gives "" as well; "" is returned without the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			desc = item.getTitle();
			if (desc != null && desc.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: no album, artist "A" and year "1999" give "Song (A, 1999)"; a year
				// alone gives "Song (1999)"; none of the three adds no brackets.
				if (hasAlbum || hasArtist || hasYear) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else {
						if (hasArtist) {
							desc += artist;
							if (hasYear) {
								desc += ", " + year;
							}
						} else {
							if (hasYear) {
								desc += year;
							}
						}
					}
					desc += ")";
				}
				if (item.isShareableUri()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.getUri();
				}
			} else {
				desc = item.getUri();
				if (desc == null || desc.length() <= 0) {
					desc = "";
				} else {
					desc = item.getUri();
				}
			}
		}
		// The listening_to format is applied only to a non-empty description, so callers can test
		// for "" and substitute their own text.
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this activity's playlist to the service before starting it, and uses the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE_KEY, MP3_TYPE);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is unbound or plays another playlist, prev only moves the local
				// selection and redraws the list, without starting playback; next works the same
				// way.
				boolean advanceLocalPlaylist = false;
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					advanceLocalPlaylist = true;
				}
				if (advanceLocalPlaylist) {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean advanceLocalPlaylist = false;
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					advanceLocalPlaylist = true;
				}
				if (advanceLocalPlaylist) {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL switches back to SEQUENTIAL; only SEQUENTIAL
				// switches to SHUFFLE.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					// change to 'repeat one track'
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// change to 'repeat all'
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// change to 'no repeat'
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		// Item ids carry the list position and group ids the action chosen in onCreateContextMenu;
		// listOffset turns the position into a playlist index.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case 1:
				// Each known group reports handled even when its feature flag blocks the action,
				// so the item is not passed on to the superclass.
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String listeningTo = describeItem(selectedItem);
							// describeItem returns "" for an item with neither title nor URI, and
							// the shared text then names the app instead.
							if (listeningTo.length() == 0) {
								listeningTo = getString(
										R.string.listening_to,
										ActivityHelper.getAppTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									listeningTo);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (!selectedItem.getTrackType().isLiveStream()) {
							trackInfoItem = selectedItem;
							showDialog(3);
						} else {
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				}
				handled = true;
				break;
			// Download and play goes through the bound cache service when there is one; otherwise
			// a DOWNLOAD intent with AUTOPLAY true is sent, which the cache receiver uses to start
			// the track once a matching broadcast carries that flag.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									selectedItem.getUri(), false,
									true);
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Same as group 11, but without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									selectedItem.getUri(), false,
									false);
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it this item does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both start the chosen track.
			case 14:
				playTrack(index);
				handled = true;
				break;
			case 15:
				playTrack(index);
				handled = true;
				break;
			// Pause (16) and stop (17) act only when the service plays this playlist and the
			// chosen row is its current track; autoplay is turned off before the intent is sent.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playingIndex = playlist.isSameAs(audioService.getPlaylist());
					if (playingIndex) {
						playingIndex = playlist.isCurrentIndex(index);
					}
					if (playingIndex) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingIndex = playlist.isSameAs(audioService.getPlaylist());
					if (playingIndex) {
						playingIndex = playlist.isCurrentIndex(index);
					}
					if (playingIndex) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			// Reset position seeks to 0 when the row is the service's current track of this
			// playlist, and in every case zeroes the cached progress if the cache service is
			// bound. The list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;
					boolean playingIndex = playlist.isSameAs(audioService.getPlaylist());
					if (playingIndex) {
						playingIndex = playlist.isCurrentIndex(index);
					}
					if (playingIndex) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(index), 0);
						}
						doRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUriAt(index), 0);
						doRefresh = true;
					}
					if (doRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}
		// Ids of -1 and unknown groups fall through to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// An inflated id of View.NO_ID leaves the id of the music_controls root
			// unchanged.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View contentView = controlsStub.inflate();
			// A null inflated view hides the stub; the control lookups below then find nothing and
			// are skipped.
			if (contentView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) contentView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure leaves the title with its default colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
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

		ImageButton theButton = (ImageButton) findViewById(R.id.prev);
		if (theButton != null) {
			theButton.setOnClickListener(this);
		}

		theButton = (ImageButton) findViewById(R.id.next);
		if (theButton != null) {
			theButton.setOnClickListener(this);
		}

		View theLayout = findViewById(R.id.indicator_shuffle_box);
		if (theLayout != null) {
			theLayout.setOnClickListener(this);
		}

		theLayout = findViewById(R.id.indicator_repeat_box);
		if (theLayout != null) {
			theLayout.setOnClickListener(this);
		}

		// The theme id is resolved only once per instance.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, styler.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();

		// Registering the list makes long presses call onCreateContextMenu with adapter menu info.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio68031_background_image);
		}
		boolean restoringTrackInfo = false;
		// Track info fields, the status text and the menu flags come back from the bundle written
		// in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// A pending playback request never survives into a new onCreate.
		startPlaybackPending = false;
		// When the manager is idle, the playlist is either requested from its saved file or, when
		// not expandable, built here straight from the resource arrays.
		if (!Audio68031_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio68031_track_types,
					R.array.Audio68031_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 while the track info dialog is open or being restored, and one day
				// in milliseconds otherwise; it reaches the manager as MAX_AGE_MILLISECS.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously with the stored modes, and
				// restoreListState installs the adapter at once.
				playlist = new PlaylistBuilder(this)
						.setId("Audio68031/playlist_487197_499528_68031")
						.fromResources(
								this,
								R.array.Audio68031_track_files,
								R.array.Audio68031_track_titles,
								R.array.Audio68031_track_descriptions,
								R.array.Audio68031_track_types)
						.setBuildMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();
				restoreListState(listView);
			}
		} else {
			// While a manager job runs, a fresh start still decides whether a refresh item is
			// needed; after recreation the bundle already holds both flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio68031_track_types,
						R.array.Audio68031_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				} else {
					needRefreshAction = false;
				}
			}
			// An expansion in progress shows the spinner now, or marks it pending until the
			// options menu exists.
			if (Audio68031_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		Display theDisplay = null;
		theDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (theDisplay != null) {
			lastRotation = theDisplay.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu comes from the list view registered in onCreate, which
		// supplies adapter menu info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.hasIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Each entry uses the list position as its id and its group as the action code
				// that onContextItemSelected switches on.
				menu.add(6, info.position, 0,
				R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a device reported as a phone; a missing telephony service
			// also counts as one.
			if (ringtoneEnabled && isTelephonyDevice()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			// The cache entries are offered only for a downloadable track that is not live.
			if (selectedItem != null && selectedItem.isDownloadable()
					&& !selectedItem.getTrackType().isLiveStream()) {
				// A cached file offers reset and delete, a running download offers cancel, and
				// otherwise both download entries appear. Without the cache service, isCached is
				// false and the download entries are shown.
				if (isCached(selectedItem.getUri())) {
					menu.add(18, info.position, 0,
							R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else if (audioCacheService != null && audioCacheService.getStatus(
						selectedItem.getUri()) == CacheState.DOWNLOADING) {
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
		Dialog dialog = null;
		// Dialog ids: 0 is the about dialog, 2 is track info with its view kept in trackInfoView
		// for onPrepareDialog, and 3 is an indeterminate progress dialog shown while metadata is
		// fetched.
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			// track info
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Audio68031TrackInfoOkListener(this))
					.setOnCancelListener(new Audio68031TrackInfoCancelListener(this));
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio68031TrackInfoProgressCancelListener(this));
			dialog = progressDialog;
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
		// The share provider gets its intent once, when the menu is created, so it describes the
		// track playing at that moment.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider
							.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(
							buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept only when a refresh action is needed; showProgressAction and
		// hideProgressAction swap its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// this will set the action view
				showProgressAction();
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
		// The pending track info task is cancelled and the item cleared, so no fetch state
		// outlives the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Clearing both drawables drops the background image's references before the view
		// reference is released.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int index = position + listOffset;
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
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so restoreListState can scroll back to it when
			// PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		// The shuffle cases leave handled false, so after the mode is set the item is also offered
		// to ActivityHelper and the superclass.
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		// Repeat changes apply only when a playlist exists; otherwise the item falls through to
		// the helpers.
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
			if (playlist != null && audioService != null && audioService.hasCurrentTrack()
					&& isPlayingPlaylist()) {
				// Subtracting listOffset turns the service's playlist index back into a list
				// position.
				getListView().setSelection(
						playlist.indexOf(audioService.getCurrentItem()) - listOffset);
				return true;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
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
		// Saving on every pause stores the scroll position, player state and current index, which
		// restoreListState later returns to.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each metadata section shows its heading, divider line and text only when its field
			// is non-empty; an empty title falls back to the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView theTitle = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (theTitle != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						theTitle.setText(trackInfoTitle);
					} else {
						theTitle.setText(getString(R.string.track_has_no_title));
					}
				}
				View theHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View theLine = trackInfoView.findViewById(R.id.artist_line);
				TextView theText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (theHeading != null) {
						theHeading.setVisibility(View.VISIBLE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.VISIBLE);
					}
					if (theText != null) {
						theText.setText(trackInfoArtist);
						theText.setVisibility(View.VISIBLE);
					}
				} else {
					if (theHeading != null) {
						theHeading.setVisibility(View.GONE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.GONE);
					}
					if (theText != null) {
						theText.setVisibility(View.GONE);
					}
				}
				theHeading = trackInfoView.findViewById(R.id.album_heading);
				theLine = trackInfoView.findViewById(R.id.album_line);
				theText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (theHeading != null) {
						theHeading.setVisibility(View.VISIBLE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.VISIBLE);
					}
					if (theText != null) {
						theText.setText(trackInfoAlbum);
						theText.setVisibility(View.VISIBLE);
					}
				} else {
					if (theHeading != null) {
						theHeading.setVisibility(View.GONE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.GONE);
					}
					if (theText != null) {
						theText.setVisibility(View.GONE);
					}
				}
				theHeading = trackInfoView.findViewById(R.id.year_heading);
				theLine = trackInfoView.findViewById(R.id.year_line);
				theText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (theHeading != null) {
						theHeading.setVisibility(View.VISIBLE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.VISIBLE);
					}
					if (theText != null) {
						theText.setText(trackInfoYear);
						theText.setVisibility(View.VISIBLE);
					}
				} else {
					if (theHeading != null) {
						theHeading.setVisibility(View.GONE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.GONE);
					}
					if (theText != null) {
						theText.setVisibility(View.GONE);
					}
				}
				theHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				theLine = trackInfoView.findViewById(R.id.shoutcast_line);
				theText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (theHeading != null) {
						theHeading.setVisibility(View.VISIBLE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.VISIBLE);
					}
					if (theText != null) {
						theText.setText(trackInfoShoutcast);
						theText.setVisibility(View.VISIBLE);
					}
				} else {
					if (theHeading != null) {
						theHeading.setVisibility(View.GONE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.GONE);
					}
					if (theText != null) {
						theText.setVisibility(View.GONE);
					}
				}
				theHeading = trackInfoView
						.findViewById(R.id.description_heading);
				theLine = trackInfoView.findViewById(R.id.description_line);
				theText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (theHeading != null) {
						theHeading.setVisibility(View.VISIBLE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.VISIBLE);
					}
					if (theText != null) {
						theText.setText(trackInfoDescription);
						theText.setVisibility(View.VISIBLE);
						final ScrollView theScroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (theScroller != null) {
							// The scroll runnable is posted, so it runs on a later pass of the
							// main queue after this layout change.
							theScroller.post(new TrackInfoScrollRunnable(this, theScroller));
						}
					}
				} else {
					if (theHeading != null) {
						theHeading.setVisibility(View.GONE);
					}
					if (theLine != null) {
						theLine.setVisibility(View.GONE);
					}
					if (theText != null) {
						theText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem selectedItem = trackInfoItem;
			if (selectedItem != null) {
				// For live streams, metadata is fetched only when the URI differs from
				// lastBadHtml. Otherwise the dialog is filled with empty metadata and nothing
				// is fetched.
				if (selectedItem.getTrackType().isLiveStream()) {
					// if uri has changed
					if (isNewMetadata(selectedItem.getUri())) {
						trackInfoItem = selectedItem;
						StreamMetadataListener listener = new StreamMetadataListener(this,
								selectedItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(selectedItem.getUri());
					} else {
						applyTrackInfo(selectedItem, StreamMetadata.empty());
					}
				} else {
					// Example: for a non-live asset, folder "music" and URI "a.mp3" open
					// "music/a.mp3"; non-asset URIs are read by FileInfoTask.
					trackInfoItem = selectedItem;
					FileInfoListener listener = new FileInfoListener(this,
							selectedItem);
					if (selectedItem.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(listener);

						trackInfoTask = task;
						String path = null;
						try {
							path = selectedItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio68031TrackInfoErrorRunnable(this,
										selectedItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroup = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu submenu = shuffleGroup.getSubMenu();
			if (submenu != null) {
				// The radio items are checked from the stored modes each time the menu opens, not
				// from the playlist object.
				PlayOrder mode = getPlaylistMode();
				int menuItemId = -1;
				if (mode == PlayOrder.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem selectedModeItem = submenu.findItem(menuItemId);
				if (selectedModeItem != null) {
					selectedModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatGroup = menu
				.findItem(R.id.repeat_mode);
		if (repeatGroup != null) {
			SubMenu submenu = repeatGroup.getSubMenu();
			if (submenu != null) {
				int menuItemId = -1;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
				}
				MenuItem selectedModeItem = submenu.findItem(menuItemId);
				if (selectedModeItem != null) {
					selectedModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's saved status decides: EXPANDED expands again,
		// SAVED loads with a one-day max age, and any other status keeps the current list.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio68031_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);

		listState = in.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved scroll state is applied once and then dropped, so a later resume keeps the
		// current position.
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

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the track info dialog is showing; otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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

		bundle.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		preferredMode = PodcastPreferences.getPlayerType(this);
		// start service
		if (!serviceBound && !serviceBindingRequested) {
			// The flag blocks a second bind while the first is pending; onStop unbinds in either
			// state.
			serviceBindingRequested = true;
			Intent service = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this,
					AudioService.class);
			service.putExtra(PLAYER_TYPE_KEY, MP3_TYPE);
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}
		// bind the cache service, which loads this screen's cache
		if (!cacheServiceBound) {
			// Setting the pending flag before binding lets onStop unbind a cache connection that
			// has not connected yet.
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Each receiver is created only when null, and onStop unregisters and nulls all four, so
		// every start registers a fresh set.
		if (audioReceiver == null) {
			intentFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio68031$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver,
						intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter(
					"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio68031$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (playlistReceiver == null) {
			intentFilter = new IntentFilter(
					"com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio68031$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver,
						intentFilter);
			}
		}
		if (cacheReceiver == null) {
			intentFilter = new IntentFilter(
					"com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The activity field must be set before registration, because the cache receiver's
			// onReceive uses it without a null check.
			cacheReceiver = new Audio68031$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver,
					intentFilter);
		}
		// If the service is not connected yet, this call only disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Fills the track info fields for a live stream. Example: title "Radio" and song "Tune" give
	 * "Radio", two line separators, then "Tune". The shoutcast block lists online or offline
	 * status, current listeners, peak, maximum and bitrate, one per line. Null or the shared empty
	 * metadata leaves only the item title and an empty block. Artist, album and year are always
	 * cleared.
	 */
	void fillStreamTrackInfo(AudioItem selectedItem,
			StreamMetadata streamMetadata) {
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = selectedItem.getTitle() + lineSeparator
						+ lineSeparator + streamMetadata.getSongTitle();
			} else {
				trackInfoTitle = selectedItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(streamMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							streamMetadata.getCurrentListeners(),
							streamMetadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							streamMetadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							streamMetadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							streamMetadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = selectedItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedItem.getDescription();
	}

	/**
	 * Clears the pending fetch state and posts a runnable carrying the item and metadata to the
	 * handler, so the dialog update runs on the main thread.
	 */
	void applyTrackInfo(AudioItem selectedItem,
			StreamMetadata streamMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Audio68031TrackInfoRunnable(this,
					selectedItem, streamMetadata));
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, with maxAge as MAX_AGE_MILLISECS; the
	 * playlist receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAge) {
		Intent msgIntent = new Intent(
				"com.BelvaRix.Aghani.Audio68031.PlaylistManager.action.LOAD", null, this,
				Audio68031_PlaylistManager.class);
		msgIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68031_playlist.json");
		msgIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
	}

	/**
	 * Gives the manager a new playlist with only id, load mode and the stored modes set, together
	 * with the resource array ids to fill it and a request to save afterwards. The spinner stays
	 * up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68031.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68031_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio68031/playlist_487197_499528_68031")
				.setBuildMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio68031_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68031_track_files);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68031_track_titles);
			intent
					.putExtra(
							"com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio68031_track_descriptions);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68031_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
					"Audio68031_playlist.json");
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressAction();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}
	}

	/**
	 * Also clears any pending spinner request, so a later onCreateOptionsMenu does not show the
	 * spinner again.
	 */
	final void hideProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI never starts a fetch.
	 */
	boolean isNewMetadata(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * A URI counts as cached only when the cache service is bound and the file at its cache path
	 * exists; with the service unbound, every item reads as uncached.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Installs or updates the adapter for the current playlist, then scrolls to the saved first
	 * row and offset from savePlaybackState.
	 */
	void restoreListState(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio68031));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_INDEX, 0);
				int top = prefs.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A stopped service starts track 0; a service paused on this same playlist is left
				// paused.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasCurrentPlaylist)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it when the playlists match.
	 */
	void swapServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.resetCache();
				// When the service's playlist equals the activity's current one, the index is left
				// alone. Otherwise only a playlist that isSameAs the new one carries its index
				// over, and any other makes the method return without touching the service.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept if it still points at the service's current item;
					// otherwise that item is looked up in the new playlist by identity, then by
					// URI, giving -1 when the service has no item.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areEqual(oldPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index outside the new playlist, including -1, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.hasIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Requires mounted external storage and a playlist item that is not a live stream, and the
	 * ringtone type also needs a telephony device. The work goes to SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type; each failure shows a toast that
	 * names the sound type.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.hasIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						if (isTelephonyDevice()
								|| type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							intent
									.putExtra(
											"com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER",
											playlist
													.getFolder());
							intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);

						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// media is not mounted
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist to index, reads the item from the adapter at the same position, and asks
	 * the service to play that index on this playlist with autoplay off. The list adapter must
	 * already be set.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes the next updateSeekBar reload the now-playing text
				// from the service.
				trackTitleText = null;

				// Without a bound service, the play intent is also used to bind it; otherwise the
				// seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBindingRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes update a single toast; null or empty text shows
	 * nothing.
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

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * setRingtone passes only the three RingtoneManager types handled here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String retVal = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			retVal = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			retVal = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			retVal = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retVal;
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so saved state and the receiver
	 * checks still see the latest text.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Returns the stored repeat mode, or OFF when none is stored. The playlist, service and OFF
	 * fallbacks are reached only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				RESTORE_PLAYBACK_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(
					Audio68031.REPEAT_MODE_KEY, RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for play order, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences(
				RESTORE_PLAYBACK_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			mode = PlayOrder.valueOf(prefs.getString(
					Audio68031.PLAYLIST_MODE_KEY, PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset; for example, row 12 scrolled 30 px up
	 * gives index 12 and top -30. With a playlist, its player state and current index are stored
	 * too. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		ListView list = getListView();
		int index = list.getFirstVisiblePosition();
		View view = list.getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The receivers use this to ignore playback of any other playlist.
	 */
	final boolean isPlayingPlaylist() {
		boolean retVal = false;
		if (audioService != null && playlist != null) {
			retVal = playlist.isSameAs(audioService.getPlaylist());
		}
		return retVal;
	}

	/**
	 * A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE means no
	 * telephony.
	 */
	private boolean isTelephonyDevice() {
		boolean retVal = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Acts only once currentTimeText has been looked up, and makes the elapsed time visible again.
	 */
	void stopProgressIndicator() {
		if (progressIndicator != null && currentTimeText != null) {
			progressIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	void startProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call. When this playlist is playing, sets max, position
	 * and time texts (-1 shows 0:00), posts progressUpdater after one second while playing,
	 * installs the seek listener and syncs the buttons. Otherwise it only disables the bar.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded only when its view reference was cleared, which
					// playTrack and onStop arrange.
					if (trackTitleText == null) {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar
						.setOnSeekBarChangeListener(new Audio68031SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores the mode for
	 * getRepeatMode. Menu callers pass a null message, so no toast is shown for them.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		// save repeat mode in shared prefs
		SharedPreferences prefs = getSharedPreferences(
				RESTORE_PLAYBACK_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the order on both playlists and shuffles the local one for SHUFFLE. The service's
	 * playlist is shuffled as well only when its content differs from the local one, so shared
	 * content is not shuffled a second time.
	 */
	private void setPlaylistMode(PlayOrder order, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist localPlaylist = null;
		if (audioService != null) {
			localPlaylist = audioService.getPlaylist();
		}
		if (localPlaylist != null) {
			localPlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null && localPlaylist.hasSameContent(playlist)) {
					shuffle = false;
				}
				if (shuffle) {
					localPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);

		// save playlist mode in shared prefs
		SharedPreferences prefs = getSharedPreferences(
				RESTORE_PLAYBACK_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(PlayOrder order) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * plays this playlist.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isActualPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActualPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActualPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist just before the service is started.
	 */
	final void savePlaylist() {
		Intent msgIntent = new Intent(
				"com.BelvaRix.Aghani.Audio68031.PlaylistManager.action.SAVE", null, this,
				Audio68031_PlaylistManager.class);
		msgIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68031_playlist.json");
		Audio68031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Builds a share intent describing the current audio item.
	 */
	private Intent buildShareIntent() {
		// With a current service track, the text is the now-playing title (skipped when it reads
		// no-track) plus a shareable URI; otherwise the playlist's current item is described.
		// Example: title "Song" and a shareable URI give listening_to of "Song", then a space and
		// the URI. When nothing is found, the app title is shared.
		String listeningTo = "";
		if (audioService != null
				&& audioService
						.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShareableUri()) {
				String itemUri = item.getUri();
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += itemUri;
			}
		} else {
			if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				listeningTo = describeItem(item);
			}
		}
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					ActivityHelper.getAppTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	/**
	 * Shows the spinner on the refresh item, or records a pending request when the menu is not
	 * built yet; onCreateOptionsMenu honours that request.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		boolean shouldSave = playlistExpandable
				&& !Audio68031_PlaylistManager.isSavingOrExpanding(this);
		if (shouldSave) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinding also covers a bind still pending, matching the flags set in onStart and
		// playTrack.
		if (serviceBound || serviceBindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindingRequested = false;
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
		// Dropping these view references makes setTrackTitle and updateSeekBar look the views up
		// again after the next start.
		trackTitleText = null;
		seekBar = null;
		hideProgressAction();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
