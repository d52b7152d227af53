/*
 * Activity that lists one playlist of audio tracks with transport controls. Playback is handed to
 * a bound AudioService and downloads to a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio68018_PlaylistManager to load or expand it. onStart
 * binds both services and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Buttons and context-menu choices mostly send intents to the services, while
 * the receivers write state, position and playlist results back into package-visible fields such
 * as playlist, audioService, seekBar and statusText. Repeat and shuffle choices persist in the
 * AudioActivity shared preferences, and the list scroll position in the activity's own
 * preferences.
 */
package com.BelvaRix.Aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio68018 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means not read yet. onCreate fills it from ActivityHelper.getThemeId, and it then picks
	 * the action bar theme and the app title used in share text.
	 */
	int themeIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Static, so it is shared by all instances. onCreate asks it whether the action bar shows
	 * home-as-up for the "classic" style.
	 */
	private static HomeUpHelper styleHelper = new HomeUpHelper();

	private static boolean sEnabled = true;

	/**
	 * showToast reuses one Toast and only swaps its text. Rapid mode changes therefore update a
	 * single toast rather than creating a new one each time.
	 */
	private Toast toast = null;

	/**
	 * The last text given to setTrackTitle. The receivers compare it with no_track, and it is
	 * saved and restored across recreation.
	 */
	String statusText;

	boolean bound = false;

	/**
	 * With bound, this decides whether onStart binds AudioService and whether onStop must unbind.
	 * It is set as soon as bindService is called, before any connection exists.
	 */
	private boolean bindingStarted = false;

	TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * When true, updateListAdapter plays track 0 once a service is available and then clears it.
	 * onCreate resets it to false.
	 */
	boolean pendingAutoPlay;

	/**
	 * Added to a list position to get a playlist index in clicks and context menus.
	 * goto_current_track subtracts it to turn an index back into a row.
	 */
	int listOffset;

	/**
	 * The activity's own playlist, null until one is built. The playlist receiver replaces it
	 * after a load or an expand.
	 */
	Playlist playlist;

	/**
	 * These switches gate both the adding of a context-menu entry and the handling of its choice.
	 * The ringtone entry additionally needs telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Says whether the resource arrays describe an expandable playlist. It chooses between loading
	 * through the playlist manager and building the playlist directly, and it decides whether
	 * onStop and onRestart talk to the manager. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean showShareAction = true;
	boolean blinkVisible = false;

	SeekBar seekBar;
	/**
	 * The text sections of track-info dialog 2. setTrackInfo fills them, onPrepareDialog shows
	 * them, and onSaveInstanceState keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private TextView trackTitleView;

	/**
	 * When this is true, or when a pending item is restored, onCreate loads the playlist with max
	 * age 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * isHtmlChanged compares this with a live stream's URL. An equal URL skips the metadata fetch
	 * and shows empty metadata instead. Being volatile, a write from any thread is seen by the
	 * next read.
	 */
	volatile String lastHtml;
	/**
	 * The item whose info dialog 3 is being prepared. It is saved across recreation and cleared
	 * when a fetch ends.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, if any. onDestroy cancels it.
	 */
	InfoTask trackInfoTask;
	CacheStore cacheStore;

	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Set in onCreateOptionsMenu, and only when needRefresh is true. While it is null,
	 * showProgressIndicator records the request in progressPending instead of showing a spinner.
	 */
	private MenuItem refreshItem;
	private boolean progressPending = false;

	/**
	 * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only while this
	 * is true.
	 */
	private boolean needRefresh = false;

	private boolean retainingInstance = false;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each receiver is created and registered in onStart when null, and unregistered and nulled in
	 * onStop. A receiver is therefore registered at most once per started period.
	 */
	private Audio68018$AudioServiceReceiver audioReceiver;
	private Audio68018$SetRingtoneReceiver ringtoneReceiver;
	private Audio68018$PlaylistManagerReceiver playlistReceiver;
	private Audio68018$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Filled through the connection built in the constructor, and nulled in onDestroy. Most
	 * callers check it for null first.
	 */
	AudioService audioService;
	private ServiceConnection audioConnection;

	/**
	 * The bound cache service, or null. Callers fall back to starting AudioCacheService with an
	 * intent when it is null.
	 */
	AudioCacheService cacheService;
	private ServiceConnection cacheConnection;

	/**
	 * List scroll state taken from the saved bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	private MetadataFetchTask loadTask;
	private final Handler uiHandler = new Handler();

	/**
	 * Ticker built around BlinkCursorTask. It is started in the paused state and stopped, with the
	 * time text forced visible, in the other states.
	 */
	LoadingIndicator progressTicker;
	/**
	 * With cacheBindPending, this decides whether onStop must unbind the cache connection.
	 */
	boolean cacheServiceConnected;
	boolean cacheBindPending;
	private int displayRotation = -1;

	/**
	 * refreshSeekBar posts this on the seek bar one second later while the service is playing.
	 */
	Runnable progressRunnable;

	/**
	 * All four helpers are built here with a reference to this activity, before onCreate runs.
	 */
	public Audio68018() {
		progressTicker = new LoadingIndicator(new BlinkCursorTask(this));
		audioConnection = new PlaylistServiceConnection(this);
		cacheConnection = new CacheServiceConnector(this);
		progressRunnable = new Audio68018ProgressUpdater(this);
	}

	/**
	 * Builds the share text for one item. Title "Song" with album "A" and year "1999" but no
	 * artist gives "Song (A, 1999)", plus " " and the URI when showsUri() is true. Without a title
	 * it falls back to the URI alone, and a null item gives empty text. Non-empty text is
	 * passed through R.string.listening_to; empty text is returned as is.
	 */
	private String buildNowPlayingText(AudioItem audio) {
        String text = "";
        if (audio != null) {
            text = audio.getTitle();
            if ((text != null) && (text.length() > 0)) {
                final String album = audio.getAlbum();
                final String artist = audio.getArtist();
                final String year = audio.getYear();
                
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Album, artist and year are joined with ", " in that order, skipping empty ones.
                // Artist "B" alone gives "Song (B)", and artist "B" with year "2001" gives "Song
                // (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // append the URI when the item shows it
                if (audio.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audio.getUri();
                }
            } else {
                // if we didn't get a title, use the URI
                String uri = audio.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    text = audio.getUri();
                } else {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the position is valid
	 * and the track is not a live stream; for a ringtone it also checks that the device has
	 * telephony. Each failed check shows a long toast. On success, the item, the playlist folder
	 * and the RingtoneManager type are passed to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist.isValidIndex(position)) {
					audio = playlist.getItem(position);
				}

				if (audio != null) {
					if (audio.getSource().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSetTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM",
								audio);
						intent.putExtra(
								"com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read Audio68018_playlist.json, passing maxAge in milliseconds
	 * as MAX_AGE_MILLISECS. onCreate passes 0 or 86400000 (one day), and onRestart passes one day.
	 * The playlist receiver handles the resulting broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.LOAD",
				null, this, Audio68018_PlaylistManager.class);
		intent.putExtra(
				"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68018_playlist.json");
		intent.putExtra(
				"com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the current playlist into it. It
	 * then restores the saved scroll position and, if auto-play is pending, plays track 0 when the
	 * service is stopped or is paused on a different playlist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio68018));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// savePlayerState writes listIndex and listTop. Before it has run, the defaults of 0
			// and 0 put the list at its top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingAutoPlay) {
				if (playlist != null) {
					if (audioService != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
							playTrack(0);
						}

						// pendingAutoPlay is cleared only once a service is bound, so a call made
						// before binding leaves the request for a later call.
						pendingAutoPlay = false;
					}
				}
			}
		}
	}

	// fills the track info fields from the item and the stream metadata
	void setTrackInfo(AudioItem item, StreamMetadata info) {
		// empty() is compared by identity, so only that shared instance counts as no metadata.
		// With a song title, trackInfoTitle is the item title, two line separators, then the song
		// title.
		if ((info != null) && (info != StreamMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator
						+ info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline from a non-zero stream status, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.getCurrentListeners(), info.getUniqueListeners()))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							info.getPeakListeners()))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							info.getMaxListeners()))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							info.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are set to empty in both branches, so onPrepareDialog hides those
		// rows and their headings.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Runs when an info fetch finishes. It clears the task and the pending item right away and
	 * posts TrackReadyRunnable on the handler created with the activity, where the display step
	 * runs.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata content) {
		trackInfoTask = null;

		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new TrackReadyRunnable(this, item, content));
		}
	}

	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = ((ImageView) (findViewById(R.id.indicator_shuffle)));
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				// unknown; use "off"
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the order on the activity's playlist and on the playlist the service plays, shuffling
	 * each one when the mode is SHUFFLE. The service's playlist is not shuffled when hasSameTracks
	 * is true against the activity's playlist. Afterwards the icon is updated, PLAYLIST_MODE is
	 * stored and a non-empty prompt is shown.
	 */
	private void setShuffleMode(PlayOrder mode, String prompt) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playing = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (playing != null) {
			playing.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					if (playing.hasSameTracks(playlist)) {
						shuffle = false;
					}
				}
				if (shuffle) {
					playing.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, and getPlaylistMode and updateModeIndicators read
				// this key back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0)) {
			showToast(prompt);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = ((ImageView) (findViewById(R.id.indicator_repeat)));
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				// unknown; use "off"
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the icon and stores
	 * REPEAT_MODE, which getRepeatMode reads first. A null or empty prompt shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0)) {
			showToast(prompt);
		}
	}

	/**
	 * Play and pause are shown opposite each other. Pause is shown only when playing is true and
	 * the service is playing this activity's playlist, so playback of another playlist leaves play
	 * visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) (findViewById(R.id.play));
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) (findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it reports for the
	 * URI. A null or empty URI, or an unbound cache service, gives false.
	 */
	boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null argument counts as unchanged. While lastHtml is null, any non-null URL counts as
	 * changed.
	 */
	boolean isHtmlChanged(String html) {
		return ((html != null) && (!html.equals(lastHtml)));
	}

	/**
	 * Marks the index as current, points the service at this playlist and starts the service with
	 * its play action and TRACK_INDEX. If the activity is not bound yet it also binds; otherwise
	 * the seek bar is refreshed at once. Without a bound service only the index changes.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter, so the adapter must be set and the index must be
		// valid for it.
		AudioItem audio = ((AudioItem) (getListAdapter().getItem(index)));
		if (audio != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepareQueue();
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio68018.this, audioService.getClass());
				intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
						index);

				startService(intent);
				
				// Nulling the cached title view makes the next refreshSeekBar set the title from
				// the service.
				trackTitleView = null;

				if (!bound) {
					bindingStarted = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	// the service takes over the new playlist, keeping its current track and state
	void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.reset();
				if (!playing.matches(playlist)) {
					// When the service plays a different playlist and the new one is not the same
					// as it, the method returns early. In that case the service keeps its own
					// playlist.
					if (!playing.isSameAs(newPlaylist)) {
						return;
					}
					int index = playing.getCurrentIndex();
					// The service playlist's index is used only if it still points at the item the
					// service plays. Otherwise the item is searched for in the new playlist, first
					// as an object and then by URI, and the index is -1 when there is no current
					// item.
					if ((index == -1)
							|| !AudioItem.isSameItem(playing.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// as it was built.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's PlayerState is copied even when the index search failed.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepareQueue();
		}
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * Maps the three RingtoneManager types to their labels. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getSetTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			break;
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setTimeTotal(String text) {
		if (timeTotal == null) {
			timeTotal = ((TextView) (findViewById(R.id.time_total)));
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Looked up on first use and cached. onStop nulls seekBar and trackTitleView but not this
	 * field.
	 */
	final void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = ((TextView) (findViewById(R.id.time_current)));
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Builds a playlist without resources, giving it the fixed id, the current modes and this
	 * class as owner, and publishes it as the manager's current playlist. It then asks the manager
	 * to fill it from the four resource arrays and save it as Audio68018_playlist.json. On
	 * PLAYLIST_EXPANDED the receiver reads the manager's current playlist back.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio68018_PlaylistManager.class);

		Playlist list = new PlaylistBuilder(
				this)
				.withId(
						"Audio68018/playlist_487197_499528_68018")
				.withLoadMode(PlaylistLoadMode.AUTOMATIC)
				.withPlayOrder(getPlaylistMode())
				.withRepeatMode(getRepeatMode()).withOwner(getClass().getName())
				.build();
		if (list != null) {
			Audio68018_PlaylistManager.setCurrentPlaylist(list);

			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68018_track_files);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68018_track_titles);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68018_track_descriptions);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68018_track_types);
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
					"Audio68018_playlist.json");
			intent.putExtra(
					"com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
			// until onStop hides it.
			showProgressIndicator();
		} else {
			// When the builder returns null, the list is refreshed around the existing playlist
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * statusText is set before the view lookup, so the text is remembered and saved in
	 * onSaveInstanceState even when the view is missing.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = ((TextView) (findViewById(R.id.track_title)));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The stored REPEAT_MODE wins, with OFF as the default. valueOf throws
	 * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks run
	 * only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(
			"com.BelvaRix.Aghani.AudioActivity",
			MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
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
	 * Follows the same rules as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs
					.getString(
							"PLAYLIST_MODE",
							PlayOrder.SEQUENTIAL.name());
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

	/**
	 * Stores the first visible row and its pixel offset, so updateListAdapter can restore the
	 * scroll; with no rows the offset is 0. When a playlist exists, it also stores the playlist's
	 * player state name and current index.
	 */
	private void savePlayerState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString(
							"playerState",
							playlist.getPlayerState().name());
					editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Needs a bound service and a playlist for which isSameAs holds against the service's
	 * playlist. Receivers, controls and menus branch on it.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingList = ((audioService != null) && (playlist != null) && playlist
				.isSameAs(audioService.getPlaylist()));
		return playingList;
	}

	void stopTimeBlink() {
		if ((progressTicker != null) && (timeCurrent != null)) {
			progressTicker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE means none.
	 * No telephony hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Uses the service's track title when the service has a track, skipping the no_track text and
	 * adding the URI for items that show it. Otherwise it uses the playlist's current item through
	 * buildNowPlayingText. If both give empty text, the share says "listening to" the app title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if ((audioService != null) && audioService.hasTrack()) {
			String title = audioService.getTrackTitle();
			if ((title != null) && (title.length() > 0)
					&& (!title.equals(getString(R.string.no_track)))) {
				text = getString(R.string.listening_to, title);
			}

			AudioItem audio = audioService.getCurrentItem();
			if ((audio != null) && audio.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audio.getUri();
			}
		} else if ((playlist != null)
				&& (playlist.getCurrentIndex() != -1)) {
			AudioItem audio = playlist.getCurrentItem();
			text = buildNowPlayingText(audio);
		}
		if (text.length() == 0) {
			String appTitle = ActivityHelper.getAppTitle(Audio68018.this,
					themeIndex);
			text = getString(R.string.listening_to, appTitle);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before the menu exists, progressPending records the request, and onCreateOptionsMenu replays
	 * it once refreshItem is set.
	 */
	private void showProgressIndicator() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar) (findViewById(R.id.seekbar)));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Also clears any pending request, so a later menu build does not show the spinner.
	 */
	final void hideProgressIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}


	/**
	 * Looks the seek bar up again on every call. For this playlist it sets the max to the
	 * duration, takes progress and elapsed time from the service, sets the total time, posts
	 * progressRunnable one second later while playing and installs a seek listener. Otherwise the
	 * bar is disabled.
	 */
	final void refreshSeekBar() {
		seekBar = ((SeekBar) (findViewById(R.id.seekbar)));
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				int position;
				int duration;

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					position = audioService.getPosition();
					// A position of -1 is shown as 0 and 0:00; a duration of -1 likewise shows a
					// total of 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(
						this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is first published as the
	 * manager's current one.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68018.PlaylistManager.action.SAVE",
				null, this, Audio68018_PlaylistManager.class);
		intent.putExtra(
				"com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68018_playlist.json");
		Audio68018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Flags read by the service connections; both are off here.
	static boolean isPositionLoggingEnabled() {
		return false;
	}

	static boolean isCacheLoggingEnabled() {
		return false;
	}

	void startTimeBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * The icons follow the stored preferences, not the playlist object.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service only when it is bound. Prev and next go to the
	 * service only while it plays this playlist; otherwise they move the playlist's current index
	 * locally and redraw the list. The shuffle box toggles between SEQUENTIAL and SHUFFLE, and the
	 * repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepareQueue();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio68018.this, audioService.getClass());
					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
							index);
					intent.putExtra(
							"com.BelvaRix.Aghani.extra.PLAYER_TYPE",
							0);
					startService(intent);

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio68018.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio68018.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, Audio68018.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = ((BaseAdapter) (getListAdapter()));
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio68018.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						BaseAdapter adapter = ((BaseAdapter) (getListAdapter()));
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder mode = getPlaylistMode();
				if (mode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	/**
	 * The menu item's id is the list row and its group id is the action, and listOffset turns the
	 * row into a playlist index. Every handled group returns true, unknown groups go to super, and
	 * an item id of -1 goes to super as well.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId != -1) {
			int id = (listOffset + itemId);

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audio = playlist.getItem(id);
						if (audio != null) {
							String text = buildNowPlayingText(audio);
							if (text.length() == 0) {
								String appTitle = ActivityHelper.getAppTitle(
										Audio68018.this, themeIndex);
								text = getString(R.string.listening_to,
										appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and opens progress dialog 3. onPrepareDialog then starts the info
			// fetch for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(id);
					if (item6 != null) {
						item6.getSource().isLiveStream();

						pendingItem = item6;

						showDialog(3);
					}
				}
				break;

			// Download and play goes straight to a bound cache service. Otherwise it starts the
			// service with DOWNLOAD, FROM_URI and AUTOPLAY true, and the cache receiver plays the
			// track when a broadcast comes back with AUTOPLAY.
			case 11:
				if (playlist != null) {
					AudioItem item11 = playlist.getItem(id);
					if ((item11 != null) && item11.isDownloadable()
							&& (!item11.getSource().isLiveStream())) {
						if (cacheService != null) {
							cacheService
									.download(item11.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									item11.getUri());
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			// Same as download and play, but with AUTOPLAY false, so the track is only cached.
			case 12:
				if (playlist != null) {
					AudioItem item12 = playlist.getItem(id);
					if ((item12 != null) && item12.isDownloadable()
							&& (!item12.getSource().isLiveStream())) {
						if (cacheService != null) {
							cacheService
									.download(item12.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									item12.getUri());
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling a download needs a bound cache service; without one the choice does
			// nothing.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item13 = playlist.getItem(id);
					if (item13 != null) {
						cacheService.cancelDownload(item13.getUri());
					}
				}
				break;

			case 14:
				playTrack(id);
				break;

			case 15:
				playTrack(id);
				break;

			// The pause (16) and stop (17) entries act only when the service plays this playlist
			// and the index is playable.
			case 16:
				if (audioService != null) {
					boolean samePlaylist = ((playlist != null) && (playlist
							.isSameAs(audioService.getPlaylist())) && playlist
							.isPlayable(id));
					if (samePlaylist) {
						audioService.prepareQueue();
						audioService.setAutoStart(false);

						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								Audio68018.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null) {
					boolean samePlaylist = ((playlist != null) && (playlist
							.isSameAs(audioService.getPlaylist())) && playlist
							.isPlayable(id));
					if (samePlaylist) {
						audioService.prepareQueue();
						audioService.setAutoStart(false);

						Intent intent = new Intent(
								audioService.getStopAction(), null,
								Audio68018.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For this playlist, both the service position and the cached progress go to 0. For
			// another playlist only the cached progress is reset. The list is redrawn only when
			// something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean samePlaylist = (playlist.isSameAs(audioService
							.getPlaylist()) && playlist.isPlayable(id));
					boolean updated = false;
					if (samePlaylist) {
						audioService.prepareQueue();
						audioService.setAutoStart(false);
						audioService.setPosition(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackPath(id), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackPath(id), 0);
						updated = true;
					}

					if (updated) {
						BaseAdapter adapter = ((BaseAdapter) (getListAdapter()));
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting calls the bound cache service directly, or otherwise starts
			// AudioCacheService with a DELETE intent for the URI.
			case 19:
				if (playlist != null) {
					AudioItem item19 = playlist.getItem(id);
					if (item19 != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item19.getUri());
						} else {
							Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									item19.getUri());

							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the controls stub, wires the buttons and the action bar, and restores track-info
	 * and menu state. It then obtains a playlist: an expandable one is requested from the manager
	 * with the refresh item enabled, and a fixed one is built from the four resource arrays and
	 * shown at once. When the manager is already busy, no request is sent and the receiver's
	 * broadcast is awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) v
						.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// If the colour cannot be parsed, the title keeps the colour from its
						// layout.
						textView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// ignore
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) (findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) (findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = ((ImageButton) (findViewById(R.id.prev)));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = ((ImageButton) (findViewById(R.id.next)));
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

		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean useLogo = false;
			boolean showHomeAsUp = styleHelper.shouldUseHomeAsUp(this,
					"classic");
			ActivityHelper.setupActionBar(actionBar, useLogo, showHomeAsUp);
			ActivityHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = ((ImageView) (findViewById(R.id.background_image)));
		if (backgroundImage != null) {
			int drawableId = R.drawable.audio68018_background_image;
			ImageLoader.loadImage(backgroundImage, getResources(),
					drawableId);
		}

		boolean restoringTrackInfo = false;

		// Restores the track-info texts, the title, the progress flags and the expandable flag
		// that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, no new request is sent, and the result is
		// left to the playlist receiver.
		if (!Audio68018_PlaylistManager.isLoadingOrExpanding(this)) {
			int labelsId = R.array.Audio68018_track_types;
			int itemsId = R.array.Audio68018_track_files;
			playlistExpandable = Playlist.isExpandable(this, labelsId, itemsId);
			if (playlistExpandable) {
				needRefresh = true;

				long maxAge = 0;
				// A saved copy up to one day old (86400000 ms) is accepted only when track info is
				// neither showing nor being restored; otherwise the max age is 0.
				if ((!showingTrackInfo) && (!restoringTrackInfo)) {
					maxAge = 86400000L;
				}

				loadPlaylist(maxAge);
			} else {
				int resource = R.array.Audio68018_track_files;
				int resTitles = R.array.Audio68018_track_titles;
				int resDescriptions = R.array.Audio68018_track_descriptions;
				int resTypes = R.array.Audio68018_track_types;

				playlist = new PlaylistBuilder(
						this)
						.withId(
								"Audio68018/playlist_487197_499528_68018")
						.withResources(this, resource, resTitles, resDescriptions, resTypes)
						.withLoadMode(PlaylistLoadMode.AUTOMATIC)
						.withPlayOrder(getPlaylistMode())
						.withRepeatMode(getRepeatMode()).withOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// After recreation, the expandable flag comes from the bundle, and only a fresh start
			// recomputes it from the resource arrays.
			if (savedInstanceState == null) {
				int labelsId = R.array.Audio68018_track_types;
				int itemsId = R.array.Audio68018_track_files;
				playlistExpandable = Playlist.isExpandable(this, labelsId,
						itemsId);
				needRefresh = playlistExpandable;
			}

			if (Audio68018_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.apply(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Entries carry the list row as item id and the action as group id, which
	 * onContextItemSelected reads back. The header shows the track title, or a generic title when
	 * the item is null.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int id = (itemInfo.position + listOffset);
		if ((playlist != null) && (playlist.isValidIndex(id))) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu
						.add(6, itemInfo.position, 0,
								R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, itemInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemInfo.position, 0,
						R.string.audio_context_menu_share);
			}
			// The cache entries are offered only for a downloadable track that is not live.
			if ((item != null) && item.isDownloadable()
					&& (!item.getSource().isLiveStream())) {
				// A cached track offers reset position and delete. A track still downloading
				// offers cancel, and any other track offers download-and-play and download.
				if (isCached(item.getUri())) {
					menu.add(18, itemInfo.position, 0,
							R.string.audio_context_menu_reset_position);
					menu.add(19, itemInfo.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else if ((cacheService != null)
						&& (cacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING)) {
					menu.add(13, itemInfo.position, 0,
							R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, itemInfo.position, 0,
							R.string.audio_context_menu_download_and_play);
					menu.add(12, itemInfo.position, 0,
							R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Id 0 is the about dialog. Id 2 is the track-info dialog built around trackInfoView, which
	 * onPrepareDialog fills. Id 3 is a cancellable progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkListener(this))
					.setOnCancelListener(new CancelListener(this)).create();
			break;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new ProgressCancelListener(this));
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share gets a freshly built intent each time the menu is created. The refresh item is kept
	 * only when needRefresh is true, and a recorded progress request is shown once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem = null;
		if (showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any info task and drops the service reference and the background drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row plus listOffset gives the playlist index, and negative results are ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items leave handled false after acting, so ActivityHelper and super see them as
	 * well. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio68018.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.refresh) {
			handled = true;

			// The scroll position is saved first, so updateListAdapter puts the list back in place
			// once the expanded playlist arrives.
			savePlayerState();
			expandPlaylist();
		} else if (id == R.id.share) {
			handled = true;
			Intent intent = buildShareIntent();
			startActivity(intent);
		} else if (id == R.id.shuffle_mode_on) {
			handled = false;
			setShuffleMode(PlayOrder.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			handled = false;
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			handled = true;
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			handled = true;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			handled = true;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.goto_current_track) {
			handled = true;
			// Scrolls to the track that the service plays from this playlist; otherwise the
			// toast tells there is none.
			if (playlist != null) {
				AudioService service = audioService;
				if ((service != null) && service.hasCurrentTrack() && isPlayingPlaylist()) {
					// indexOf returns a playlist index, and subtracting listOffset turns it into a
					// list row.
					getListView().setSelection(
							playlist.indexOf(service.getCurrentItem()) - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
		}

		return handled || ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		savePlayerState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream status, description) is shown with
		// its heading and divider only when its text is non-empty. An empty title shows
		// track_has_no_title instead.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						ScrollView descriptionScroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (descriptionScroller != null) {
							// The scroll runnable is posted rather than run directly, so it runs
							// after the view has processed the description just set.
							descriptionScroller
									.post(new Audio68018ScrollRunnable(this, descriptionScroller));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream fetches metadata unless its URL equals lastHtml, in which case empty
			// metadata is shown at once. A local item opens the track as an asset under the
			// playlist folder. Any other item gets a FileInfoTask on its URI.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					String url = item.getUri();
					if (isHtmlChanged(url)) {
						pendingItem = item;
						MetadataTaskCallback callback = new MetadataTaskCallback(
								this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { url });
					} else {
						StreamMetadata track = StreamMetadata.empty();
						showTrackInfo(item, track);
					}
				} else {
					pendingItem = item;
					InfoTaskCallback callback = new InfoTaskCallback(this,
							item);
					if (item.isLocal()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						try {
							String filePath = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// A folder "music" with the URI "a.mp3" opens the asset "music/a.mp3".
							// A null or empty folder opens the URI as given.
							if ((folder != null) && (!"".equals(folder))) {
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor aTrackFD = getAssets()
									.openFd(filePath);
							task.execute(new AssetFileDescriptor[] { aTrackFD });
						} catch (IOException ioe) {
							// An asset that cannot be opened clears the task and the pending item,
							// then posts InfoErrorRunnable.
							ioe.printStackTrace();
							trackInfoTask = null;

							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new InfoErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, for instance when nothing was saved before recreation,
				// NoItemRunnable is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				PlayOrder mode = getPlaylistMode();
				int itemId = ((mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem modeItem = shuffleMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();

				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem modeItem = repeatMenu.findItem(itemId);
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

		// For an expandable playlist, the manager's last status is read again. EXPANDED expands
		// again from resources, and SAVED reloads the file, accepting a copy up to one day old;
		// other statuses do nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio68018_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied and cleared in onResume.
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object retained = null;

		retainingInstance = true;

		retained = super.onRetainNonConfigurationInstance();

		return retained;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while track info is showing. Otherwise no offset
		// is saved, and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService unless a bind is already made or under way, and binds the cache service
	 * unless it is connected. It registers the four receivers and finally calls refreshSeekBar,
	 * which leaves the bar disabled until the service is bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

		streamType = PodcastPreferences.getPlayerType(this);

		if ((!bound) && (!bindingStarted)) {
			bindingStarted = true;
			Intent intent = new Intent(
					"com.BelvaRix.Aghani.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.BelvaRix.Aghani.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected) {
			cacheBindPending = true;
			bindService(new Intent(
					"com.BelvaRix.Aghani.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio68018$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio68018$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio68018$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// The cache receiver has no constructor argument, so the activity is set through its
			// field before registration.
			cacheReceiver = new Audio68018$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, filter);
		}

		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio68018_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding also happens when only bindingStarted is set, which matches the bindService
		// call made in onStart or playTrack.
		if (bound || bindingStarted) {
			unbindService(audioConnection);
			bound = false;
			bindingStarted = false;
		}
		if (cacheServiceConnected || cacheBindPending) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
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

		// Cached views are dropped, so the next start looks them up again. With trackTitleView
		// null, refreshSeekBar sets the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
