/*
 * Runs one playlist screen. It builds or loads the Audio68007 playlist, shows it in a list, and
 * drives AudioService and AudioCacheService through start intents and through direct calls once
 * they are bound. onStart binds both services and registers four broadcast receivers; onStop saves
 * an expandable playlist, cancels the refresh task, unbinds and unregisters, so receivers act only
 * between those two calls. A plain playlist is built straight from string-array resources, while
 * an expandable one comes from Audio68007_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * store the result in the playlist field. Shuffle and repeat choices live in shared preferences
 * and are copied onto both the screen's playlist and the service's.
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

public class Audio68007 extends SherlockListActivity implements View.OnClickListener {

	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	SeekBar seekBar;

	private static boolean enabled = true;
	private boolean playlistExpandable;
	private boolean retaining;
	/**
	 * When true, the next updateList that finds a bound service starts track 0 if the service is
	 * idle, or stopped on a different playlist, and then clears the flag.
	 */
	boolean needsRestore;
	/**
	 * Records a refresh spinner requested before the options menu created refreshItem;
	 * onCreateOptionsMenu shows it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * survives recreation in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Added to list positions to get playlist indexes. It is never assigned here, so positions and
	 * indexes coincide.
	 */
	private int listOffset;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is saved in the bundle, and onCreate treats
	 * its presence as a fetch that was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track-info fetch. postTrackInfo clears it when the fetch finishes, and onDestroy
	 * cancels it.
	 */
	InfoTask infoTask;
	CacheStore cacheStore;
	/**
	 * isNewHtml compares a live stream's URI with this value; on a match, onPrepareDialog skips
	 * the metadata fetch and shows empty metadata. It survives recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastBadHtml;
	int themeId = -1;
	private MenuItem refreshItem;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Mirrors the shown track title. The receivers compare it with no_track, and it is restored
	 * into the title in onCreate.
	 */
	String statusText;
	private Audio68007$AudioServiceReceiver audioReceiver;
	private Audio68007$PlaylistManagerReceiver playlistReceiver;
	private Audio68007$SetRingtoneReceiver ringtoneReceiver;
	private Audio68007$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * ready and cacheBindPending together decide whether onStop must unbind cacheConnection.
	 * onStart binds the cache only while ready is false.
	 */
	boolean ready;
	boolean cacheBindPending;
	/**
	 * The playlist shown in the list. Receivers replace it after a load or an expansion, and it
	 * may differ from the playlist the service holds.
	 */
	Playlist playlist;
	/**
	 * List scroll state, carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	private RefreshTask refreshTask;

	/**
	 * serviceBound and bindRequested stop bindService being called twice for audioConnection.
	 * onStop unbinds if either is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	AudioService audioService;
	AudioCacheService audioCache;
	boolean blinkVisible = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	LoadingIndicator loadingIndicator = new LoadingIndicator(
			new ProgressCallback(this));
	/**
	 * Posted on the seek bar one second after updatePlaybackUi sees the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable2(this);

	private final Handler handler = new Handler();

	private int rotation = -1;


	/**
	 * Asks SetRingtoneService to install playlist item listIndex as a ringtone, notification or
	 * alarm sound, where type is one of the three RingtoneManager constants. It needs mounted
	 * external storage, a playlist, a valid index and a non-live item, and a ringtone also needs a
	 * phone radio. Each failed check shows a long toast instead. The outcome returns as a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(final int listIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(listIndex) ? playlist
						.getItem(listIndex) : null);
				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										soundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE",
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
							soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the manager's LOAD of Audio68007_playlist.json with maxAgeMillis as
	 * MAX_AGE_MILLISECS. onCreate passes 0 while track info is involved and 86400000 (one day)
	 * otherwise. The result comes back to the playlist receiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestLoad(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.LOAD", null,
				this, Audio68007_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68007_playlist.json");
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current playlist, creating the PlaylistAdapter on the first call and handing it
	 * the new playlist on later calls. It then restores the scroll position saved by
	 * saveListPosition and redraws the cache states. needsRestore is cleared only once the service
	 * is bound, so a call made before binding leaves it for the next call.
	 */
	void updateList(final ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio68007));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				// Written by saveListPosition into the activity's private preferences. With
				// nothing saved, the list goes to row 0 at offset 0.
				final int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
				final int listTop = preferences.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			refreshCacheStates();

			if (needsRestore && playlist != null) {
				if (audioService != null) {
					final boolean isThisPlaylist = playlist
							.matches(audioService.getPlaylist());
					if (audioService.isIdle()
							|| (audioService.isStopped() && !isThisPlaylist)) {
						playTrack(0);
					}
					needsRestore = false;
				}
			}
		}
	}

	/**
	 * Fills the track-info fields from an item and optional stream metadata. With real metadata, a
	 * non-empty song title goes two line breaks below the item title, and trackInfoShoutcast gets
	 * five lines: online or offline, current and unique listeners, peak, maximum and bitrate.
	 * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
	 */
	void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The empty() instance is compared by identity, so it takes the same no-metadata branch as
		// null.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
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
	 * Clears infoTask and trackInfoItem to mark the fetch finished. It then posts
	 * ShowTrackRunnable to the handler, which was created with the activity and runs on its
	 * thread.
	 */
	void postTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new ShowTrackRunnable(this, item, metadata));
		}
	}

	/**
	 * SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon.
	 */
	void updateShuffleIndicator(final PlayOrder order) {
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a play order to the screen's playlist and to the service's playlist, stores its name
	 * under PLAYLIST_MODE for getPlaylistMode, and toasts non-empty text. For SHUFFLE the screen's
	 * list is always reshuffled. The service's list is reshuffled only when isSameList reports it
	 * differs from the screen's list, or when there is no screen list, so a shared list is not
	 * shuffled twice.
	 */
	private void setPlaylistMode(final PlayOrder order, final String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist mine = (audioService != null ? audioService.getPlaylist() : null);
		if (mine != null) {
			mine.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE
					&& (playlist != null ? !mine.isSameList(playlist) : true)) {
				mine.shuffle();
			}
		}
		updateShuffleIndicator(order);

		final SharedPreferences preferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the screen's playlist, updates the indicator and
	 * stores the name under REPEAT_MODE for getRepeatMode. Unlike play order, the mode is given to
	 * the service directly rather than through its playlist.
	 */
	private void setRepeatMode(final RepeatMode mode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		final SharedPreferences preferences = getSharedPreferences(
				"com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds the share and now-playing line. For example, title "Song", composer "A", no composed
	 * value and performers "B" give "Song (A, B)". A remote item then gets " " and its URI
	 * appended. With an empty title only the URI is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as is.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				final String composer = item.getComposer();
				final String composed = item.getComposed();
				final String performers = item.getPerformers();
				final boolean hasComposer = (composer != null && composer
						.length() > 0);
				final boolean hasComposed = (composed != null && composed
						.length() > 0);
				final boolean hasPerformers = (performers != null && performers
						.length() > 0);

				if (hasComposer || hasComposed || hasPerformers) {
					text += " (";
					if (hasComposer) {
						text += composer;
						if (hasComposed) {
							text += ", " + composed;
						}
						if (hasPerformers) {
							text += ", " + performers;
						}
					} else if (hasComposed) {
						text += composed;
						if (hasPerformers) {
							text += ", " + performers;
						}
					} else if (hasPerformers) {
						text += performers;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				final String broadcaster = item.getUri();
				if (broadcaster != null && broadcaster.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service holds this screen's
	 * playlist; otherwise play is shown and pause is hidden. Each button is looked up once and
	 * then kept.
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean thisPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache is bound, uri is non-empty and a file exists at the path the cache
	 * gives for uri. An unbound cache or an empty uri returns false without touching the disk.
	 */
	boolean isCached(final String uri) {
		return audioCache != null && uri != null && uri.length() > 0
				&& new File(audioCache.getFilePath(uri)).exists();
	}

	/**
	 * Redraws the list with the cache's states and starts the RefreshTask that brings them in line
	 * with the player; a refresh still running is replaced.
	 */
	void refreshCacheStates() {
		final BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (refreshTask != null) {
			// Each call builds a new task and cancels the previous one, so at most one refresh is
			// left uncancelled.
			refreshTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.audio = this;
		refreshTask.execute();
	}

	/**
	 * False for null and for the URI recorded in lastBadHtml. onPrepareDialog uses this to skip
	 * refetching a live stream's metadata.
	 */
	boolean isNewHtml(final String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Plays playlist index position by marking it current, giving the service this playlist and
	 * sending the play action with TRACK_INDEX. The item is read through the list adapter. When
	 * the item or the service is null nothing is sent, although the current index has already
	 * moved. If the audio connection is not bound yet, it binds with the same intent; otherwise
	 * the playback UI is refreshed at once.
	 */
	void playTrack(final int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final AudioItem item = (AudioItem) getListAdapter()
				.getItem(position);
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi look it up again and show the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Syncs the service's playlist with a freshly loaded one, keeping the current track
	void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist mine = audioService.getPlaylist();
			if (mine != null) {
				Playlist.isDebugEnabled();
				// When the service's list is not identical to the screen's old playlist, the new
				// list must match it; otherwise the method returns and the service keeps its list.
				// The current index is kept when it still points at the playing item. Otherwise
				// the playing item is searched for by equality and then by URI, so an item moved
				// from index 4 to 2 is found at 2. An item that is not found leaves the new list's
				// index untouched.
				if (!mine.isIdentical(playlist)) {
					if (!mine.matches(newPlaylist)) {
						return;
					}
					int index = mine.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(mine.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem playing = audioService.getCurrentItem();
						if (playing != null) {
							index = newPlaylist.indexOf(playing);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playing.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state whenever the service had a list,
				// identical to the old one or not.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This is also reached when the service had no list, so a bound service always ends up
			// holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Reuses one Toast and replaces its text, so quick repeated toggles update a single message
	 * instead of queuing several.
	 */
	private void showToast(final String text) {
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

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value.
	 */
	private String soundTypeName(final int soundType) {
		String typeName = null;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	private void setTimeTotal(final String total) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(total);
		}
	}

	final void setTimeCurrent(final String current) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(current);
		}
	}

	/**
	 * Builds an empty playlist for the Audio68007 folder with the saved order and repeat mode,
	 * then starts the manager's EXPAND with the four track resource arrays and
	 * SAVE_AFTER_EXPANDING, and shows the refresh spinner. The local playlist shadows the field,
	 * which stays unchanged until PLAYLIST_EXPANDED arrives. If the builder returns null, a toast
	 * is shown and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68007_PlaylistManager.class);
		final Playlist playlist = new PlaylistBuilder(this)
				.setFolder("Audio68007/playlist_487197_499528_68007")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setActivityClass(getClass().getName()).build();
		if (playlist != null) {
			// Set before the service starts; the playlist receiver later reads it back through
			// getCurrentPlaylist.
			Audio68007_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68007_track_files);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68007_track_titles);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68007_track_descriptions);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68007_track_types);
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
					"Audio68007_playlist.json");
			intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Keeps statusText in step with the shown title, since the receivers compare it with no_track
	 * and onSaveInstanceState saves it.
	 */
	final void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads REPEAT_MODE from shared preferences, defaulting to OFF. getString then returns a name
	 * and valueOf either returns a constant or throws, so mode is null only when the preferences
	 * object is null. Only in that case are the playlist, the service and OFF tried, in that
	 * order.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE",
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

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder order = null;
		final SharedPreferences prefs = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			order = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
	 * Stores the first visible row and its pixel offset from the list top, which updateList
	 * restores with setSelectionFromTop. For example, row 7 scrolled 12 px above the edge saves 7
	 * and -12. The player state and the current track are saved too when a playlist exists.
	 */
	private void saveListPosition() {
		final int listIndex = getListView().getFirstVisiblePosition();
		final View top = getListView().getChildAt(0);
		final int listTop = (top == null ? 0 : top.getTop());
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt(KEY_LIST_INDEX, listIndex);
				editor.putInt(KEY_LIST_TOP, listTop);
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service and this screen's playlist both exist and matches() accepts the
	 * service's playlist. The receivers and playback controls check this before acting on the
	 * service's playback.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	/**
	 * Counts the device as having a phone unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE, so a missing manager counts as a phone.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds a plain-text ACTION_SEND. With a current track in the service, the text is the
	 * service's now-playing text wrapped in listening_to (skipped when it equals no_track),
	 * followed by the URI of a remote item. Otherwise the screen's current item goes through
	 * buildNowPlayingText. When both give nothing, the text is listening_to with the app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			final String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to,
					ActivityHelper.getAppTitle(this, themeId));
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Shows the indeterminate progress in the refresh action. If the menu does not exist yet, it
	 * sets startProgressWhenReady so onCreateOptionsMenu shows the progress later.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending flag, so a later menu creation does not show a leftover spinner.
	 */
	final void stopRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again on each call. Only while the service plays this playlist does it
	 * enable the bar, set its range to the duration and fill position, elapsed and total time,
	 * where a value of -1 shows 0:00. While playing it schedules progressUpdater one second later.
	 * With another playlist or no service, the bar is disabled.
	 */
	final void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter
								.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0" + ":" + "00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter
								.format(duration));
					} else {
						setTimeTotal("0" + ":" + "00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new ProgressSeekListener is attached on every call, replacing the previous
				// one.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Makes the screen's playlist the manager's current one and asks the manager to SAVE it to
	 * Audio68007_playlist.json. The PLAYLIST_SAVED broadcast that follows is ignored by the
	 * receiver.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent(
				"com.BelvaRix.Aghani.Audio68007.PlaylistManager.action.SAVE", null,
				this, Audio68007_PlaylistManager.class);
		intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME",
				"Audio68007_playlist.json");
		Audio68007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * These instances are passed to both bindService and unbindService, so the same objects must
	 * be used for the whole lifetime.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection2(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(
			this);

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			// Play first gives the service this playlist, then starts at the playlist's current
			// index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the screen playlist's cursor moves, and the list is redrawn to
				// show the new current row.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL counts as shuffle and switches back to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final RepeatMode mode = getRepeatMode();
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
				}
			}
		}
	}

	/**
	 * Runs the entries added by onCreateContextMenu: the group id names the action, and the item
	 * id is the row position, which listOffset turns into a playlist index. Unknown groups and an
	 * item id of -1 go to the superclass. Every known group reports handled, even when its
	 * preconditions failed.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean isHandled = false;
		final int menuId = item.getItemId();
		if (menuId != -1) {
			final int index = listOffset + menuId;
			switch (item.getGroupId()) {
			// Reset position: for the track the service currently plays, it seeks to 0 and zeroes
			// the cached progress. For any other track only the cached progress is zeroed, and
			// only when the cache is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needsRefresh = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setProgress(playlist
									.getUri(index), 0);
						}
						needsRefresh = true;
					} else {
						if (audioCache != null) {
							audioCache.setProgress(playlist
									.getUri(index), 0);
							needsRefresh = true;
						}
					}
					if (needsRefresh) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes straight to the bound cache, or through a DELETE start intent while the
			// cache is unbound.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCache != null) {
							audioCache
									.deleteCache(audioItem
											.getUri());
						} else {
							final Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Download and play; the intent path sets AUTOPLAY, which the cache receiver uses to
			// play the track once it is downloaded or found already cached.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getSourceType().isLiveStream()) {
						if (audioCache != null) {
							audioCache
									.download(audioItem
											.getUri(), false,
											true);
						} else {
							final Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Same as group 11, except that false replaces true in the last download argument and
			// in the AUTOPLAY extra.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getSourceType().isLiveStream()) {
						if (audioCache != null) {
							audioCache
									.download(audioItem
											.getUri(), false,
											false);
						} else {
							final Intent intent = new Intent(
									"com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.BelvaRix.Aghani.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs a bound cache; without one this choice does nothing.
			case 13:
				if (playlist != null && audioCache != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCache
								.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service plays.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);

						final Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);

						final Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Share builds its text from the chosen item rather than the playing one, falling back
			// to listening_to with the app title.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										ActivityHelper.getAppTitle(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			// Stores the item and shows progress dialog 3; onPrepareDialog for id 3 then starts
			// the fetch for trackInfoItem.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getSourceType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			isHandled = true;
		} else {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}
	
	/**
	 * Inflates the list and the controls, wires click listeners and the context menu, and restores
	 * the track-info fields, status text and refresh flags from the bundle. Unless the manager is
	 * already loading or expanding, an expandable playlist is requested with LOAD, and a plain one
	 * is built from resources and shown at once. When the manager is busy, its later broadcast
	 * fills the list, and an expansion in progress shows the refresh spinner.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.audio_list); 

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate(); 
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) view.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A colour string that ColorParser rejects leaves the default text colour.
						textView.setTextColor(ColorParser.parse("#bebebe"));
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			ActivityHelper.setupActionBar(actionBar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);

		}
		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio68007_background_image);
		}

		boolean makingRequest = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

			lastBadHtml = bundle.getString("LastBad7Html");

			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// A saved item means a track-info fetch was under way, and makingRequest then forces a
			// load with max age 0.
			makingRequest = (trackInfoItem != null);

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle
					.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle
					.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
		}
		needsRestore = false;

		if (!Audio68007_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio68007_track_types,
					R.array.Audio68007_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				requestLoad((showingTrackInfo || makingRequest ? 0L
						: 86400000L));
			} else {
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio68007/playlist_487197_499528_68007")
                        .setResources(this,
                                R.array.Audio68007_track_files,
                                R.array.Audio68007_track_titles,
                                R.array.Audio68007_track_descriptions,
                                R.array.Audio68007_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setActivityClass(getClass().getName()).build();
				updateList(listView);
			}
		} else {
			if (bundle == null) {
				// Without a bundle the expandability flags are recomputed; with one they were just
				// restored from it.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio68007_track_types,
						R.array.Audio68007_track_files);
			}
			if (Audio68007_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.apply(this);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	/**
	 * Builds the long-press menu for a valid row: track info when the item exists, the sound and
	 * share entries allowed by their flags, and ringtone only when there is a phone. Cached tracks
	 * offer reset and delete, downloading ones offer cancel, and the rest offer both download
	 * choices. The group id picks the action in onContextItemSelected, and the item id carries the
	 * row position.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int index = mi.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, mi.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, mi.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, mi.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, mi.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, mi.position, 0,
							R.string.audio_context_menu_share);
				}
				// The cache entries are offered only for a cacheable track that is not live.
				if (item != null && item.isCacheable()
						&& !item.getSourceType().isLiveStream()) {
					if (isCached(item.getUri())) {
						menu.add(18, mi.position, 0,
								R.string.audio_context_menu_reset_position);
						menu.add(19, mi.position, 0,
								R.string.audio_context_menu_delete_from_cache);
					} else if (audioCache != null && audioCache
							.getStatus(item.getUri()) == CacheState.DOWNLOADING) {
						menu.add(13, mi.position, 0,
								R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, mi.position, 0,
								R.string.audio_context_menu_download_and_play);
						menu.add(12, mi.position, 0,
								R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	/**
	 * Dialog 0 is the about box. Dialog 2 is the track-info view, kept in trackInfoView for
	 * onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog whose cancel runs
	 * CancelTaskListener.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
			break;

		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new CancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);

		}
		return dialog;
	}

	/**
	 * Sets up the share provider with the current share intent, or removes share when
	 * shareMenuEnabled is false. The refresh item is kept only when needRefreshAction is set, and
	 * a spinner requested earlier is shown now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					final Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info task and drops references to the service, the pending item and
	 * the background image's drawables. Bindings and receivers are released in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		final AudioService audioSvc = audioService;

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	protected void onListItemClick(final ListView listView, final View view,
			final int position, final long id) {
		// A tap plays the row at once; the index is the row position plus listOffset.
		final int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			isHandled = true;
		}
			break;
		case R.id.refresh: {
			// The scroll position is saved first so updateList can restore it after the expansion
			// redraws the list.
			saveListPosition();
			expandPlaylist();
			isHandled = true;
		}
			break;
		case R.id.share: {
			startActivity(createShareIntent());
			isHandled = true;
		}
			break;
		// The shuffle items leave isHandled false, so they also reach ActivityHelper and the
		// superclass below.
		case R.id.shuffle_mode_on: {
			setPlaylistMode(PlayOrder.SHUFFLE, null);
		}
			break;
		case R.id.shuffle_mode_off: {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
		}
			break;
		// The repeat items act only with a playlist; without one they fall through to the helpers.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
		}
			break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
		}
			break;
		case R.id.goto_current_track: {
			// Scrolls to the track that the service plays from this playlist; otherwise shows the
			// no_current_track message.
			if (playlist != null) {
				final AudioService service = audioService;
				if (service != null && service.hasCurrentTrack() && isPlayingThisPlaylist()) {
					getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			isHandled = true;
		}
			break;
	
		}
		if (!isHandled) {
			isHandled = ActivityHelper.handleOptionsItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * Saves the scroll position and player state on every pause for updateList to restore.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	/**
	 * For dialog 2, fills the track-info view from the trackInfo fields; each section's heading,
	 * divider and text are shown only when its field is non-empty, and an empty title gets the
	 * track_has_no_title text. For dialog 3, starts the fetch for trackInfoItem: MetadataFetchTask
	 * for live streams whose URI isNewHtml accepts, MetadataLoadTask on an opened asset descriptor
	 * for assets, and FileInfoTask for other items. A missing item posts an error toast.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// ScrollRunnable is posted to the scroll view, so it runs after this
							// method returns and the new text is in place.
							scrollView.post(new ScrollRunnable(this,
									scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			
			if (item != null) {
				
				if (item.getSourceType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						trackInfoItem = item;
						final LoadListener loadListener = new LoadListener(
								this, item);
						infoTask = new MetadataFetchTask(loadListener);
						((MetadataFetchTask) infoTask).execute(item.getUri());
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(
							this, item);
					if (item.isAsset()) {
						infoTask = new MetadataLoadTask(callback);
						try {
							final String uri = item.getUri();
							// A non-empty folder is prefixed, so folder "F" and URI "a.mp3" open
							// asset "F/a.mp3". Without a playlist the URI is used alone.
							String folder = playlist != null ? playlist.getFolder() : null;
							final String fullUri = (folder != null
									&& !"".equals(folder) ? folder + "/" + uri
									: uri);
							final AssetFileDescriptor descriptor = getAssets().openFd(fullUri);
							((MetadataLoadTask) infoTask)
									.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						infoTask = new FileInfoTask(callback);
						((FileInfoTask) infoTask).execute(item.getUri());

					}
				}
			
			} else {
				if (handler != null) {
					handler.post(new ToastErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored play order and repeat mode, so the menu
	 * reflects the preferences rather than the service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final MenuItem menuItem = submenu
						.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int menuId = R.id.repeat_mode_off;
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem menuItem = submenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, reads the manager's stored status again: EXPANDED triggers a new
	 * expansion and SAVED a one-day LOAD, while any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();

			final PlaylistStatus status = Audio68007_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					requestLoad(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Held until onResume, where it is applied once and then dropped.
		listState = bundle.getParcelable("listState");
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
		retaining = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves list scroll state, the pending track-info item, the track-info texts, the dialog
	 * scroll offset (only while the dialog shows), the refresh flags and the status text, under
	 * the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		
	}

	/**
	 * Binds the audio service unless a bind is done or pending, and the cache service unless ready
	 * is set. It registers each of the audio, ringtone, cache and playlist receivers that is not
	 * yet registered, then redraws the playback UI. onStop nulls the receiver fields, so every
	 * start registers fresh receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent(
					"com.BelvaRix.Aghani.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service stays bound until onStop; it loads this screen's cache.
		if (!ready) {
			cacheBindPending = true;
			bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter(
					"com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio68007$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio68007$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter(
					"com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver is created without the activity, so its field is set before
			// registration; its onReceive reads activity.playlist.
			cacheReceiver = new Audio68007$AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, cacheFilter);
		}
		registerPlaylistManagerReceiver();

		updatePlaybackUi();
	}

	private void registerPlaylistManagerReceiver() {
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter(
					"com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio68007$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	private void unregisterPlaylistManagerReceiver() {
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases what onStart acquired: the refresh task, both service bindings and all four
	 * receivers. The title view and seek bar references are dropped so they are looked up again,
	 * and the refresh spinner is cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio68007_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			// Both flags are cleared together so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}
		if (ready || cacheBindPending) {
			unbindService(cacheConnection);
			ready = false;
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
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		unregisterPlaylistManagerReceiver();
		
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Keys in the activity's private preferences written by saveListPosition; updateList reads the
	 * first two.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private ImageView backgroundImage;
}
