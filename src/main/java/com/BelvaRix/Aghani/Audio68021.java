/*
 * Shows one fixed audio playlist as a list and drives a bound AudioService for playback and an
 * AudioCacheService for downloads. From each row a user can play a track, set it as a ringtone,
 * notification or alarm sound, share it, view its track info, or manage its cached copy. When the
 * track list is expandable, Audio68021_PlaylistManager loads, expands and saves the playlist, and
 * its broadcasts install the result through PlaylistManagerReceiver. Otherwise onCreate builds the
 * playlist from resource arrays. onStart binds both services and registers four receivers, and
 * onStop undoes all of it and saves an expandable playlist. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local playlist and the service.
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

public class Audio68021 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog id for the about box, built by AboutDialogFactory in onCreateDialog. It shares the
	 * showDialog id space with TRACK_INFO_DIALOG (2) and GETTING_TRACK_INFO_DIALOG (3), so the
	 * three values must stay distinct.
	 */
	protected static final int ABOUT_DIALOG = 0;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, except STATE_LIST,
	 * which onRestoreInstanceState reads. Renaming a key on only one side silently drops that
	 * piece of state when the activity is recreated.
	 */
	private static final String 
		STATE_LIST = "listState",
		
		KEY_LAST_BAD7_HTML = "LastBad7Html",
		KEY_GETTING_TRACK_INFO = "GettingTrackInfo",
		KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
		KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
		KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
		KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
		KEY_TRACK_INFO_YEAR = "TrackInfoYear",
		KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
		KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
		KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY",
		KEY_REFRESH_NEEDED = "NeedRefreshAction",
		KEY_PROGRESS_SHOWING = "StartProgressWhenActionReady",
		KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable",
		KEY_STATUS_TEXT = "StatusText";
	/**
	 * Preferences file holding the shuffle and repeat modes as enum constant names.
	 * getPlaylistMode and getRepeatMode turn them back into enums with valueOf, so a stored name
	 * must match an existing constant.
	 */
	private static final String PREFS_NAME = "com.BelvaRix.Aghani.AudioActivity";
	private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name sent to the playlist manager for load, save and expand alike, so all three work on
	 * the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio68021_playlist.json";
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Wait dialog shown while track info is fetched. Its onPrepareDialog branch is what starts the
	 * fetch, so showDialog with this id launches the work.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	// Used for context (long-click) menu groups
	private static final int MENU_ADD_TO_RINGTONES = 1;
	/**
	 * Each MENU_ value is used as a context-menu group id, while the item id carries the row
	 * position. onContextItemSelected switches on the group. MENU_NEXT is the entry labelled as
	 * resetting the playback position, and it is offered only for cached tracks.
	 */
	private static final int MENU_ADD_TO_NOTIFICATION_SOUNDS = 2;
	private static final int MENU_ADD_TO_ALARM_SOUNDS = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE = 11;
	private static final int MENU_NO_CACHE = 12;
	private static final int MENU_CANCEL_CACHE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_REPLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_NEXT = 18;
	private static final int MENU_DELETE_CACHE = 19;
	
	private static boolean firstRun = true;
	/**
	 * Static, so one instance serves every activity instance. onCreate asks it whether the action
	 * bar shows home as up.
	 */
	private static HomeUpHelper themeHelper = new HomeUpHelper();
	/**
	 * -1 means not yet chosen; onCreate replaces it with ActivityHelper.getThemeId. It feeds
	 * the action bar style and the app name used in share text.
	 */
	int themeId = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset. It stays null until the dialog is
	 * first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text. It is refreshed from the dialog's scroll view only
	 * while info is showing, and it survives recreation through KEY_TRACK_INFO_SCROLLY.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown in the track-info dialog, filled by applyTrackInfo and kept in the bundle. For
	 * each one except the title, onPrepareDialog hides the heading, divider and text when the
	 * value is null or empty.
	 */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	/**
	 * Restored from the bundle. While it is true, onPrepareDialog fills the info view, and
	 * onCreate reloads an expandable playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showing the wait
	 * dialog. A non-null value is saved in the bundle and makes onCreate treat track info as
	 * showing. showTrackInfo and the asset-open failure path clear it.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; onDestroy cancels it and showTrackInfo forgets it.
	 */
	InfoTask infoTask;
	/**
	 * Single toast created on first use by showToast and then reused with new text.
	 */
	private Toast toast = null;
	/**
	 * Refresh task replaced by refreshCacheStates and cancelled in onStop.
	 */
	private CacheStatusRefreshTask cacheSyncTask;
	/**
	 * isDifferentTrack compares a live-stream URI against this value, and a match skips the
	 * metadata fetch. Declared volatile so a write made on another thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * onStart binds only when neither serviceBound nor bindPending is set. bindPending stops a
	 * second bindService while one is in flight, and onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Feature switches that start true. Each one decides whether its context-menu entry is added,
	 * and onContextItemSelected checks it again before acting. shareMenuEnabled instead decides
	 * whether the action-bar share item stays.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when Playlist.isExpandable says the resource track list needs the playlist manager. In
	 * that case the playlist arrives by broadcast instead of being built in onCreate, onStop saves
	 * it and onRestart reloads or re-expands it. It is also kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set through the service connections once bound. onDestroy nulls audioService, so callers
	 * here test these fields for null before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	CacheStore cacheStore;
	Playlist playlist;
	boolean cacheServiceBound = false;
	boolean cacheBindPending;
	boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private int rotation = -1;
	
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle so the title survives
	 * recreation, and AudioServiceReceiver compares it with the no_track string.
	 */
	String statusText;
	/**
	 * When true, bindPlaylistAdapter may restart playback at track 0 and then clears it. onCreate
	 * resets it to false.
	 */
	boolean needsSync;
	/**
	 * Pending request to show the refresh spinner, kept until the refresh action item exists (see
	 * showProgress).
	 */
	private boolean progressShowing;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indices, and subtracted again when scrolling to the
	 * index of a playlist item.
	 */
	private int listOffset;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	
	/**
	 * Both connections are bound in onStart and unbound in onStop; playTrackAt may also bind the
	 * audio one.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection22(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection22(this);
	
	/**
	 * Started when the player pauses and stopped by stopTicker.
	 */
	LoadingIndicator progressTicker = new LoadingIndicator(new CursorBlinkRunnable2(this));

	/**
	 * Posted by refreshSeekBar one second later while the service is playing.
	 */
	Runnable seekBarUpdater = new PrimaryProgressUpdaterRunnable(this);
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
    }

	@Override
	public void onClick(final View v) {
		if (null != v) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play button pressed
				if (audioService != null) {
					// Hands this screen's playlist to the service before the play intent, so the
					// service plays this list. The track index sent is the playlist's current one,
					// or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				// Pause button pressed
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				// Stop button pressed
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Prev button pressed
				Intent intent = null;
				// When the service already plays this list, it does the step. Otherwise only the
				// local selection moves and the list is redrawn to show it. With no playlist at
				// all, a toast reports the error.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				Intent intent = null;
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggle playlist shuffle mode
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the new
				// mode, updates the icon and toasts the matching message.
				RepeatMode nextMode = RepeatMode.OFF;
				// Toggle repeat mode
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						nextMode = RepeatMode.ONE_TRACK;
						setRepeatMode(nextMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						nextMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						nextMode = RepeatMode.OFF;
						setRepeatMode(nextMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean touched = false;
		final int itemId = item.getItemId();
		
		// An item id of -1 carries no row, so the item goes to the superclass. Otherwise the id is
		// the row position set in onCreateContextMenu, and adding listOffset gives the playlist
		// index: row 3 with offset 0 is index 3.
		if (itemId != -1) {
			final int logTrackIndex = listOffset + itemId;
			switch (item.getGroupId()) {
	            case MENU_ADD_TO_RINGTONES:
	            	// With the switch off, the choice is still consumed (touched stays true) and
	            	// nothing happens. The same holds for the notification, alarm and share cases.
	            	if (ringtoneEnabled) {
		            	setRingtoneOfType(logTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_ADD_TO_NOTIFICATION_SOUNDS:
	            	if (notificationEnabled) {
		            	setRingtoneOfType(logTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_ADD_TO_ALARM_SOUNDS:
	            	if (alarmEnabled) {
		            	setRingtoneOfType(logTrackIndex, RingtoneManager.TYPE_ALARM);
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_SHARE:
	            	if (shareEnabled) {
	            		Intent i = null;
	            		if (playlist != null) {
	            			final AudioItem audioItem = playlist.getItem(logTrackIndex);
	            			if (audioItem != null) {
		            			String trackDescription = buildTrackDescription(audioItem);
								// An item with neither title nor URI gives an empty description,
								// which falls back to listening_to with the app title.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, trackDescription);
	            			} else {
	            				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            			}
	            		} else {
	            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            		}
	            		
						if (null != i) {
							startActivity(i);
						}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_TRACK_INFO:
	            	if (playlist != null) {
	            		final AudioItem infoItem = playlist.getItem(logTrackIndex);
	            		if (null != infoItem) {
	            			infoItem.getTrackType().isLiveStream();
	            			// The item must be stored before showDialog, because the wait dialog's
	            			// onPrepareDialog reads pendingInfoItem to decide what to fetch.
	            			pendingInfoItem = infoItem;
	            			showDialog(GETTING_TRACK_INFO_DIALOG);
	            		}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_CACHE:
	            	if (playlist != null) {
	            		final AudioItem audioItem = playlist.getItem(logTrackIndex);
	            		// Live streams and items that are not cacheable are ignored. With a bound
	            		// cache service the download is requested directly. Otherwise a DOWNLOAD
	            		// intent starts the service with the same URI and an AUTOPLAY flag, and
	            		// the direct call's third argument matches that flag.
	            		if (null != audioItem && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(audioItem.getUri(), false, true);
	            			} else {
	            				final Intent i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            				i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
	            				i.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
	            				startService(i);
	            			}
	            		}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            // Same path as MENU_CACHE, but with autoplay off, so the track is only downloaded.
	            case MENU_NO_CACHE:
	            	if (playlist != null) {
	            		final AudioItem audioItem = playlist.getItem(logTrackIndex);	
	            		if (null != audioItem && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(audioItem.getUri(), false, false);
	            			} else {
	            				final Intent i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            				i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
	            				i.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
	            				startService(i);
	            			}
	            		}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
	            case MENU_CANCEL_CACHE:
	            	// Cancelling needs a bound cache service; without one the choice is consumed
	            	// and nothing happens.
	            	if (playlist != null && cacheService != null) {
	            		final AudioItem audioItem = playlist.getItem(logTrackIndex);
	            		if (audioItem != null) {
	            			cacheService.cancelDownload(audioItem.getUri());
	            		}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
				case MENU_PLAY:
					// Play and replay both restart the chosen row through playTrackAt.
					playTrackAt(logTrackIndex);
					
					touched = true;
					break;
					
	            case MENU_REPLAY:
	            	playTrackAt(logTrackIndex);
	            	
	            	touched = true;
	            	break;
	
				case MENU_PAUSE:
					// Acts only when the row is the current track of the very list the service
					// plays; any other row is ignored. Auto resume is switched off before the
					// pause intent is sent. MENU_STOP below follows the same rule.
					if (audioService != null && playlist != null) {
						final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						final boolean sameTrack = sameList && playlist.isCurrentIndex(logTrackIndex);
						if (sameTrack) {
							audioService.applyPlaylist();
							audioService.setAutoResume(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
									
					touched = true;
					break;
	
	            case MENU_STOP:
	            	if (audioService != null && playlist != null) {
						final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						final boolean sameTrack = sameList && playlist.isCurrentIndex(logTrackIndex);
						if (sameTrack) {
	            			audioService.applyPlaylist();
	            			audioService.setAutoResume(false);
	            			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            			startService(stopIntent);
						}
	            	}
					
					touched = true;
					break;
	
	            case MENU_NEXT:
	            	if (audioService != null && playlist != null) {
						final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						final boolean sameTrack = sameList && playlist.isCurrentIndex(logTrackIndex);
						// For the row the service is on, the service's start position is reset to
						// 0 along with the cache's saved progress. For any other row, only the
						// cache progress is reset, which needs the cache service.
						boolean changed;
						// The list is redrawn only when a position was reset.

						if (sameTrack) {
		            		audioService.applyPlaylist();
		            		audioService.setAutoResume(false);
		            		audioService.setStartPosition(0);
		            		if (cacheService != null) {
			            		cacheService.setProgress(playlist.getEntryAt(logTrackIndex), 0);
		            		}
		            		changed = true;
						} else if (cacheService != null) {
		            		cacheService.setProgress(playlist.getEntryAt(logTrackIndex), 0);
		            		changed = true;
						} else {
							changed = false;
						}
						
						if (changed) {
	            			final BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
						}
	            	}
					
					touched = true;
					break;
					
	            // As with downloading, the delete goes straight to a bound cache service, or
	            // through a DELETE intent that starts it when it is not bound.
	            case MENU_DELETE_CACHE:
	            	if (playlist != null) {
	            		final AudioItem audioItem = playlist.getItem(logTrackIndex);
	            		if (audioItem != null) {
	            			if (cacheService != null) {
	            				cacheService.deleteCache(audioItem.getUri());
	            			} else {
	            				final Intent i = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            				i.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioItem.getUri());
	            				startService(i);
	            			}
	            		}
	            	}
	            	
	            	touched = true;
	            	break;
	            	
				default:
					touched = super.onContextItemSelected(item);
					break;
			}
		} else {
			touched = super.onContextItemSelected(item);
		}
		
		return touched;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showTrackInfo = false;
		
		setContentView(R.layout.audio_list);
		
		// Inflates the player controls into the stub. setInflatedId(NO_ID) makes the inflated
		// layout keep its own id, so lookups such as R.id.play work on it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTextView = (TextView)inflated.findViewById(R.id.track_title); 
				if (trackTextView != null) {
					try {
						trackTextView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (final IllegalArgumentException e) {
						// keep the default text color
					}
				}
			}
		}
		
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility later. The other controls only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shufflePlaylistBox = findViewById(R.id.indicator_shuffle_box);
		if (shufflePlaylistBox != null) {
			shufflePlaylistBox.setOnClickListener(this);
		}
		final View repeatModeBox = findViewById(R.id.indicator_repeat_box);
		if (repeatModeBox != null) {
			repeatModeBox.setOnClickListener(this);
		}
		
		// Resolved only once per instance; -1 marks the theme as not yet chosen.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
		
		final ListView listView = this.getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68021_background_image);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			
			// A fetch still pending at save time counts as showing info, so the playlist below is
			// reloaded with a max age of 0.
			pendingInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingInfoItem != null) {
				showTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
						
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressShowing = savedInstanceState.getBoolean(KEY_PROGRESS_SHOWING);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		// needsSync starts false on every create.
		needsSync = false;
		
		// When the playlist manager is idle, an expandable list is loaded from its saved file, and
		// the manager's broadcast then installs it. A fixed list is built from the four resource
		// arrays right here and bound at once.
		if (!Audio68021_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio68021_track_types, R.array.Audio68021_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist, forcing a reload while track info is showing
				final long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Shuffle and repeat modes come from preferences, so the rebuilt list keeps the
				// user's choices.
				playlist = new PlaylistBuilder(this).setPath("Audio68021/playlist_487197_499528_68021").fromResources(
						this, 
						R.array.Audio68021_track_files,
						R.array.Audio68021_track_titles,
						R.array.Audio68021_track_descriptions,
						R.array.Audio68021_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(getClass().getName()).build();
				
				bindPlaylistAdapter(listView);
			}
		} else {
        	// PlaylistManager is running
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio68021_track_types, R.array.Audio68021_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio68021_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// The hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        WindowHelper.apply(this);
		
		// The display rotation is recorded once per create.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Sends the chosen track to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type. It requires mounted external storage, a playlist, a valid index and a
	 * track that is not a live stream, and each failed check shows its own toast.
	 */
	private void setRingtoneOfType(final int idx, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(idx)) {
					audioItem = playlist.getItem(idx);
	        	}
				
	        	if (audioItem != null) {
	        		if (audioItem.getTrackType().isLiveStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	        		} else {
		        		// Only the ringtone type needs a phone. On a device reporting
		        		// PHONE_TYPE_NONE, TYPE_ALARM still goes through, while TYPE_RINGTONE
		        		// shows the unable_to_set_ringtone_on_wifi toast.
		        		if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
		            		final Intent i = new Intent(this, SetRingtoneService.class);
		            		i.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", audioItem);
		            		i.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		            		i.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
		            		startService(i);
		        		} else {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		}
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			} else  {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added with the row position as their id, not the playlist index;
		// onContextItemSelected adds listOffset back. The header and entries appear only for a
		// valid playlist index.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int idx = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(idx)) {
			AudioItem audioItem = null;
			audioItem = playlist.getItem(idx);
        	if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item could be read; otherwise the header
				// falls back to a generic title.
				menu.add(MENU_TRACK_INFO, info.position,  0, R.string.audio_context_menu_track_info);
        	} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
	        if (ringtoneEnabled && isPhoneAvailable()) {
	    	 	menu.add(MENU_ADD_TO_RINGTONES, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
		        menu.add(MENU_ADD_TO_NOTIFICATION_SOUNDS, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	        	menu.add(MENU_ADD_TO_ALARM_SOUNDS, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	        	menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
	        }
	        // The cache entries are offered only for a cacheable track that is not live.
	        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
	        	// A file at the cache service's path for the URI counts as cached, which offers
	        	// reset and delete. Otherwise, a download in progress offers cancel, and anything
	        	// else offers download-and-play and download-only.
	        	if (isCached(audioItem.getUri())) {
	        		menu.add(MENU_NEXT, info.position, 0, R.string.audio_context_menu_reset_position);
	        		menu.add(MENU_DELETE_CACHE, info.position, 0, R.string.audio_context_menu_delete_from_cache);
	        	} else if (cacheService != null && cacheService.getStatus(audioItem.getUri()) == CacheState.DOWNLOADING) {
	        		menu.add(MENU_CANCEL_CACHE, info.position, 0, R.string.audio_context_menu_cancel_download);
	        	} else {
	        		menu.add(MENU_CACHE, info.position, 0, R.string.audio_context_menu_download_and_play);
	        		menu.add(MENU_NO_CACHE, info.position, 0, R.string.audio_context_menu_download);
	        	}
	        }
		}
	}
	
    @Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
        switch(id) {
        	case ABOUT_DIALOG:
        		dialog = AboutDialogFactory.createAboutDialog(this);
        		break;
        		
        	case TRACK_INFO_DIALOG:
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState need
				// it. A managed dialog is created once per id and reused, and onPrepareDialog
				// refills it before each showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		
        		dialog = new AlertDialog.Builder(this)
                	.setTitle(R.string.track_info_dialog_title)
                	.setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new ClearDialogFlagOnClick(this))
                	.setOnCancelListener(new ClearDialogFlagOnCancel(this))
                	.create();
        		break;

        	case GETTING_TRACK_INFO_DIALOG:
        		// Indeterminate wait dialog; cancelling it runs CancelLoadOnDismiss.
        		final ProgressDialog waitDialog = new ProgressDialog(this);
        		dialog = waitDialog;
    		    waitDialog.setMessage(getString(R.string.getting_track_info));
    		    waitDialog.setIndeterminate(true);
    		    waitDialog.setOnCancelListener(new CancelLoadOnDismiss(this));
        		break;
        		
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share intent is built when the menu is created, so the provider offers the track
		// current at that moment.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					// The provider keeps its share-target history in this file.
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					final Intent i = buildShareIntent();
					shareProvider.setShareIntent(i);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The default menu is added after the screen's own. The refresh item is kept only when a
		// refresh is needed, and a spinner requested before the menu existed is shown now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// A fetch still running is cancelled and its item dropped, so nothing is delivered to a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        final int logTrackIndex = listOffset + position;
        // A negative index is ignored; the superclass is called in both cases.
        if (logTrackIndex >= 0) {
			playTrackAt(logTrackIndex);
        }
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
		boolean touched = false;
        switch (item.getItemId()) {
            case R.id.stop:
            	// Stop the player
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, Audio68021.this, audioService.getClass()));
            	}
            	touched = true;
            	break;
            case R.id.refresh:
            	saveListPosition();
            	expandPlaylist();
            	
            	touched = true;
            	break;
            case R.id.share:
            	final Intent i = buildShareIntent();
            	startActivity(i);
            	
            	touched = true;
            	break;
            // The shuffle items leave touched false after setting the mode, so the item still
            // reaches ActivityHelper and then the superclass.
            case R.id.shuffle_mode_on:
            	setPlaylistMode(PlayOrder.SHUFFLE, null);
            	
            	touched = false;
            	break;
            case R.id.shuffle_mode_off:
            	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            	
            	touched = false;
            	break;
            case R.id.repeat_mode_off:
            	// Repeat items are handled only when there is a playlist; otherwise they fall
            	// through to the helpers.
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                	
                	touched = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                	
                	touched = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	
                	touched = true;
            	}
            	break;
            case R.id.goto_current_track:
            	// Scrolls to the track that the service plays from this playlist; otherwise the
            	// toast tells there is none.
            	if (playlist != null) {
            		final AudioService svc = audioService;
            		if (svc != null && svc.hasCurrentTrack() && isPlayingThisPlaylist()) {
            			// Converts the playing item's playlist index to a list position by
            			// subtracting listOffset.
            			getListView().setSelection(playlist.indexOf(svc.getCurrentItem()) - listOffset);
            			return true;
            		}
            	}
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	
            	touched = true;
            	break;
            default:
            	touched = false;
            	break;
        }
        
        // Items not handled above go to ActivityHelper first and then to the superclass.
        if (!touched) {
        	touched = ActivityHelper.handleOptionsItem(this, item);
        }
        if (!touched) {
        	touched = super.onOptionsItemSelected(item);
        }
        
        return touched;
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		
		// Saves the scroll position and the current track whenever the screen leaves the
		// foreground.
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The title always shows, falling back to track_has_no_title. Artist, album, year,
			// shoutcast and description each show their heading, divider and text only when the
			// value is non-empty, and hide all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted to the scroll view, so it runs on a later pass of the UI
							// thread, after this method has set the description text.
							sv.post(new ScrollToPositionRunnable4(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				final boolean isStream = item.getTrackType().isLiveStream();
				// A live stream gets its metadata from MetadataFetchTask with the URI. If the URI
				// equals lastBadHtml, no task runs and the info is shown at once with empty
				// metadata.
				if (isStream) {
					if (isDifferentTrack(item.getUri())) {
						pendingInfoItem = item;
						final TrackLoadListener loadListener = new TrackLoadListener(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(loadListener);
						infoTask = task;
						final String[] fileSpec = {item.getUri()};
						task.execute(fileSpec);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					final TrackInfoReceiver infoReceiver = new TrackInfoReceiver(Audio68021.this, item);
					
					// Assets are opened under the playlist folder: folder "music" and file "a.mp3"
					// give "music/a.mp3". A null or empty folder uses the file name alone.
					if (item.isAsset()) {
						final MetadataLoadTask task = new MetadataLoadTask(infoReceiver);
						infoTask = task;
            			try {
            				final String	
	            				fileSpec = item.getUri(),
	            				folder = playlist != null ? playlist.getFolder() : null,
	            				basePath = (folder != null && !"".equals(folder))
	            					? folder + "/" + fileSpec
	            					: fileSpec;
            				final AssetFileDescriptor afd = getAssets().openFd(basePath);
            				task.execute(afd);
            			} catch (final IOException ioe) {
            				// When the asset cannot be opened, the pending state is cleared and a
            				// fallback runnable is posted instead of running a fetch.
            				ioe.printStackTrace();
                			
                			infoTask = null;
                			pendingInfoItem = null;
	            			if (uiHandler != null) {
	            				uiHandler.post(new TrackInfoFallbackTask(this, item));
	            			}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(infoReceiver);
						infoTask = task;
						final String[] fileSpec = {item.getUri()};
						task.execute(fileSpec);
					}
				}
        	} else {
        		// With no pending item, an error toast is posted instead.
        		if (uiHandler != null) {
        			uiHandler.post(new TrackInfoErrorToast2(this));
        		}
        	}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleHeader = menu.findItem(R.id.shuffle_mode);
		if (shuffleHeader != null) {
			final SubMenu shuffleMode = shuffleHeader.getSubMenu();
			if (shuffleMode != null) {
				// Checks the submenu item that matches the stored shuffle order, and likewise for
				// repeat below, where an unmatched mode checks off.
				final int modeId = (getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem modeItem = shuffleMode.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
	
		final MenuItem repeatHeader = menu.findItem(R.id.repeat_mode);
		if (repeatHeader != null) {
			final SubMenu repeatMode = repeatHeader.getSubMenu();
			if (repeatMode != null) {
				int modeId = R.id.repeat_mode_off;
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
				}
				
				final MenuItem modeItem = repeatMode.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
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
			// Only for expandable lists. An EXPANDED status re-runs expansion, SAVED reloads the
			// saved file with a one-day max age, and any other status does nothing.
			PlaylistStatus status = Audio68021_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
        }
    }
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume applies it to the list view and clears it.
		listState = savedInstanceState.getParcelable(STATE_LIST);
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
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Also kept in the field, so onResume restores the same scroll position.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(STATE_LIST, listState);
		if (pendingInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; otherwise the value restored
		// earlier is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (null != sv) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_PROGRESS_SHOWING, progressShowing);
		outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindPending is set before bindService, so a second onStart before the connection reports
		// back does not bind again.
		if (!serviceBound && !bindPending) {
			bindPending = true;
    		
    		// Start audio service
        	final Intent intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The pending flag lets onStop unbind even if the connection never reported that it
		// connected.
		if (!cacheServiceBound) {
			// Bind the cache service, which loads this screen's cache
    		cacheBindPending = true;
    		bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			// Set receiver for AudioService broadcasts
			final IntentFilter af = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			af.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			af.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			af.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			af.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			af.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, af);
			}
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter aF = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			aF.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			aF.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, aF);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter aF = new IntentFilter("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_LOADED");
			aF.addAction("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			aF.addAction("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_SAVED");
			aF.addAction("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			aF.addAction("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.ERROR");
			aF.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, aF);
			}
		}
		
		if (cacheServiceReceiver == null) {
			// Set receiver for AudioCacheService state changes and loads
			final IntentFilter aF = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			aF.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			aF.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			aF.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			aF.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, aF);
		}
				
		// Brings the seek bar, times and buttons in line with the service as far as it is known at
		// this point.
		refreshSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio68021_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the AudioService
		if (serviceBound || bindPending) {
			// Unbinds even when the binding is only pending, then clears both flags so onStart
			// binds again.
			unbindService(audioConnection);	
			serviceBound = false;
    		bindPending = false;
    	}
		
		// Unbind from the AudioCacheService
		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
		}

		if (audioServiceReceiver != null) {
			// Disengage from AudioService broadcasts
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			// Disengage from SetRingtone broadcasts
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again. A null trackTitleView also
		// lets refreshSeekBar reset the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		hideProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Makes the index current, hands the playlist to the service and sends a play intent for that
	 * index. The item is read from the adapter at the same index. With a null item or no bound
	 * service nothing is sent, though the playlist's current index has already moved.
	 */
	void playTrackAt(final int logTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(logTrackIndex);
		}
		
		final AudioItem item = (AudioItem) getListAdapter().getItem(logTrackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setAutoResume(false);
			
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", logTrackIndex);
			
			startService(playIntent);
			
			// Clearing the title view makes refreshSeekBar set the title from the service's
			// now-playing text.
			trackTitleView = null;
	        
	        // If not bound yet, binds with the play intent; otherwise refreshes the seek bar right
	        // away.
	        if (!serviceBound) {
	        	bindPending = true;
	        	bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	refreshSeekBar();
	        }
		}
	}
	
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// Null or empty text shows nothing.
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
	 * Asks the manager to save the playlist to PLAYLIST_FILENAME.
	 */
	final void savePlaylist() {
		Intent i = new Intent("com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.SAVE", null, this, Audio68021_PlaylistManager.class);
		i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// The playlist reaches the manager through its static current-playlist slot, not the
		// intent, so the slot must be set before startService.
		Audio68021_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Builds a playlist with path, stored modes and owner but, unlike onCreate, without the
	 * resource arrays. It hands that playlist to the manager along with the four array ids and
	 * asks it to save after expanding. The spinner shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING error arrives.
	 */
	final void expandPlaylist() {
		Intent i = new Intent("com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68021_PlaylistManager.class);
		final Playlist result = new PlaylistBuilder(this).setPath("Audio68021/playlist_487197_499528_68021").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (result != null) {
			Audio68021_PlaylistManager.setCurrentPlaylist(result);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68021_track_files);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68021_track_titles);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68021_track_descriptions);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68021_track_types);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showProgress();
		} else {
			// If no playlist could be built, a toast reports it and the list is bound to whatever
			// playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistAdapter(getListView());
		}
	}
	
	/**
	 * The manager receives the file name and a max age in milliseconds. onCreate passes 0 or one
	 * day, and onRestart passes one day.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent i = new Intent("com.BelvaRix.Aghani.Audio68021.PlaylistManager.action.LOAD", null, Audio68021.this, Audio68021_PlaylistManager.class);
    	i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	i.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(i);
	}

	void bindPlaylistAdapter(final ListView playlistView) {
		if (null != playlistView) {
			// The first call creates the adapter; later calls swap the playlist into the existing
			// one.
			if (null == this.getListAdapter()) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68021));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter)this.getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the row and pixel offset that saveListPosition stored.
			final SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				int pos = p.getInt("listIndex", 0);
				int top = p.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(pos, top);
			}
			// Redraws the rows and starts a cache-state refresh for the new playlist.
			refreshCacheStates();
        	
			if (needsSync && playlist != null && audioService != null) {
				// Restart playback from the top if the service is not playing this list
				boolean serviceInSync = playlist.isSameAs(audioService.getPlaylist());
				
        		// An idle service, or a busy service on another list, restarts this list at index
        		// 0; a busy service on this list is left alone. needsSync is cleared whenever this
        		// block runs.
        		if (audioService.isIdle()
        				|| (audioService.isBusy() && !serviceInSync)
        				) {
        			playTrackAt(0);
        		}
    			
    			needsSync = false;
        	}
		}
	}
	
	/**
	 * Ends the fetch and posts the result to the UI thread along with the item and its metadata.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata m) {
		infoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new PlayItemRunnable22(this, item, m));
		}
	}
	
	/**
	 * StreamMetadata.empty() is compared by identity, so only that shared instance counts as no
	 * metadata. With metadata, the current song follows the title after a blank line, so "Radio"
	 * with song "Song" gives "Radio", an empty line, then "Song". Artist, album and year are
	 * always cleared, and the description is always the item's.
	 */
	void applyTrackInfo(final AudioItem item, final StreamMetadata m) {
		if (m != null && m != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (m.getCurrentSong().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + m.getCurrentSong();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// One line each for status (any non-zero status reads as online), current and unique
			// listeners, peak listeners, max listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(m.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(m.getCurrentListeners()), Integer.valueOf(m.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(m.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(m.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(m.getBitrate())))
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
	
	/**
	 * Hands newPlaylist to the service after copying over the service's player state and, when the
	 * lists differ, its current track. If the service list differs from the playlist field and is
	 * not the same list as newPlaylist, it returns without touching the service. With no service
	 * list, newPlaylist is handed over without state.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist replacement = audioService.getPlaylist();
			if (replacement != null) {
				Playlist.prepareSync();
				if (!replacement.isEqualTo(playlist)) {
					if (!replacement.isSameAs(newPlaylist)) {
						return;
					}
					int newSel = replacement.getCurrentIndex();
					// The service list's own index is kept only when its item is the service's
					// current item. Otherwise the current item is looked up in newPlaylist, first
					// by item and then by URI, with -1 when absent. An invalid index leaves
					// newPlaylist's selection unchanged.
					if (newSel == -1 || !AudioItem.isSameItem(replacement.getItem(newSel), audioService.getCurrentItem())) {
						final AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							newSel = newPlaylist.indexOf(curItem);
							if (newSel == -1) {
								// the item must be a stream item
								newSel = newPlaylist.indexOfUri(curItem.getUri());
							}
						} else {
							newSel = -1;
						}
					}
					if (newPlaylist.isValidIndex(newSel)) {
						newPlaylist.setCurrentIndex(newSel);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}
	
	/**
	 * True only when a bound cache service maps a non-empty URI to a path where a file exists. A
	 * null or empty URI or an unbound service gives false.
	 */
	boolean isCached(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Redraws the list with the cache's states and starts bringing them in line with the player;
	 * a refresh still running is replaced.
	 */
	void refreshCacheStates() {
		final BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The earlier task is cancelled before it is replaced, so only the newest refresh keeps
		// running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheStatusRefreshTask();
		// The task reaches the activity through this field, so it must be set before execute.
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}
	
	// Flags read by the service connections and the progress updater; both are off here.
	static boolean isPositionLoggingEnabled() {
		return false;
	}
	
	static boolean isCacheLoggingEnabled() {
		return false;
	}
	
	/**
	 * Does nothing until the current-time view is known. After stopping, the view is made visible.
	 */
	void stopTicker() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTicker() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	
	/**
	 * Resets progress to 0 and the current time to 0:00; the total time is left as it is.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Any order other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(final PlayOrder order) {
		final ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (order) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the order to both the screen's list and the service's list, redraws the icon, stores
	 * the name in preferences and toasts a non-empty message. Turning shuffle on reshuffles the
	 * local list. It also reshuffles the service list unless that list matches the local one, and
	 * always when there is no local list.
	 */
	private void setPlaylistMode(final PlayOrder mode, final String toastMessage) {		
        if (playlist != null) {
    		playlist.setPlayOrder(mode);
    		if (mode == PlayOrder.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
		
    	Playlist svcPlaylist = null;
    	if (audioService != null) {
    		svcPlaylist = audioService.getPlaylist();
    	}
    	if (svcPlaylist != null) {
		    svcPlaylist.setPlayOrder(mode);
		    if (mode == PlayOrder.SHUFFLE && (playlist != null ? !svcPlaylist.matches(playlist) : true)) {
		    	svcPlaylist.shuffle();
		    }
    	}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
        		// commit writes synchronously, so the new mode is stored when this returns.
        		prefsEditor.commit();
        	}
		}
				
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
        }
	}
	
	private void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Unlike the shuffle order, the repeat mode is set on the service itself rather than on its
	 * playlist, and the local list gets it too.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
		
		updateRepeatIndicator(mode);
		
		final SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
        	final SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
        		prefsEditor.commit();
        	}
		}
        
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
	}
	
	/**
	 * The pause button shows only when asked for and the service plays this screen's list;
	 * otherwise play shows. Exactly one of the two is visible when both are found.
	 */
	void updatePlayPauseButtons(final boolean showPause) {
		final boolean showPauseFinal = (showPause && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseFinal ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseFinal ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null file gives false. Otherwise the result is true unless the file equals lastBadHtml,
	 * and with lastBadHtml null every non-null file counts as different.
	 */
	boolean isDifferentTrack(final String trackFile) {
		return (trackFile != null) ? !trackFile.equals(lastBadHtml) : false;
	}

	/**
	 * Wrapped in listening_to, or empty when nothing describes the item. Title "T" with album "A" and year "Y" gives "T (A, Y)". With
	 * no title the URI is used, and the URI is appended when the item asks for it.
	 */
	private String buildTrackDescription(final AudioItem item) {
		String trackAttributes;
	
		if (item != null) {
			final String title = item.getTitle();
			final boolean titleApplied = (title != null && title.length() > 0);
			if (!titleApplied) {
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackAttributes = item.getUri();
				} else {
					trackAttributes = "";
				}
			} else {
				final String album = item.getAlbum();
				final String genre = item.getGenre();
				final String year = item.getYear();
				final boolean albumApplied = (album != null && album.length() > 0);
				final boolean genreApplied = (genre != null && genre.length() > 0);
				final boolean yearApplied = (year != null && year.length() > 0);
				
				// Genre also goes inside the parentheses: title "T" with only genre "G" and year
				// "Y" gives "T (G, Y)", and album, genre and year give "T (A, G, Y)".
				if (albumApplied || genreApplied || yearApplied) {
					trackAttributes = title + " (";
					if (albumApplied) {
						trackAttributes += (album);
						if (genreApplied) {
							trackAttributes += (", " + genre);
						}
						if (yearApplied) {
							trackAttributes += (", " + year);
						}
					} else if (genreApplied) {
						trackAttributes += (genre);
						if (yearApplied) {
							trackAttributes += (", " + year);
						}
					} else if (yearApplied) {
						trackAttributes += (year);
					}
					trackAttributes += (")");
				} else {
					trackAttributes = title;
				}
				
				// The URI is added after a space only when there is a title; an untitled item
				// already uses its URI.
				if (item.shouldAppendUri()) {
					if (trackAttributes.length() > 0) {
						trackAttributes += " ";
					}
					trackAttributes += item.getUri();
				}
			}			
		} else {
	    	trackAttributes = "";
		}
		
		return trackAttributes.length() > 0 ? getString(R.string.listening_to, trackAttributes) : "";
	}

	/**
	 * Builds a plain-text ACTION_SEND intent describing what is playing, or what is selected when
	 * nothing plays.
	 */
	private Intent buildShareIntent() {
		String trackDescription = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			final String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				trackDescription = getString(R.string.listening_to, nowPlaying);
			}
			
			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldAppendUri()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without a current service track, the playlist's current item is described instead.
			trackDescription = buildTrackDescription(playlist.getCurrentItem());
		}
		
		// A service track whose text is the no_track string and which appends no URI also ends up
		// here, giving listening_to with the app title; the playlist is not consulted in that
		// case.
		if (trackDescription.length() == 0) {
			trackDescription = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		}
		
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, trackDescription);
		
		return i;
	}
	
	/**
	 * Before the menu exists, the request is remembered in progressShowing, and
	 * onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			// Show it once the action item is ready
			progressShowing = true;
		}
	}

	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressShowing = false;
	}
	
	/**
	 * The stored preference name wins, with OFF when nothing is stored. The playlist and service
	 * fallbacks apply only if no preferences object comes back. A stored name that is no longer a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREFS_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default order.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = PlayOrder.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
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
	 * Saves the first visible row and its pixel offset for bindPlaylistAdapter. For example, row 5
	 * scrolled up 12 px stores listIndex 5 and listTop -12. The player state and current index go
	 * into the same activity-private preferences, which are a different file from PREFS_NAME.
	 */
	private void saveListPosition() {
		final int firstVisiblePosition = getListView().getFirstVisiblePosition();
		final View firstChild = getListView().getChildAt(0);
		final int top = firstChild == null ? 0 : firstChild.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", firstVisiblePosition);
				prefsEditor.putInt("listTop", top);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * True only with a bound service whose playlist isSameAs this screen's. The receivers, the
	 * buttons and the seek bar all gate on it.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int type) {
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
	
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	final void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text is still saved in the
	 * bundle.
	 */
	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Always looks the seek bar up again. It is enabled only while the service plays this list:
	 * max is the duration, a position of -1 shows 0:00, and while playing the updater is posted
	 * one second later. A fresh change listener is attached on every call.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view was cleared, as
					// onStop and playTrackAt do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener22(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
}
