/*
 * Updates the owning activity's controls from audio service broadcasts. It acts only while the
 * service is playing this activity's own playlist; otherwise every broadcast is ignored. A state
 * change is read from the STATE extra into a PlayerState and turned into seek bar, play/pause
 * button, progress indicator and title updates, and then the list is redrawn. Position changes
 * move the seek bar and the elapsed time, now-playing text changes set the title, and errors
 * replace the title with the message. The activity registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68031$AudioServiceReceiver extends BroadcastReceiver {
	final Audio68031 activity;

	public Audio68031$AudioServiceReceiver(
			Audio68031 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist is false when the service is unbound or holds another playlist, so no
		// broadcast reaches this activity's views in those cases.
		if (activity.isPlayingPlaylist()) {

			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				String stateRep = intent
						.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				PlayerState state = null;
				if (stateRep != null) {
					try {
						state = PlayerState.valueOf(stateRep);
					} catch (IllegalArgumentException e) {
						state = null;
					}
				}
				// A missing or unknown state name leaves state null, and the broadcast is dropped
				// without redrawing the list.
				if (state == null) {
					return;
				}
				switch (state) {
				// Stopped rewinds the seek bar to 0:00 and clears the title, unless the title
				// already shows the no-track text.
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressIndicator();
					// set status text to "" if in a stopped state
					if (activity.statusText != null
							&& !activity.statusText
									.equals(activity
											.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressIndicator();
					break;
				// Paused is the only state that starts the progress indicator; every other handled
				// state stops it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startProgressIndicator();
					break;
				// Preparing shows the service's now-playing text and a zero position before any
				// POSITION_CHANGED arrives, and already shows the pause button.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopProgressIndicator();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after every recognised state, so the rows can follow the new
				// player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updateSeekBar sets from the service duration; a missing extra gives 0.
					int position = intent.getIntExtra(
							"com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track string. Non-empty text is replaced by
				// "" while the service is stopped, unless the title currently reads no-track.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					// if in a stopped state, set status text to "", unless
					// it is "No Track"
					if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null
								&& !activity.statusText.equals(activity
										.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
				// Without an error message the current title stays as it is.
				if (errMsg != null) {
					activity.setTrackTitle(errMsg);
				}
			}
		}

	}
}
