/*
 * Shows one playlist of tracks as a list with play controls. Playback goes through a bound
 * AudioService, downloads through AudioCacheService, and loading, rebuilding and saving through
 * intents to Audio68016_PlaylistManager. onStart binds both services and registers four receivers,
 * which feed broadcasts back into methods such as updateSeekBar, setTrackTitle and
 * syncCacheStates; onStop undoes each of these steps. playlist, audioService and audioCacheService
 * are shared with those receivers. The two service fields are never assigned here apart from
 * onDestroy clearing audioService, so nearly every path checks them for null. Shuffle and repeat
 * modes persist in a private preferences file and are reapplied to every playlist the activity
 * builds or receives.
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
 * Displays a list of audio files that can be played by the mediaplayer.
 */
public class Audio68016 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * updateSeekBar posts this runnable with a delay of 1000 ms whenever the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable4(this);
	/**
	 * blinkCurrentTime starts this when the player is paused. showCurrentTime stops it and leaves
	 * the time view visible.
	 */
	LoadingIndicator timeBlinker = new LoadingIndicator(new BlinkCursorRunnable(this));
	/**
	 * -1 means not yet resolved. onCreate resolves it once through ActivityHelper.getThemeId, and
	 * it is later used for the action bar and the share fallback text.
	 */
	int themeId = -1;
	private static final String PREFS_NAME = "com.BelvaRix.Aghani.AudioActivity";
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the age limit passed to loadPlaylist from
	 * onCreate and onRestart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * The item whose info dialog is pending. onPrepareDialog reads it for
     * DIALOG_TRACK_INFO_PROGRESS, the state bundle saves it under GettingTrackInfo, and
     * showTrackInfo and onDestroy clear it.
     */
    AudioItem pendingItem;
    AudioService audioService;
    /**
     * This flag and bindingInProgress gate binding. onStart binds only when both are false, and
     * onStop unbinds when either is true, so a bind still in flight is also undone.
     */
    boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * The cache connection follows the same rule: bind when not connected, unbind when connected
     * or pending.
     */
    boolean cacheServiceConnected; 
    boolean cacheBindPending;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expansion
     * finishes, and it may differ from the playlist the service plays.
     */
    Playlist playlist;
    SeekBar seekBar;
	/**
	 * Controls whether the options menu keeps its refresh item. It is set when the playlist can be
	 * expanded from resources and is kept across recreation.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu then shows the
	 * spinner once refreshMenuItem is found.
	 */
	private boolean progressPending;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private View trackInfoView;
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Compared by isNewHtml with a live stream's URI to decide whether metadata must be fetched
	 * again. It is kept in the state bundle under LastBad7Html.
	 */
	volatile String lastHtml;
	InfoTask infoTask;
	private TextView trackTitleView;
	/**
	 * A copy of the last text passed to setTrackTitle. It is saved and restored so the title
	 * survives recreation, and the service receiver compares it with the no_track string.
	 */
	String statusText;
	/**
	 * The six trackInfo strings are filled by applyTrackInfo, drawn by onPrepareDialog and saved
	 * one by one in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * While true, onSaveInstanceState records the dialog's scroll position, and onCreate loads the
	 * playlist with no age limit.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false. updateList plays track 0 when it is set and both the playlist
	 * and the service exist.
	 */
	boolean pendingTrackStart;
	/**
	 * These switches decide which context menu entries onCreateOptionsMenu and onCreateContextMenu
	 * add and which selections onContextItemSelected acts on. All start true and nothing here
	 * changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Audio68016$AudioServiceReceiver audioServiceReceiver;
	private Audio68016$SetRingtoneReceiver setRingtoneReceiver;
	private Audio68016$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio68016$AudioCacheServiceReceiver cacheServiceReceiver;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Added to each list position to get a playlist index, in onListItemClick, the context menu
	 * and goto_current_track. This class never changes it from 0.
	 */
	private int listOffset;
	private static boolean defaultFlag = true;
	private static HomeUpHelper themeUtil = new HomeUpHelper();
	/**
	 * Present only while the menu has a refresh item. showRefreshProgress and hideRefreshProgress
	 * swap its action view.
	 */
	private MenuItem refreshMenuItem;
	LoadingIndicator cachingIndicator;
	AudioCacheService audioCacheService;
	boolean blinkVisible = false;
	/**
	 * Created with the activity on the thread that builds it. Track info results and errors are
	 * posted through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
    /**
     * The list scroll state taken in onRestoreInstanceState. onResume applies it once and then
     * clears it.
     */
    private Parcelable listState;
    private boolean retainingInstance;
	/**
	 * At most one cache sync task is kept. syncCacheStates cancels the old one before starting
	 * another, and onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * The same connection objects must be passed to unbindService that were passed to bindService,
	 * so they are created once per activity.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);
	

	/**
	 * Builds the share line for one item, e.g. title "Song", artist "A", no album, genre "G" gives
	 * "Song (A, G)". If the item's URI is marked shared, it is appended after a space. With no
	 * title, the URI alone is used. A null item, or one with neither title nor URI, yields "".
	 */
	private String buildListeningText(AudioItem currentItem) {
		String text = "";
		if (currentItem != null) {
			String title = currentItem.getTitle();
			if (title != null && title.length() > 0) {
				text = currentItem.getTitle();
				String artist = currentItem.getArtist();
				String album = currentItem.getAlbum();
				String genre = currentItem.getGenre();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasGenre = (genre != null) && (genre.length() > 0);
				// Present fields join inside one pair of parentheses with ", " in the order
				// artist, album, genre. For example, album "B" and genre "G" with no artist give
				// "Song (B, G)".
				if (hasArtist || hasAlbum || hasGenre) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasGenre) {
							text += ", " + genre;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasGenre) {
							text += ", " + genre;
						}				
					} else if (hasGenre) {
						text += genre;
					}
					text += ")";
				}
				boolean shareUri = currentItem.isUriShared();
				if (shareUri) {
					String uri = currentItem.getUri();
					if (text.length() > 0) {
						text += " ";
					}
					text += uri;
				}
			} else {
				String uri = currentItem.getUri();
				if (uri != null && uri.length() > 0) {
					text = currentItem.getUri();
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string. Callers treat "" as a
		// request to use their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Fills the track info fields from the item and the stream metadata.
	 */
	void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The check against empty() is by reference. Null, or the very instance empty() returns
		// (which onPrepareDialog passes for an unchanged stream), takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Two separators leave a blank line between the item title and the stream's
				// current song title.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator 
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines result. The first is online when getStatus is non-zero, otherwise
			// offline. Then current listeners against the limit, peak listeners, max listeners,
			// and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), 
							Integer.valueOf(metadata.getListenerLimit())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, 
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those rows for every
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	boolean isCached(String uri) {
		// Without a cache service every URI counts as not cached, so the context menu offers the
		// download entries. A null or empty URI is never cached.
		return audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Redraws the list with the cache's states and starts bringing them in line with the
	 * player; a sync still running is replaced.
	 */
	void syncCacheStates() {
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Cancelling first leaves only one task in cacheSyncTask. The task is given the activity
		// before execute because it starts working at once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new PlaylistCacheSyncTask();
		cacheSyncTask.player = this;
		cacheSyncTask.execute();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track where the playlists match.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlistOld = audioService.getPlaylist();
			if (playlistOld != null) {
				// Matching is prepared once before the playlist comparisons below.
				Playlist.prepareTrackMatching();
				// The check is against the activity's current playlist object, not newPlaylist.
				// When the service already holds that object, its index is left alone and only the
				// state is copied.
				if (!playlistOld.isSameInstance((Object) playlist)) {
					// A service playing some other playlist keeps it, and newPlaylist is not
					// handed over at all.
					if (!playlistOld.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldCurrentTrackIndex = playlistOld.getCurrentIndex();
					// The service's own current item decides the index. It is looked up in
					// newPlaylist first as an item, then by URI. For example, if the old index is
					// 3 but the service now plays an item found at 5 in newPlaylist, index 5 is
					// used.
					if (oldCurrentTrackIndex == -1 || !AudioItem.areSame(
							playlistOld.getItem(oldCurrentTrackIndex), 
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldCurrentTrackIndex = newPlaylist.indexOf(currentItem);
							if (oldCurrentTrackIndex == -1) {
								oldCurrentTrackIndex = newPlaylist.indexOfUri(
										currentItem.getUri());
							}
						} else {
							oldCurrentTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range is not applied, so newPlaylist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(oldCurrentTrackIndex)) {
						newPlaylist.setCurrentIndex(oldCurrentTrackIndex);
					}
				}
				// Copying the player state lets the list draw the playing or paused row correctly.
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void showCurrentTime() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void resetSeekBar() {
		// onStop clears seekBar, so it is looked up again before use.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	void blinkCurrentTime() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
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
	public void onClick(View v) {
    	if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    	        if (audioService != null) {
    	        	audioService.setPlaylist(playlist);
    	        	audioService.refreshPlaylist();
    	    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
    	    				this, audioService.getClass());    	            
    	    		// The play button starts at the playlist's current index. It uses 0 when there
    	    		// is no playlist.
    	    		int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
    	    		serviceIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", trackIndex);
    	    		serviceIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
    	    		startService(serviceIntent);
    	        }    			
    		} else if (id == R.id.pause) {
    	        if (audioService != null) {
    	        	Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
        		            this, audioService.getClass());
        		    startService(serviceIntent);    			    			
    	        }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
	    		    startService(serviceIntent);				
				}
			} else if (id == R.id.prev) {
				// Only when the service plays this playlist does prev reach the service. Otherwise
				// the local selection moves and the list redraws without starting playback. Next
				// follows the same rule.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
		            		this, audioService.getClass());
		    		startService(serviceIntent);					
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
		            		this, audioService.getClass());
		    		startService(serviceIntent);					
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}				
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder playOrder = getPlaylistMode();
				// The shuffle box toggles between two orders. The repeat box below cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				if (playOrder == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
    	}
    }
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		// Item ids are list positions set in onCreateContextMenu, and listOffset turns them into
		// playlist indexes. An id of -1 goes straight to the superclass. The group id picks the
		// action and matches the groups added in onCreateContextMenu.
		if (itemId != -1) {
			itemId = listOffset + itemId;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String text = buildListeningText(selectedItem);
								if (text.length() == 0) {
									// An item that yields no text falls back to the app title, so
									// the share text is never empty.
									text = getString(R.string.listening_to, 
											ActivityHelper.getAppTitle(this, themeId));
								}
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, text);									
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.getSource().isLiveStream();
							pendingItem = selectedItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);									
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() 
								&& !selectedItem.getSource().isLiveStream()) {
							// With the cache service bound, the download starts directly. Its last
							// argument is true here and false in group 12, matching the AUTOPLAY
							// extra of the intent path. The break skips that intent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), 
										false, true);
								break;
							}
							// Without a bound cache service, a DOWNLOAD intent starts it.
							// AudioCacheServiceReceiver plays the track when the DOWNLOADED or
							// ALREADY_IN_CACHE reply carries AUTOPLAY.
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI", 
									selectedItem.getUri());
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY", 
									true);
							this.startService(intent);
						}
					}
					break;
				case 12: // download without playing
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() 
								&& !selectedItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), 
										false, false);
								break;
							}
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI", 
									selectedItem.getUri());
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY", 
									false);
							this.startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case 14: // play
					playTrack(itemId);
					break;
				case 15: // play
					playTrack(itemId);
					break;
				case 16: // pause
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service holds. A selection on any other row does nothing.
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
						boolean currentPlaylistItem = false;
						if (samePlaylist) {
							currentPlaylistItem = playlist.isCurrentIndex(itemId);
						}
						if (samePlaylist && currentPlaylistItem) {
							audioService.refreshPlaylist();
			    			audioService.setResuming(false);
			    			Intent serviceIntent = new Intent(audioService.getPauseAction(), 
			    					null, this, audioService.getClass());
			    		    startService(serviceIntent);						
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
						boolean currentPlaylistItem = false;
						if (samePlaylist) {
							currentPlaylistItem = playlist.isCurrentIndex(itemId);
						}
						if (samePlaylist && currentPlaylistItem) {
							audioService.refreshPlaylist();
			    			audioService.setResuming(false);
			    			Intent serviceIntent = new Intent(audioService.getStopAction(), 
			    					null, this, audioService.getClass());
			    		    startService(serviceIntent);									    			
						}
					}
					break;
				case 18: // reset cache state
					// Resetting a cached track's position also rewinds the service when that track
					// is the one playing. Otherwise only the cache progress goes to 0. The list
					// redraws only when something was changed.
					boolean updated = false;
					if (audioService != null && playlist != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
						boolean currentPlaylistItem = false;
						if (samePlaylist) {
							currentPlaylistItem = playlist.isCurrentIndex(itemId);
						}
						if (samePlaylist && currentPlaylistItem) {
							audioService.refreshPlaylist();
			    			audioService.setResuming(false);
			    			audioService.setPosition(0);
			    			if (audioCacheService != null) {
			    				audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
			    			}
			    			updated = true;
						} else {
							if (audioCacheService != null) {
			    				audioCacheService.setProgress(playlist.getItemKey(itemId), 0);			    				
			    				updated = true;
			    			}
						}
					}
					if (updated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}						
					}
					break;
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Deletion goes through the bound service when there is one, and
							// through a DELETE intent otherwise.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(selectedItem.getUri());
							} else {
								Intent intent = new Intent(
										"com.BelvaRix.Aghani.AudioCache.action.DELETE", 
										null, getApplicationContext(), 
										AudioCacheService.class);
								intent.putExtra(
										"com.BelvaRix.Aghani.extra.FROM_URI", 
										selectedItem.getUri());
								this.startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly and skip result = true.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
    }

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a phone radio for TYPE_RINGTONE. The first failure shows its toast and nothing is sent.
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int itemId, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				boolean valid = playlist.isValidIndex(itemId);
				if (valid) {
					selectedItem = playlist.getItem(itemId);
				}
				if (selectedItem != null) {
					boolean isLiveStream = selectedItem.getSource().isLiveStream();
					if (isLiveStream) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && 
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, 
									SetRingtoneService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", 
									selectedItem);
							intent.putExtra(
									"com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", 
									playlist.getFolder());
							intent.putExtra(
									"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);
							startService(intent);							
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only a device reporting
		// PHONE_TYPE_NONE is treated as unable to take a ringtone.
		return (tm == null || 
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
		// id. If inflation returns null, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView)
						controls.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// A colour the parser rejects leaves the title's default colour.
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// Every control routes its clicks to onClick, which tells the controls apart by view id.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, 
					themeUtil.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image); 
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), 
        			R.drawable.audio68016_background_image);
        }
        boolean gettingTrackInfo = false;
        // When a pending item was saved, gettingTrackInfo makes the playlist load below ignore
        // age. The restored title is shown at once.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState
        			.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState
        			.getParcelable("GettingTrackInfo");
        	gettingTrackInfo = pendingItem != null;
        	trackInfoTitle = savedInstanceState
        			.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState
        			.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState
        			.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState
        			.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState
        			.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState
        			.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
        }
        pendingTrackStart = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and arrives later through PlaylistManagerReceiver. Any other playlist is built
        // directly from the resource arrays and shown immediately.
        if (!Audio68016_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Audio68016_track_types, 
        			R.array.Audio68016_track_files);
        	if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = ONE_DAY_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;//ignore age while showing track info 						
				}
				loadPlaylist(maxAgeMillis);
        	} else {
	        	playlist = new PlaylistBuilder(this)
		    		.setName("Audio68016/playlist_487197_499528_68016")
		    		.setResources(this, 
		    				R.array.Audio68016_track_files, 
		    				R.array.Audio68016_track_titles, 
		    				R.array.Audio68016_track_descriptions, 
		    				R.array.Audio68016_track_types)
		    		.setLoadMode(PlaylistLoadMode.AUTOMATIC) 
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
		    		.build();
				updateList(listView);	        		
        	}
        } else {
        	// When a load is already running, only a fresh start recomputes expandability, since
        	// after recreation the restored values stand. An expansion in progress gets its
        	// spinner back.
        	if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, 
								R.array.Audio68016_track_types, 
								R.array.Audio68016_track_files);
				needRefreshAction = playlistExpandable;
        	}
        	boolean isExpanding = Audio68016_PlaylistManager.isExpanding(
        			this);
        	if (isExpanding) {
        		showRefreshProgress();
        	}
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        WindowHelper.apply(this);
		WindowManager wm = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		// The current rotation is recorded once at creation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items carry the raw list position as their id. onContextItemSelected adds
		// listOffset again.
		int selectedPosition = listOffset + info.position;
		boolean playlistOK = false;
		if (playlist != null) {
			if (playlist.isValidIndex(selectedPosition)) {
				playlistOK = true;
			}
		}
		if (playlistOK) {
			AudioItem selectedItem = playlist.getItem(selectedPosition);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, info.position, 0, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio. setRingtone checks this again when the
			// entry is chosen.
			if (ringtoneEnabled && hasPhoneService()) {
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
			// The cache entries are offered only for a cacheable track that is not live.
			if (selectedItem != null && selectedItem.isCacheable() 
					&& !selectedItem.getSource().isLiveStream()) {
				// A cached track offers reset and delete, and a downloading one offers cancel. Any
				// other track offers download-and-play and plain download.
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
        switch (id) {
        case DIALOG_ABOUT:
        	dialog = AboutDialogFactory.createAboutDialog(this);
        	break;
        // The inflated view is kept in trackInfoView. onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        case DIALOG_TRACK_INFO:
        	LayoutInflater factory = LayoutInflater.from(this);
        	trackInfoView = factory.inflate(
        			R.layout.audio_track_info, null);
        	AlertDialog infoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
						new DialogClickListener2(this))
				.setOnCancelListener(new DialogCancelListener(this))
				.create();
        	dialog = infoDialog;
    		break;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // The progress dialog's cancel listener is given the activity so a cancelled info load
            // can be cleaned up there.
            pdialog.setOnCancelListener(
            		new LoadCancelListener(this));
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
		// The share provider is given the share intent as it stands when the menu is created.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml"); 
			        provider.setShareIntent(createShareIntent()); 
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only while needRefreshAction holds. A spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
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
		// A running info task is cancelled and the references it might use are dropped. The
		// background image's drawables are released.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }
			
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		int selectedPosition = listOffset + position;
		// The adjusted index goes to playTrack, which makes it current and asks the service to
		// play it.
		if (selectedPosition >= 0) {
			playTrack(selectedPosition);
		}
		super.onListItemClick(l, v, position, id);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
		            		this, audioService.getClass());
	    		startService(serviceIntent);
			}
			result = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			result = true;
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
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the track that the service plays from this playlist; otherwise the
			// toast tells there is none.
			if (playlist != null) {
				AudioService audioService = this.audioService;
				if (audioService != null && audioService.hasCurrentTrack() 
						&& isPlayingThisPlaylist()) {
					// The playlist index is turned back into a list position by subtracting
					// listOffset.
					getListView().setSelection(
							playlist.indexOf(audioService.getCurrentItem()) - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		// The item counts as handled when a case set result. Otherwise
		// ActivityHelper.handleOptionsItem is asked, then the superclass, and the first true
		// result stops the chain.
		return result || 
				ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(
				item);
	}
	
	@Override
    protected void onPause() {
		LifecycleHelper.onPause(this);
        super.onPause();
        // The list position is saved here so updateList can restore it when the list is rebuilt.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each row shows only when its value is non-empty. Otherwise its heading, divider line
			// and text are hidden together. The title alone falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(
								getString(R.string.track_has_no_title));
					}
				}
				View heading = 
						trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = 
						trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = 
						trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = 
						trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = 
						trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll position is applied in a posted runnable, after the
							// dialog has laid out its text.
							scrollView.post(new ScrollToPositionRunner(this,
									scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Showing the progress dialog starts the load. A live stream is fetched only when its
			// URI differs from lastHtml, and is otherwise shown at once with empty metadata. An
			// asset is read through an asset file descriptor, and any other item through
			// FileInfoTask with its URI.
			AudioItem item = pendingItem;
			if (item != null) {
				boolean isLiveStream = item.getSource().isLiveStream();
				if (isLiveStream) {
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						TrackCallbackAdapter callback = new TrackCallbackAdapter(this,
								item);
						MetadataFetchTask loadTask = 
								new MetadataFetchTask(callback);
	        			infoTask = loadTask;
	        			loadTask.execute(new String[] { item.getUri() });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					InfoLoadedCallback callback = new InfoLoadedCallback(this, 
							item);
			        if (item.isAsset()) {
						MetadataLoadTask loadTask = 
								new MetadataLoadTask(callback);
				        infoTask = loadTask;
				        try {
				        	String component = item.getUri();
				        	String folder = playlist != null ? playlist.getFolder() : null;
				        	String filePath;
				        	// The asset path is the playlist folder plus the item URI. For
				        	// example, folder "music" and URI "a.mp3" give "music/a.mp3", while a
				        	// null or empty folder gives "a.mp3".
				        	if (folder != null && !"".equals(folder)) {
				        		filePath = folder + "/" + component;
				        	} else {
				        		filePath = component;
				        	}
							loadTask.execute(new AssetFileDescriptor[] { 
									getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackResetRunnable(this, 
										item));
							}
						}
					} else {
						FileInfoTask loadTask = 
								new FileInfoTask(callback);
				        infoTask = loadTask;
				        loadTask.execute(new String[] { item.getUri() });
					}
					
				}
			} else {
				// With no pending item, as after an info request was cleared, an error runnable is
				// posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable3(this));
				}
			}
		}
	}			

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
    	MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeMenuItem != null) {
    		SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
    		if (subMenu != null) {
    			// The submenu entries are checked from the stored modes, so they show what
    			// getPlaylistMode and getRepeatMode report. An unmatched repeat mode checks off.
    			PlayOrder mode = getPlaylistMode();
				MenuItem subMenuItem2 = subMenu.findItem(
						mode == PlayOrder.SEQUENTIAL ? 
								R.id.shuffle_mode_off : 
									R.id.shuffle_mode_on);
				if (subMenuItem2 != null) {
					subMenuItem2.setChecked(true);
				}
    		}
    	}
    	MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeMenuItem != null) {
    		SubMenu subMenu = repeatModeMenuItem.getSubMenu();
    		if (subMenu != null) {
    			int subMenuItemId = 0;
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						subMenuItemId = R.id.repeat_mode_off;
						break;
    			}
    			MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
    		}    		
    	}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reread on restart. EXPANDED rebuilds again, SAVED loads
        // the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
        	LifecycleHelper.onRestart();
    		PlaylistStatus status = Audio68016_PlaylistManager
    				.readStatus(this);

    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(ONE_DAY_MILLIS);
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
		// The restored scroll state is applied once and dropped, so later resumes keep the live
		// position.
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
	public void onSaveInstanceState(Bundle savedInstanceState) { 
	    super.onSaveInstanceState(savedInstanceState); 
	    // The list state is also kept in listState, so a resume without recreation reapplies it.
	    listState = getListView().onSaveInstanceState();
	    savedInstanceState.putParcelable("listState", listState);
	    
        if (pendingItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo",
        			pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
        		showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is showing. Otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", 
        				trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle",
        		trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
        		trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
        		trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
        		trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
        		trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
        		trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean(
				"NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are set before bindService, so a second onStart skips binding and onStop
        // unbinds even while the bind is still pending.
        if (!serviceBound && !bindingInProgress) {
	        bindingInProgress = true;
			Intent serviceIntent = new Intent(
		            "com.BelvaRix.Aghani.audio.action.START",
		            null, this, AudioService.class);
			serviceIntent.putExtra(
	                "com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
		    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceConnected) {
		    cacheBindPending = true;
		    bindService(new Intent(
		            "com.BelvaRix.Aghani.AudioCache.action.START",
		            null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once while its field is null. onStop unregisters it and sets
        // the field back to null, keeping registration balanced across start and stop.
        if (audioServiceReceiver == null) {
	        IntentFilter filter = 
	        		new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
	        filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
	        filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
	        filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio68016$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }
        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new 
	        		Audio68016$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction(
	        		"com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction(
	        		"com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction(
	        		"com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new 
	        		Audio68016$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        if (cacheServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
	        filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // This receiver has no constructor argument. audio is set before registration because
	        // its onReceive reads audio right away.
	        cacheServiceReceiver = new Audio68016$AudioCacheServiceReceiver();
	        cacheServiceReceiver.audio = this;
	        registerReceiver(cacheServiceReceiver, filter);
        }
        // The seek bar is brought up to date with whatever the service reports at start.
        updateSeekBar();
    }

	@Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio68016_PlaylistManager
        		.isSaving(this)) {

			savePlaylist();
		}
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbinding uses the same connection objects as binding. The flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
	        bindingInProgress = false;
		}
        if (cacheServiceConnected || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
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
        if (cacheServiceReceiver != null) {
          	unregisterReceiver(cacheServiceReceiver);
          	cacheServiceReceiver = null;
        }
        // Cached view references are dropped, so setTrackTitle and updateSeekBar look the views up
        // again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	void showTrackInfo(AudioItem item, 
			StreamMetadata metadata) {
		// Task and pending item are cleared before the result is posted. A state save after this
		// point no longer carries GettingTrackInfo.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackPreparedRunnable(this, item, metadata));
		}
	}
	
	boolean isNewHtml(String html) {
		boolean result = false;
		if (html != null) {
			// A null value is never new. For example, with lastHtml null, the URI "x" is new.
			if (!html.equals(lastHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Any order other than SHUFFLE draws the off icon. The repeat indicator below likewise draws
	 * off for any mode it does not list.
	 */
	private void updateShuffleIndicator(final PlayOrder shuffleMode) {
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;							
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}					
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch(repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;							
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}					
		}
	}

	void playTrack(final int position) {
		if (playlist != null) {
			// The item is read from the list adapter at the same position. Callers pass a playlist
			// index, which equals the list position while listOffset is 0.
			playlist.setCurrentIndex(position);
		}
        AudioItem selectedItem = (AudioItem)getListAdapter().getItem(
        		position);
        if (selectedItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.refreshPlaylist();
    		// Clearing resuming asks the service to start the track rather than continue.
    		// trackTitleView is dropped so updateSeekBar writes the new now-playing title.
    		audioService.setResuming(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
            		this, audioService.getClass());
    		serviceIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", 
    				position);
    		startService(serviceIntent);
    		trackTitleView = null;
		    // The play intent is also used to rebind when no binding exists. Otherwise the seek
		    // bar is refreshed at once.
		    if (!serviceBound) {
		    	bindingInProgress = true;
		    	bindService(serviceIntent, audioConnection, 
		                BIND_AUTO_CREATE);	
		    } else {
		    	updateSeekBar();
		    }
        }
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick successive messages replace each other instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(PlayOrder shuffleMode, String message) {
		// The activity's playlist is reshuffled on entering shuffle mode. The service's playlist
		// is reshuffled only when it does not already share that shuffle order.
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = 
				audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!currentPlaylist.sharesShuffleOrder(playlist)) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored as its enum name under PLAYLIST_MODE, which getPlaylistMode parses
		// back. commit writes it synchronously.
		SharedPreferences savedSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedSettings != null) {
			SharedPreferences.Editor settingsEditor = savedSettings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", 
						shuffleMode.name());
				settingsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service and the local playlist, then is stored under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);			
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);	
		SharedPreferences savedSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedSettings != null) {
			SharedPreferences.Editor settingsEditor = savedSettings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", 
						repeatMode.name());
				settingsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service plays this playlist. Exactly one of the play and
		// pause buttons stays visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			// Only the three RingtoneManager types have names. Every caller passes one of them.
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent(
	            "com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.EXPAND", 
	            null, getApplicationContext(), Audio68016_PlaylistManager.class);
		// An empty playlist with the same name and current modes is registered as the manager's
		// current playlist. The manager fills it from the resource arrays, saves it because of
		// SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED, which PlaylistManagerReceiver
		// handles.
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Audio68016/playlist_487197_499528_68016")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		boolean expanded = false;
		if (newPlaylist != null) {
			Audio68016_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", 
	    			R.array.Audio68016_track_files);
		    intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", 
		    		R.array.Audio68016_track_titles);
		    intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
		    		R.array.Audio68016_track_descriptions);
		    intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
		    		R.array.Audio68016_track_types);
		    intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", 
		    		"Audio68016_playlist.json");
		    intent.putExtra(
		    		"com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
		    		true);
		    startService(intent);
		    expanded = true;
		    showRefreshProgress();
		}
		// If the builder returns null, a toast is shown and the list redraws with the existing
		// playlist.
		if (!expanded)  {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateList(listView);
		}
    }

	private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand instead. maxAgeMillis travels as MAX_AGE_MILLISECS.
		Intent intent = new Intent(
	            "com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.LOAD", null, this,
	            Audio68016_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
        		"Audio68016_playlist.json");
        intent.putExtra(
        		"com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		maxAgeMillis);
        startService(intent);
	}

	final void setTrackTitle(String text) { 						
		// The text is stored even when the view is missing, so it is saved and shown after the
		// next lookup.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// The stored name is parsed with valueOf, and a missing key reads as OFF. The fallback
			// below is reached only when no preferences object is returned. getPlaylistMode
			// follows the same steps with SEQUENTIAL as the default.
			mode = RepeatMode.valueOf(
					settings.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));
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

	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences settings = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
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

	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The first visible row and its pixel offset are stored together. For example, row 12
		// scrolled 30 px up stores index 12 and top -30, which updateList passes to
		// setSelectionFromTop.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", 
							playlist.getState().name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
    }
	
	void updateList(ListView listView) {
		if (listView != null) {
			// The adapter is created once. Later calls only swap its playlist, so the list keeps
			// its views.
			if (getListAdapter() == null) {
			    setListAdapter(new PlaylistAdapter(this, playlist,
			    		R.layout.audio_list_row_audio68016));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			syncCacheStates();
			// A pending start plays track 0 when the service is idle, or stopped on another
			// playlist. The flag is cleared whether or not playback started.
			if (pendingTrackStart && playlist != null && 
					audioService != null) {
				boolean isCurrentPlaylist = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || 
						(audioService.isStopped() && 
								!isCurrentPlaylist)) {
					playTrack(0);
				}
				pendingTrackStart = false;
			}
		}
	}
	
	final boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null && playlist != null) {
			Playlist service = audioService.getPlaylist();
			isPlayingThisPlaylist = 
					playlist.isSamePlaylist(service);			
		}
		return isPlayingThisPlaylist;
	}

	/**
	 * The service's now-playing text is preferred, excluding the no_track placeholder, with the
	 * URI appended when the item shares it. Without a current service track, the local current
	 * item is used. The app title is the last fallback.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				boolean shareUri = currentItem.isUriShared();
				if (shareUri) {
					String uri = currentItem.getUri();
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += uri;
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = buildListeningText(currentItem);
			}
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
					ActivityHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered in progressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}	
		progressPending = false;
	}
	
    final void updateSeekBar() {
		// The seek bar is looked up on every call and enabled only while the service plays this
		// playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	boolean seekbarOK = false;
	    	if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					seekbarOK = true;
				}
	    	}
	    	if (seekbarOK) {
	    		seekBar.setEnabled(true);	    		
	    		if (audioService.hasCurrentTrack()) {
					int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// A position or duration of -1 is shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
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
					// The progress updater is scheduled one second out only while playing. The
					// listener is replaced on each call.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
	    		seekBar.setOnSeekBarChangeListener(
	    		        new PlaybackSeekListener(this));
	    		updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
	    		seekBar.setEnabled(false);
	    	}
    	}
	}

	final void savePlaylist() {
		Intent intent = new Intent(
	            "com.BelvaRix.Aghani.Audio68016.PlaylistManager.action.SAVE", null, this,
	            Audio68016_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
        		"Audio68016_playlist.json");
		// The SAVE intent carries only the file name. The playlist itself is handed over through
		// the manager's static current playlist.
		Audio68016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Log switches that the service connections and the progress updater read; both are off.
	 */
	static boolean isCacheLoggingEnabled() {
		return false;
	}

	static boolean isPositionLoggingEnabled() {
		return false;
	}
}
