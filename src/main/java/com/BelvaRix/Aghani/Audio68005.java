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
 * Activity that lists the tracks, either built from the Audio68005 resource arrays or loaded from
 * a playlist file, and drives AudioService through intents and a binding. It also shows track info
 * dialogs and offers set-as-sound, download and share actions per row.
 */
public class Audio68005 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means the theme is not yet resolved. onCreate asks ActivityHelper only while the id is
	 * still -1.
	 */
	int themeId = -1;

	private static HomeUpHelper themeFactory = new HomeUpHelper();

	private View trackInfoView;
	private CacheRefreshTask2 cacheTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackPath;

	/**
	 * Compared against item URLs in isHtmlChanged and carried across recreation under
	 * "LastBad7Html". Volatile, so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on these values,
	 * so the three must stay distinct.
	 */
	static final int DIALOG_ABOUT = 0;

	static final int DIALOG_TRACK_INFO = 2;

	static final int PROGRESS_DIALOG_TRACK = 3;

	/**
	 * The item whose track info is being fetched. It is saved as "GettingTrackInfo" so the fetch
	 * is redone after recreation, and it is cleared once the info is shown or fails.
	 */
	AudioItem pendingItem;

	/**
	 * The running info task. It is cancelled in onDestroy and cleared when the info is shown or
	 * the asset cannot be opened.
	 */
	InfoTask trackInfoTask;

	/**
	 * The stream mode read from the podcast preferences.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Whether the activity is connected to the AudioService.
	 */
	boolean isServiceBound = false;

	/**
	 * Whether we called bindService() already.
	 */
	private boolean bindRequested = false;

	/**
	 * Connection passed to bindService. audioConnection must be the same object in bindService
	 * and unbindService.
	 */
	private ServiceConnection audioConnection = new Audio68005ServiceConnection(this);

	/**
	 * Connection to AudioCacheService, bound from onStart to onStop; isCacheBound is set while it
	 * is connected.
	 */
	private ServiceConnection cacheConnection = new Audio68005CacheConnection(this);
	boolean isCacheBound = false;
	boolean cacheBindPending;

	/**
	 * Flags gating the context menu entries and the share action. Each is checked both when the
	 * menu is built and when an entry is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Whether the refresh action stays in the options menu. It is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Holds the refresh item only while needRefreshAction is set, and is null otherwise. While it
	 * is null, showProgress defers through refreshPending.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when progress was requested before the refresh item existed. onCreateOptionsMenu replays
	 * it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;

	/**
	 * A listener for intents issued by {@link Audio68005_PlaylistManager}.
	 */
	private Audio68005$PlaylistManagerReceiver playlistReceiver;

	/**
	 * A listener for intents issued by {@link AudioService}.
	 */
	private Audio68005$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver for SetRingtoneService broadcasts. It is registered in onStart, and onStop
	 * unregisters and nulls it.
	 */
	private Audio68005$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * A listener for the state changes and loads that {@link AudioCacheService} broadcasts.
	 */
	private Audio68005$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Posts work to the user interface thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * A ticker turning the progress animation on and off.
	 */
	LoadingIndicator progressTicker = new LoadingIndicator(new Audio68005Blinker(this));

	/**
	 * Updates the play position and the seek bar while playing.
	 */
	Runnable positionUpdater = new Audio68005ProgressUpdater(this);

	/**
	 * The shared playlist.
	 */
	Playlist playlist;

	CacheStore cacheStore;

	AudioService audioService;
	AudioCacheService audioCacheService;

	/**
	 * The (draggable) seek bar for the track.
	 */
	SeekBar seekBar;

	/**
	 * The text view for total track play time.
	 */
	private TextView timeTotalView;

	/**
	 * The text view for current track play position.
	 */
	TextView blinkView;

	private ImageView backgroundImage;

	/**
	 * The status text describing the action currently performed.
	 */
	String statusText;

	/**
	 * Offset added to list positions to get playlist indexes.
	 */
	private int listOffset;

	/**
	 * Whether the bundled playlist has entries that can be expanded.
	 */
	private boolean playlistExpandable;

	boolean blinkVisible = false;

	/**
	 * Build the share text for the given item: its title with artist, album and
	 * year, followed by its link if it has one, or else its URL.
	 * 
	 * @param item The item to use to create the description.
	 *
	 * @return The description.
	 */
	private String describeItem(final AudioItem item) {
		String desc = "";

		if (item != null) {
			final String title = item.getTitle();

			if (title != null && title.length() > 0) {
				desc = title;

				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one detail exists. For example, title
				// "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives
				// "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";

					if (hasArtist) {
						desc += artist;

						if (hasAlbum) {
							desc += ", " + album;

							if (hasYear) {
								desc += ", " + year;
							}
						} else if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;

						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}

					desc += ")";
				}

				/* If it has a link too then append it */
				if (item.hasLink()) {
					if (desc.length() > 0) {
						desc += " ";
					}

					desc += item.getUrl();
				}
			} else {
				// Without a title the URL alone is used, and the link is not appended a second
				// time.
				final String url = item.getUrl();

				if (url != null && url.length() > 0) {
					desc = item.getUrl();
				}
			}
		}

		// Only a non-empty description is passed through the listening_to format, so the caller
		// can apply its own fallback to an empty one.
		if (desc.length() > 0) {
			desc = getString(R.string.listening_to, desc);
		}

		return desc;
	}

	/**
	 * In response to a press and hold, set the given file as a media sound.
	 * The actual work is done by {@link SetRingtoneService}.
	 * 
	 * @param index The index of the file within the playlist.
	 * 
	 * @param type The ringtone type, as specified by
	 *        {@link RingtoneManager#EXTRA_RINGTONE_TYPE}.
	 */
	private void setAsRingtone(final int index, final int type) {
		// Setting a sound needs mounted external storage. Otherwise the toast names the requested
		// type through ringtoneTypeName.
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.hasIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams cannot be set as a sound, whatever the type.
					if (item.getSource().isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// SetRingtoneService does the work asynchronously. The item, the playlist
						// folder and the type travel as extras, and the outcome comes back as
						// RINGTONE_SET or ERROR broadcasts.
						final Intent intent = new Intent(Audio68005.this, SetRingtoneService.class);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio68005.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio68005.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Audio68005.this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Start loading the saved playlist file, subject to the time in milliseconds
	 * since it was last updated.
	 * 
	 * @param maxAge The maximum number of milliseconds since it was last updated.
	 */
	private void loadPlaylistFile(final long maxAge) {
		// Loading is asynchronous. The manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, handled by Audio68005$PlaylistManagerReceiver; PLAYLIST_NOT_LOADED
		// falls back to expandPlaylist.
		final Intent loadIntent = new Intent("com.BelvaRix.Aghani.Audio68005.PlaylistManager.action.LOAD", null, this,
				Audio68005_PlaylistManager.class);
		loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68005_playlist.json");
		// Callers pass 0 when track info is pending, and 86400000 ms (24 hours) otherwise.
		loadIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Show the playlist in the list view and restore the list position.
	 */
	private void refreshList(final ListView listView) {
		if (listView != null) {
			// The first call creates the adapter. Later calls swap the playlist into the existing
			// adapter, so the list keeps its state.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio68005));

			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			/* Restore the list position */
			final SharedPreferences playlistPreferences = getPreferences(Context.MODE_PRIVATE);

			if (playlistPreferences != null) {
				// The position written by savePreferences. With no saved values, 0 and 0 put the
				// first row at the top.
				final int listIndex = playlistPreferences.getInt("listIndex", 0);

				final int listTop = playlistPreferences.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			syncCacheStates();

			// pendingTrackStart is reset in onCreate and cleared again below, so the restart at track 0
			// happens at most once per refresh request.
			if (pendingTrackStart && playlist != null && audioService != null) {
				final boolean restartingCurrent = playlist
						.includes(audioService.getPlaylist());

				// Evaluated as isPlaying() || (isPaused() && !restartingCurrent), since && binds
				// tighter than ||.
				if (audioService.isPlaying() || audioService.isPaused() && !restartingCurrent) {
					playTrack(0);
				}

				/* Don't do this again. */
				pendingTrackStart = false;
			}
		}
	}

	/**
	 * Static bridge so the receivers in other classes can reach the private refreshList.
	 */
	static void refreshListFor(final Audio68005 activity, final ListView listView) {
		activity.refreshList(listView);
	}

	/**
	 * Store the track information to be shown in the track info dialog.
	 * 
	 * @param activity The activity.
	 * @param item The item the information is about.
	 * @param metaData The stream metadata, if any.
	 */
	static void setTrackInfo(final Audio68005 activity, final AudioItem item, final StreamMetadata metaData) {
		// Compared by identity, so only the StreamMetadata.empty() instance itself counts as
		// having no data.
		if (metaData != null && metaData != StreamMetadata.empty()) {
			final String separator = System.getProperty("line.separator");

			if (metaData.getSongTitle().length() > 0) {
				// The stream's song title goes under the item title after a blank line, for
				// example "Radio\n\nSong".
				activity.trackInfoTitle = item.getTitle() + separator + separator + metaData.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			// One line each for status, current and unique listeners, peak, maximum and bitrate. A
			// nonzero stream status is shown as online.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(metaData.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline)).append(separator)
					.append(activity.getString(R.string.metadata_current_listeners,
							metaData.getCurrentListeners(), metaData.getUniqueListeners())).append(separator)
					.append(activity.getString(R.string.metadata_peak_listeners,
							metaData.getPeakListeners())).append(separator)
					.append(activity.getString(R.string.metadata_max_listeners,
							metaData.getMaxListeners())).append(separator)
					.append(activity.getString(R.string.metadata_bitrate, metaData.getBitrate()))
					.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
		// this path.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackPath = item.getPath();
	}

	/**
	 * Show track information.
	 * 
	 * @param item The item the information is about.
	 * @param metaData The metaData.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
		/* The task is finished. */
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			// Posted to the activity's handler, so the dialog work runs on the thread that created
			// the handler even when this is called from a task callback.
			handler.post(new Audio68005PlayRunnable(this, item, metaData));
		}
	}

	/**
	 * Update the internal display of the shuffle indicator.
	 * 
	 * @param playOrder The playing order.
	 */
	private void updateShuffleIndicator(final PlayOrder playOrder) {
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
				// Any order other than SHUFFLE shows the shuffle-off image.
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Set the playing order to be used.
	 * 
	 * @param newPlaylistMode The newPlaylistMode to be set, may be {@link PlayOrder#SHUFFLE} or
	 *        {@link PlayOrder#SEQUENTIAL}.
	 * @param message The message to display when toggling (e.g., that shuffle is now on),
	 *        will be shown in a {@link Toast}.
	 */
	private void setPlaylistMode(final PlayOrder newPlaylistMode, final String message) {
		if (playlist != null) {
			// The order is set before shuffling. Switching to SEQUENTIAL does not undo an earlier
			// shuffle here.
			playlist.setPlayOrder(newPlaylistMode);

			if (newPlaylistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(newPlaylistMode);

			if (newPlaylistMode == PlayOrder.SHUFFLE) {
				/* Shuffle the service's playlist too unless it has the same content as ours. */
				if ((playlist !=null) ? !servicePlaylist.isSameContent(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newPlaylistMode);

		final SharedPreferences audioPreferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);

		if (audioPreferences != null) {
			final SharedPreferences.Editor editor = audioPreferences.edit();

			if (editor != null) {
				// Stored by enum name. getPlaylistMode reads it back with PlayOrder.valueOf, which
				// throws IllegalArgumentException for a name that is not a constant, so renaming a
				// constant breaks stored values.
				editor.putString("PLAYLIST_MODE", newPlaylistMode.name());

				// commit writes synchronously before the toast is shown.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the internal display of the repeat indicator.
	 * 
	 * @param newRepeatMode The repeat mode.
	 */
	private void updateRepeatIndicator(final RepeatMode newRepeatMode) {
		final ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatModeIndicator != null) {
			switch (newRepeatMode) {
				case OFF:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Set the repeat newRepeatMode to be used.
	 * 
	 * <p>Sets the shared repeat newRepeatMode to one of {@link RepeatMode#ONE_TRACK},
	 * {@link RepeatMode#ALL_TRACKS} or {@link RepeatMode#OFF}.
	 * 
	 * @param newRepeatMode The newRepeatMode to be set.
	 * @param message The message to display when toggling (e.g., "repeating current song"), will be
	 *        shown in a {@link Toast}.
	 */
	private void setRepeatMode(final RepeatMode newRepeatMode, final String message) {
		if (audioService != null) {
			// The service, the playlist, the indicator and the preferences are all updated, so
			// each keeps the same repeat mode.
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(newRepeatMode);
		}

		updateRepeatIndicator(newRepeatMode);

		final SharedPreferences audioPreferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);

		if (audioPreferences != null) {
			final SharedPreferences.Editor editor = audioPreferences.edit();

			if (editor != null) {
				// Stored by enum name and read back by RepeatMode.valueOf, with the same
				// constraint on renaming as PLAYLIST_MODE.
				editor.putString("REPEAT_MODE", newRepeatMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show the pause button when the service is running and playing this playlist,
	 * and the play button otherwise.
	 * 
	 * @param serviceRunning Set true if the audio is playing.
	 */
	private void updatePlayPause(final boolean serviceRunning) {
		// The pause button shows only while the service runs this playlist. When both buttons
		// exist, exactly one of them is visible.
		final boolean active = serviceRunning && isPlaylistActive();

		// Buttons are looked up lazily and cached in fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static void updatePlayPauseFor(final Audio68005 activity, final boolean serviceRunning) {
		activity.updatePlayPause(serviceRunning);
	}

	/**
	 * Whether a file exists in the audio cache for the given URL.
	 */
	static boolean isCached(final Audio68005 activity, final String url) {
		// Requires a bound cache service. A null or empty URL counts as not cached.
		return activity.audioCacheService != null && url != null && url.length() > 0
				&& new File(activity.audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Redraws the list with the cache's states and starts bringing them in line with the player.
	 * A sync still running is replaced.
	 */
	void syncCacheStates() {
		final BaseAdapter adapter = (BaseAdapter) getListAdapter();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
		}

		cacheTask = new CacheRefreshTask2();
		cacheTask.audio = this;
		cacheTask.execute();
	}

	private boolean isHtmlChanged(String html) {
		// A null argument counts as unchanged, and so does one equal to lastBadHtml.
		boolean htmlChanged = html != null && !html.equals(lastBadHtml);
		return htmlChanged;
	}

	/**
	 * Play the track referenced by the given index.
	 *
	 * <p>If we are not yet bound to the service, bind to it after starting it.
	 *
	 * @param index The index of the track item.
	 */
	void playTrack(final int index) {
		if (playlist != null) {
			// The same index addresses both the playlist and the adapter.
			playlist.setCurrentIndex(index);
		}

		final AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null && audioService != null) {
			/* Ensure that the audio service is prepared with the current playlist */
			audioService.setPlaylist(playlist);

			audioService.refresh();

			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
					.getClass());

			intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes updateSeekBar fetch the title from the service
			// again.
			trackTitleView = null;

			/* Create a bind if one is not currently connected */
			if (!isServiceBound) {
				// bindRequested is set before binding, so onStart does not bind a second time
				// while the connection is pending.
				bindRequested = true;

				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				// Already connected, so the seek bar can be updated right away rather than from
				// the connection callback.
				updateSeekBar();
			}
		}
	}

	static void showTrackInfoFor(final Audio68005 activity, final AudioItem item, final StreamMetadata metaData) {
		activity.showTrackInfo(item, metaData);
	}

	/**
	 * Point the audio service at the given playlist, keeping the track it is
	 * currently playing selected when the playlist contains it.
	 */
	static void updateServicePlaylist(final Audio68005 activity, final Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new playlist is given.
		if (activity.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.clearCache();

				// When the service plays a different playlist from ours, it is switched only if it
				// includes the new one. The track it is playing stays selected.
				if (!servicePlaylist.matches(activity.playlist)) {
					if (!servicePlaylist.includes(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// The stored index is trusted only if it points at the item being played.
					// Otherwise the item is looked up in the new playlist, first as an item and
					// then by URL; -1 means not found.
					if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex),
							activity.audioService.getCurrentItem())) {
						final AudioItem currentItem = activity.audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.getUrl());
							}
						} else {
							trackIndex = -1;
						}
					}

					// hasIndex rejects -1 and out-of-range indexes, leaving the new playlist's own
					// current index.
					if (newPlaylist.hasIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				/* Take over the current player state from the service */
				newPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}

			// Reached even when the service had no playlist, so the service ends up pointed at the
			// new one.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Show toast notifications with the specified message.
	 *
	 * @param message The message to show.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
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
	 * Whether the given key differs from the last one that failed to give stream metadata.
	 */
	static boolean isHtmlChangedFor(final Audio68005 activity, final String html) {
		return activity.isHtmlChanged(html);
	}

	private String ringtoneTypeName(final int type) {
		String typeName;

		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException, including from the toasts in setAsRingtone.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Set the total play time text.
	 */
	private void setTotalTime(final String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Formats milliseconds, used for seek bar positions and durations.
	 */
	static String formatTime(final int milliSeconds) {
		return TimeFormatter.format(milliSeconds);
	}

	/**
	 * Static bridges that clear a field and return the cleared value, so callers in other classes
	 * can assign and reset in one expression.
	 */
	static int clearTrackInfoScrollY(final Audio68005 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Set the elapsed play time text.
	 */
	final void setCurrentTime(final String time) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}

		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	/**
	 * Clears the item whose track info is being fetched.
	 */
	static AudioItem clearPendingItem(final Audio68005 activity) {
		activity.pendingItem = null;
		return null;
	}

	/**
	 * Expand playlist.
	 */
	final void expandPlaylist() {
		// Expansion is asynchronous. A PLAYLIST_EXPANDED broadcast, or an ERROR with
		// ERROR_EXPANDING, ends the progress shown here.
		final Intent expandIntent = new Intent("com.BelvaRix.Aghani.Audio68005.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68005_PlaylistManager.class);

		// A playlist with the current modes, and the same name and owner as the one built in
		// onCreate, is published as current before the manager starts.
		final Playlist fallbackPlaylist = new PlaylistBuilder(this).setName("Audio68005/playlist_487197_499528_68005")
				.setBuildMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

		if (fallbackPlaylist != null) {
			Audio68005_PlaylistManager.setCurrentPlaylist(fallbackPlaylist);

			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68005_track_files);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68005_track_titles);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68005_track_descriptions);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68005_track_types);
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68005_playlist.json");
			// After expanding, the manager saves to the same file that loadPlaylistFile and
			// savePlaylist use.
			expandIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			showProgress();
		} else {
			// Reached only when the builder returns null. The list is redrawn with whatever
			// playlist is present.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshList(getListView());
		}
	}

	/**
	 * Set the track title in the audio player panel.
	 * 
	 * @param title The title to be set.
	 */
	final void setTrackTitle(final String title) {
		// statusText is saved in onSaveInstanceState and restored in onCreate, so the title
		// survives recreation.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clears the running track info task.
	 */
	static InfoTask clearTrackInfoTask(final Audio68005 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Return the current repeat newRepeatMode.
	 * 
	 * @return RepeatMode The repeat newRepeatMode, which may be {@link RepeatMode#ONE_TRACK},
	 *         {@link RepeatMode#ALL_TRACKS} or {@link RepeatMode#OFF}.
	 */
	final RepeatMode getRepeatMode() {
		// The preference value wins, and the fallbacks apply only when there are no preferences.
		// An unknown stored name makes valueOf throw IllegalArgumentException.
		RepeatMode repeatMode = null;
		final SharedPreferences audioPreferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);

		if (audioPreferences != null) {
			repeatMode = RepeatMode.valueOf(audioPreferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Return the current playlist playing order.
	 * 
	 * @return PlayOrder The playing order, which may be either {@link PlayOrder#SHUFFLE} or
	 *         {@link PlayOrder#SEQUENTIAL}.
	 */
	final PlayOrder getPlaylistMode() {
		// Same rule as getRepeatMode: the preference wins, with SEQUENTIAL as the stored default.
		PlayOrder playOrder = null;

		final SharedPreferences audioPreferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", Context.MODE_PRIVATE);

		if (audioPreferences != null) {
			playOrder = PlayOrder.valueOf(audioPreferences.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Store the list position and player state in the activity preferences.
	 */
	private void savePreferences() {
		// The first visible row and its pixel offset, restored by refreshList through
		// setSelectionFromTop. For example, row 12 scrolled 30 px up saves listIndex 12 and
		// listTop -30.
		final int listIndex = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		final int listTop = (view == null) ? 0 : view.getTop();

		final SharedPreferences playlistPreferences = getPreferences(Context.MODE_PRIVATE);

		if (playlistPreferences != null) {
			final SharedPreferences.Editor editor = playlistPreferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					// The player state is stored by enum name, and the current index may be -1.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Whether the service is currently playing the same playlist as the
	 * activity.
	 *
	 * @return boolean
	 */
	final boolean isPlaylistActive() {
		// This checks that our playlist includes the service's playlist, not the reverse.
		return audioService != null && playlist != null
				&& playlist.includes(audioService.getPlaylist());
	}

	/**
	 * Stops the blinking of the elapsed time and leaves it shown.
	 */
	static void clearPausedState(final Audio68005 activity) {
		if (activity.progressTicker != null && activity.blinkView != null) {
			activity.progressTicker.stop();
			activity.blinkView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Devices without telephony report PHONE_TYPE_NONE. Without a TelephonyManager the device is
	 * assumed capable.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isCapable = true;

		if (telephonyManager != null) {
			isCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isCapable;
	}

	private Intent buildShareIntent() {
		String desc = "";

		// The service's track is preferred, and the no_track text counts as no title. Next comes
		// the playlist's current item, then the themed app title.
		if (audioService != null && audioService.hasTrack()) {
			final String trackTitle = audioService.getTrackTitle();

			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				desc = getString(R.string.listening_to, trackTitle);
			}

			final AudioItem curItem = audioService.getCurrentItem();

			if (curItem != null && curItem.hasLink()) {
				if (desc.length() > 0) {
					desc += " ";
				}

				desc += curItem.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			desc = describeItem(playlist.getCurrentItem());
		}

		if (desc.length() == 0) {
			desc = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

		return shareIntent;
	}

	/**
	 * Show the progress indicator in place of the refresh action, or remember
	 * to do so once the action exists.
	 */
	private void showProgress() {
		// Before the menu exists, the request is kept in refreshPending and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	static void resetSeekBar(final Audio68005 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}

		// Both the bar and the elapsed text go back to zero.
		activity.setCurrentTime("0:00");
	}

	/**
	 * Hide the progress indicator.
	 */
	final void hideProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		refreshPending = false;
	}

	/**
	 * Update the seek bar based on the service state.
	 *
	 * <p>The seek bar is enabled only while the service plays this playlist; it
	 * then shows the current position and duration and listens for user drags.
	 */
	final void updateSeekBar() {
		// Looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The max is set before the progress, because a SeekBar clamps progress to its
					// current max.
					seekBar.setMax(audioService.getDuration());

					/* Set track title if not already set */
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					/* Get the current position */
					final int position = audioService.getPosition();

					// -1 means the position is unknown and is shown as 0:00. Duration below uses
					// the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					/* Get the total track duration */
					final int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isRunning()) {
						// positionUpdater is scheduled 1 s later, and only while the service is
						// running.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				/* Request notification when the user drags the seek bar */
				seekBar.setOnSeekBarChangeListener(new Audio68005SeekBarListener(this));

				updatePlayPause(audioService.isRunning());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Save the current playlist through the playlist manager.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("com.BelvaRix.Aghani.Audio68005.PlaylistManager.action.SAVE", null,
				Audio68005.this, Audio68005_PlaylistManager.class);
		saveIntent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68005_playlist.json");

		// The manager takes the playlist from setCurrentPlaylist rather than from the intent, so
		// it is published before the service is started.
		Audio68005_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Starts the blinking of the elapsed time that marks a paused track.
	 */
	static void showPausedState(final Audio68005 activity) {
		if (activity.progressTicker != null) {
			activity.progressTicker.start();
		}
	}

	/**
	 * Shows the shuffle and repeat modes on their indicators.
	 */
	static void updateIndicators(final Audio68005 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Starts the first track, as a pending restart asks.
	 */
	static void playFirstTrack(final Audio68005 activity) {
		activity.playTrack(0);
	}

	/**
	 * Clears the pending restart at the first track.
	 */
	static boolean clearPendingTrackStart(final Audio68005 activity) {
		activity.pendingTrackStart = false;
		return false;
	}

	static CacheStore clearCacheStore(final Audio68005 activity) {
		activity.cacheStore = null;
		return null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Notified before super, which may finish the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int resId = view.getId();

			if (resId == R.id.play) {
				if (audioService != null) {
					/* Ensure that the audio service is loaded with the current playlist */
					audioService.setPlaylist(playlist);
					
					audioService.refresh();
					
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					
					// Starts at the playlist's current index, or 0 without a playlist. PLAYER_TYPE
					// 0 matches the bind intent in onStart.
					startIntent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(startIntent);
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			} else if (resId == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					/* Not playing this playlist: just move the selection back */
					if (playlist != null) {
						playlist.previous();

						final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.next) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());

					startService(intent);
				} else {
					/* Not playing this playlist: just move the selection forward */
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();

						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so a click switches it off.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat_box) {
				/*
				 * Cycle through the three repeat states (one track, all tracks, off) on each click.
				 */
				final RepeatMode repeatMode = getRepeatMode();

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

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem contextMenuItem) {
		boolean isProcessed = true;
		// The item id carries the raw list row given to menu.add, and the group id selects the
		// action. The row is shifted by listOffset like list clicks.
		final int listIndex = contextMenuItem.getItemId();

		if (listIndex != -1) {
			final int playlistIndex = listOffset + listIndex;
			final int groupId = contextMenuItem.getGroupId();
			Intent serviceIntent = null;

			// Group numbers must match those used in onCreateContextMenu.
			switch (groupId) {
				case 1:
					// The enabled flag is checked again here, so a disabled entry does nothing
					// even if selected.
					if (ringtoneEnabled) {
						setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationEnabled) {
						setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmEnabled) {
						setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							final AudioItem contentAudioItem = playlist.getItem(playlistIndex);
							
							if (contentAudioItem != null) {
								String desc = describeItem(contentAudioItem);

								if (desc.length() == 0) {
									desc = getString(R.string.listening_to,
											ActivityHelper.getAppTitle(this, themeId));
								}

								serviceIntent = new Intent(Intent.ACTION_SEND);
								serviceIntent.setType("text/plain");
								serviceIntent.putExtra(Intent.EXTRA_TEXT, desc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (serviceIntent != null) {
							startActivity(serviceIntent);
						}
					}

					break;

				case 6:
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(playlistIndex);

						if (contextItem != null) {
							contextItem.getSource().isLive();

							/* Show the track information for the item. */
							pendingItem = contextItem;

							// onPrepareDialog starts the fetch for pendingItem, so it must be set
							// before showDialog.
							showDialog(PROGRESS_DIALOG_TRACK);
						}
					}

					break;

				case 11:
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(playlistIndex);

						if (contextItem != null) {
							// Only downloadable, non-live items are fetched. The bound cache
							// service is used directly; otherwise a DOWNLOAD intent starts it.
							// Groups 11 and 12 differ only in the autoplay flag.
							if (contextItem.isDownloadable() && !contextItem.getSource().isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(contextItem.getUrl(), false,
											true);
								} else {
									final Intent downloadIntent = new Intent(
											"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"com.BelvaRix.Aghani.extra.FROM_URI",
											contextItem.getUrl());
									downloadIntent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY",
											true);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(playlistIndex);

						if (contextItem != null) {
							if (contextItem.isDownloadable() && !contextItem.getSource().isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(contextItem.getUrl(), false,
											false);
								} else {
									final Intent downloadIntent = new Intent(
											"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"com.BelvaRix.Aghani.extra.FROM_URI",
											contextItem.getUrl());
									downloadIntent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY",
											false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without one the entry does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem contextItem = playlist.getItem(playlistIndex);

						if (contextItem != null) {
							audioCacheService.cancelDownload(contextItem.getUrl());
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(playlistIndex);

						if (contextItem != null) {
							// Deleting falls back to a DELETE intent when the cache service is not
							// bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(contextItem.getUrl());
							} else {
								final Intent deleteIntent = new Intent(
										"com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI",
										contextItem.getUrl());
								startService(deleteIntent);
							}
						}
					}
					break;

				// Both groups play the row's track.
				case 14:
				case 15:
					playTrack(playlistIndex);
					break;

				case 17:
					if (audioService != null && playlist != null) {
						// Acts only when the row is the current item of the playlist the service
						// is playing.
						final boolean isPlayingItem = playlist.includes(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex);

						if (isPlayingItem) {
							/* Ensure that the audio service is up to date */
							audioService.refresh();

							/* Disable autoplay */
							audioService.setAutoPlay(false);

							serviceIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());

							startService(serviceIntent);
						}
					}
					break;

				case 16:
					if (audioService != null && playlist != null) {
						final boolean isPlayingItem = playlist.includes(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex);

						if (isPlayingItem) {
							/* Ensure that the audio service is up to date */
							audioService.refresh();

							/* Disable autoplay */
							audioService.setAutoPlay(false);

							serviceIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());

							startService(serviceIntent);
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						final boolean isPlayingItem = playlist.includes(audioService.getPlaylist())
								&& playlist.isCurrentIndex(playlistIndex);
						boolean isProgressChanged = false;

						if (isPlayingItem) {
							/* Ensure that the audio service is up to date */
							audioService.refresh();

							/* Disable autoplay */
							audioService.setAutoPlay(false);

							/* Rewind the playing item */
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUrl(playlistIndex), 0);
							}

							isProgressChanged = true;
						} else {
							// Not playing: only the position held by the cache is reset, which
							// needs the bound cache service.
							if (audioCacheService != null) {
								/* Reset the position held by the cache for the next time it is played */
								audioCacheService.setProgress(playlist.getItemUrl(playlistIndex), 0);

								isProgressChanged = true;
							}
						}

						/* Have the list redrawn */
						if (isProgressChanged) {
							final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();

							if (baseAdapter != null) {
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					isProcessed = super.onContextItemSelected(contextMenuItem);
					break;
			}
		} else {
			isProcessed = super.onContextItemSelected(contextMenuItem);
		}

		return isProcessed;
	}

	/** 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// Player controls are inflated from the stub. NO_ID lets the inflated view keep its own
		// id, so lookups such as R.id.play still work.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    } else {
		    	final TextView trackTitle = (TextView) inflated
		    			.findViewById(R.id.track_title);
		    	
		    	if (trackTitle != null) {
		    		try {
		    			// An unparsable color leaves the default text color.
		    			trackTitle.setTextColor(ColorParser.parse("#bebebe"));
		    		} catch (final IllegalArgumentException e) {
		    			/* Keep the default color */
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final View shuffleBox = findViewById(R.id.indicator_shuffle_box);

		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		final View repeatBox = findViewById(R.id.indicator_repeat_box);

		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// The theme id is resolved only once, so a value set before onCreate is kept.
		if (this.themeId == -1) {
			this.themeId = ActivityHelper.getThemeId(this);
		}

		/* Set up and theme the action bar */
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeFactory.shouldUseHomeAsUp(this,
					"classic"));
			ActivityHelper.applyTheme(this, actionBar, this.themeId);
		}

		/* Always add the context menu */
		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68005_background_image);
		}

		boolean hasTrack = false;
		
		/*
		 * If a track was showing in the dialog, restore the state of the
		 * dialog.
		 */
		if (savedInstanceState != null) {
			final boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			/* Ensure that any background task of getting data is redone */
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// hasTrack is true when a fetch was pending or the dialog was showing. Either one
			// forces an immediate playlist load below.
			hasTrack = pendingItem != null ? true : showingTrackInfo;
			/* Capture the track info in case the dialog was shown. */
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
			trackPath = savedInstanceState
					.getString("TrackPath");
			trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so a restart at track 0 is requested only by later code.
		pendingTrackStart = false;

		/* Determine if the playlist needs to be loaded */
		if (!Audio68005_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded asynchronously from the file. Otherwise it is built
			// synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isBundled(this, R.array.Audio68005_track_types, R.array.Audio68005_track_files);

			if (playlistExpandable) {
				/* Show the refresh menu item to the user on the action bar */
				needRefreshAction = true;

				if (showingTrackInfo || hasTrack) {
					/*
					 * Load the playlist file immediately if there is a track or
					 * the track information is showing just now.
					 */
					loadPlaylistFile(0L);
				} else {
					/* Load the playlist file if at least 24 hours since updated */
					loadPlaylistFile(86400000L);
				}
			} else {
				/* Build the playlist from the resources */
				playlist = new PlaylistBuilder(this).setName("Audio68005/playlist_487197_499528_68005")
						.setResources(this, R.array.Audio68005_track_files,
								R.array.Audio68005_track_titles,
								R.array.Audio68005_track_descriptions,
								R.array.Audio68005_track_types)
						.setBuildMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

				/* List created from resource, now show */
				refreshList(listView);
			}
		} else {
			// Only a fresh start computes expandability here. A recreated activity keeps the
			// restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isBundled(this, R.array.Audio68005_track_types, R.array.Audio68005_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio68005_PlaylistManager.isExpanding(this)) {
				// Expansion in progress: the spinner is shown, or deferred until the menu exists.
				showProgress();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		/* Store the display rotation */
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Item ids carry the raw row (info.position); onContextItemSelected adds listOffset again.
		int listPosition = info.position + listOffset;

		if (playlist != null && playlist.hasIndex(listPosition)) {
			final AudioItem item = playlist.getItem(listPosition);
			
			// The track info entry is added only when the item exists.
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsRingtone.
			if (ringtoneEnabled && isPhoneCapable()) {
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
			if (item != null && item.isDownloadable() && !item.getSource().isLive()) {
				if (isCached(this, item.getUrl())) {
					menu.add(18, info.position, 0,
							R.string.audio_context_menu_reset_position);
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else if (audioCacheService != null
						&& audioCacheService.getStatus(item.getUrl()) == CacheState.DOWNLOADING) {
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
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			final LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio68005DismissListener(this))
					.setOnCancelListener(new Audio68005CancelListener(this)).create();
			break;

		case PROGRESS_DIALOG_TRACK:
			/* Show the progress dialog */
			final ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new Audio68005CancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		/* Get the options menu inflater */
		final MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				/* Obtain the ShareActionProvider for the action item */
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareActionProvider != null) {
					/* Set the history file name for the share action provider. */
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					/* Set an intent containing the share data */
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is captured here, and a pending progress request is applied now that it
		// exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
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

		/* Drop the references held by this activity */

		if (trackInfoTask != null) {
			// cancel(true) may interrupt the running task.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		if (pendingItem != null) {
			pendingItem = null;
		}

		// Only the reference is dropped. The binding itself is released in onStop.
		audioService = null;

		if (backgroundImage != null) {
			// Drawables are detached so the background image is not held by the destroyed
			// activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int clickedPosition,
			final long index) {
		final int listPosition = listOffset + clickedPosition;

		// Negative positions are ignored.
		if (listPosition >= 0) {
			playTrack(listPosition);
		}
		
		super.onListItemClick(listView, view, clickedPosition, index);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean selectedItem = false;

		switch (item.getItemId()) {
			case R.id.stop:
				selectedItem = true;

				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.refresh:
				/* Save the current list location before the playlist is expanded again. */
				savePreferences();
				expandPlaylist();

				selectedItem = true;
				break;

			case R.id.share:
				startActivity(buildShareIntent());
				selectedItem = true;

				break;

			// selectedItem stays false for the shuffle items, so ActivityHelper and super also
			// receive them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat items are handled only when there is a playlist; otherwise they fall
				// through to the helpers.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					selectedItem = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					selectedItem = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					selectedItem = true;
				}
				break;

			case R.id.goto_current_track:
				// Scrolls to the track that the service plays from this playlist; otherwise shows the
				// no_current_track message.
				if (playlist != null) {
					final AudioService service = audioService;

					if (service != null && service.hasCurrentTrack() && isPlaylistActive()) {
						getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selectedItem = true;
				break;

			default:
				break;
		}

		// Short-circuits: ActivityHelper and super run only when this switch did not handle the
		// item.
		return selectedItem || ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();

		// The list position is saved on every pause, so refreshList can restore it.
		savePreferences();

		// Reset on pause; onRetainNonConfigurationInstance sets it again during a configuration
		// change.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			/* Details are now possibly known. */
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackPath != null && trackPath.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null) {
						descriptionView.setText(trackPath);
						descriptionView.setVisibility(View.VISIBLE);

						/* Restore the scroll position of the dialog */
						final ScrollView descriptionScrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (descriptionScrollView != null) {
							// Posted so it runs after the dialog has laid out the text.
							descriptionScrollView.post(new Audio68005ScrollRunnable(this,
									descriptionScrollView));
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
		} else if (id == PROGRESS_DIALOG_TRACK) {
			AudioItem item = pendingItem;
			if(item != null) {
				if (item.getSource().isLive()) {
					/* Ask the stream for metadata unless it failed before for this URL */
					if(isHtmlChanged(item.getUrl())) {
						pendingItem = item;
						Audio68005ServiceListener metadataCallback = new Audio68005ServiceListener(Audio68005.this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = metadataTask;
						// Runs asynchronously, and the callback ends with showTrackInfo.
						metadataTask.execute(item.getUrl());
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio68005TrackInfoCallback audioCallback = new Audio68005TrackInfoCallback(Audio68005.this, item);
					
					if (item.isAsset()) {
						MetadataLoadTask assetTask = new MetadataLoadTask(audioCallback);
						trackInfoTask = assetTask;
						
						try {
							String fileUrl = item.getUrl();
							
							// The asset path is the folder joined with the URL, or the URL alone
							// when the folder is null or empty. For example, "audio" and "a.mp3"
							// give "audio/a.mp3".
							final String folder = playlist != null ? playlist.getFolder() : null;
							String descriptorPath = null;
							
							if (folder == null || "".equals(folder)) {
								descriptorPath = fileUrl;
							} else {
								descriptorPath = folder + "/" + fileUrl;
							}
							
							// openFd throws an IOException when the asset is missing or cannot be
							// opened as a descriptor.
							AssetFileDescriptor fd = getAssets().openFd(descriptorPath);
							
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							
							// State is cleared, so a saved instance does not retry the fetch. The
							// dialog then shows the item's own title and path.
							trackInfoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Audio68005TrackInfoRunnable(this, item));
							}							
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(audioCallback);
						trackInfoTask = fileTask;
						
						fileTask.execute(item.getUrl());
					}
				}
			}
			else {
				if (handler != null) {
					// No pending item: the "no track" result is posted instead of starting a task.
					handler.post(new Audio68005ErrorToast(this));
				}	
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				/* Check the item matching the current playing order */
				final PlayOrder playOrder = getPlaylistMode();
				int checkedItemResourceId = -1;

				// Any order other than SEQUENTIAL checks the shuffle-on item.
				if (playOrder == PlayOrder.SEQUENTIAL) {
					checkedItemResourceId = R.id.shuffle_mode_off;
				} else {
					checkedItemResourceId = R.id.shuffle_mode_on;
				}

				final MenuItem menuItem = shuffleSubMenu.findItem(checkedItemResourceId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				/* Check the item matching the current repeat mode */
				final RepeatMode repeatMode = getRepeatMode();
				int checkedItemResourceId = -1;

				switch (repeatMode) {
					case OFF:
						checkedItemResourceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemResourceId = R.id.repeat_mode_all;
						break;
					default:
						checkedItemResourceId = R.id.repeat_mode_off;
						break;
				}

				/* Now set the checked item */
				final MenuItem menuItem = repeatSubMenu.findItem(checkedItemResourceId);

				if (menuItem != null) {
					menuItem.setChecked(true);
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

			// An expanded playlist is expanded again. A saved one is reloaded if it is older than
			// 24 hours (86400000 ms).
			final PlaylistStatus status = Audio68005_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	private Parcelable listState;

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		/* The list state is applied in onResume(). */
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
		// Marks a configuration change in progress; onPause clears it.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	private boolean retainingConfig;

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		// The list state is also kept in the field, not only in the bundle.
		outState.putParcelable("listState", listState);

		/* If a track info task is ongoing, keep the item so we can show it once we have the data. */
		if (pendingItem != null) {
			// Written only while a fetch is pending, so onCreate redoes the fetch only in that
			// case.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View descriptionScrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (descriptionScrollView != null) {
				// The scroll position is captured only while the dialog is showing; otherwise the
				// last value is kept.
				trackInfoScrollY = descriptionScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackPath", trackPath);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), this.themeId);

		/* Get the default stream mode. */
		streamMode = PodcastPreferences.getPlayerType(this);

		/* Bind to the audio service if not already bound or binding */
		if (!isServiceBound && !bindRequested) {
			bindRequested = true;

			// Binds with the START action and PLAYER_TYPE 0, the same player type the play button
			// sends.
			final Intent bindIntent = new Intent("com.BelvaRix.Aghani.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}

		/* Bind to the cache service, which loads this screen's cache */
		if (!isCacheBound) {
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters and nulls
		// them, so every start registers them afresh.
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceIntentFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/* Create a new receiver for intents coming from the audio service */
			audioServiceReceiver = new Audio68005$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneServiceFilter = new IntentFilter(
					"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio68005$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter("com.BelvaRix.Aghani.Audio68005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.BelvaRix.Aghani.Audio68005.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/* Create a new receiver for intents coming from the Playlist manager */
			playlistReceiver = new Audio68005$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter cacheIntentFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/* Create a new receiver for intents coming from the cache service */
			cacheReceiver = new Audio68005$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		/* Update the seek bar */
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			/* Save the current playlist unless the manager is busy with it. */
			if (!Audio68005_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when connected or a bind is pending, and clears bindRequested so onStart binds
		// again.
		if (isServiceBound || bindRequested) {
			unbindService(audioConnection);

			isServiceBound = false;
			bindRequested = false;
		}

		if (isCacheBound || cacheBindPending) {
			unbindService(cacheConnection);

			isCacheBound = false;
			cacheBindPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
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

		/*
		 * The handles for the following views are no longer needed as we are
		 * unregistered.
		 */
		trackTitleView = null;
		// The view references are dropped and looked up again on the next use.
		seekBar = null;

		// The spinner is removed so none is left on the refresh item after stopping.
		hideProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private static boolean debugEnabled = true;
	
	/**
	 * Log switches that the service connections and the progress runnable read; both are off.
	 */
	static boolean isCacheLoggingEnabled() {
		return false;
	}

	static boolean isPositionLoggingEnabled() {
		return false;
	}
	
	/**
	 * Whether playback should be restarted from the first track when the list
	 * is next refreshed.
	 */
	boolean pendingTrackStart;

	/**
	 * The display rotation when the activity was created.
	 */
	private int displayRotation = -1;
	
	/**
	 * The buttons and text view used in the audio player panel.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
}
