/*
 * Mirrors the playback service's broadcasts onto the activity's controls, but only while the
 * service plays the activity's own playlist. STATE_CHANGED sets the play and pause buttons, the
 * time blink, the seek bar and the title for the new state, then redraws the list rows.
 * POSITION_CHANGED moves the seek bar and the current time, and NOW_PLAYING_TEXT_CHANGED and ERROR
 * set the title line. TRACK_CHANGED is accepted by the filter but changes nothing. The activity
 * registers this receiver in onStart and unregisters it in onStop, so broadcasts arrive only while
 * it is started.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68025$AudioServiceReceiver extends BroadcastReceiver {

	final Audio68025 activity;

	public Audio68025$AudioServiceReceiver(Audio68025 audio) {
		super();
		activity=audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about a playlist other than this screen's are dropped whole, so another
		// screen's playback never moves these controls.
		if (activity.isPlayingPlaylist()) {
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is no PlayerState and
				// NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// On a stop the title is blanked, unless it already holds the no-track text,
					// which then stays. A null status text is left alone.
					if (activity.statusText != null) {
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;
				case Preparing:
					// Before the new track reports any position, the title comes from the service,
					// the pause button shows and the seek bar and time drop to zero.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Playing: {
					// updateProgressUi reads the duration and position again and, while playing,
					// schedules the one-second progress updater.
					activity.updateProgressUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				}
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				default:
					break;
				}
				// The rows are redrawn after every state, including states that no case handles.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The seek bar's maximum comes from the service's duration in
						// updateProgressUi, so the position is on the same scale. A missing extra
						// counts as 0.
						int position = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.format(position));
					}
				} else {
					if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
						// With a stopped service, non-empty text is blanked when a title other
						// than no_track is already shown, matching the Stopped branch. A null
						// status text keeps the text. Empty or missing text shows no_track.
						if (text != null && text.length() != 0) {
							if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
								if (activity.statusText != null) {
									if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						} else {
							text = activity.getString(R.string.no_track);
						}
						activity.setTrackTitle(text);
					} else {
						// TRACK_CHANGED takes no branch. ERROR puts its message in the title line,
						// and a missing message changes nothing.
						if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)) {
							if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
								String message = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
								if (message != null) {
									activity.setTrackTitle(message);
								}
							}
						}
					}
				}
			}
		}
	}
}
