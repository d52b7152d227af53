/*
 * Relays the audio service's broadcasts to the Audio68007 screen. A state change sets the play and
 * pause buttons, seek bar, elapsed time and loading indicator, then redraws the list. A position
 * change moves the seek bar and the elapsed time. A now-playing change or an error sets the track
 * title. Every broadcast is dropped unless the service is playing this screen's playlist, so
 * playback started from another screen leaves this one untouched.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68007$AudioServiceReceiver extends BroadcastReceiver {

	final Audio68007 activity;

	public Audio68007$AudioServiceReceiver(final Audio68007 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		// This check runs before the action is examined, so an ERROR raised while another playlist
		// plays is ignored as well.
		if (!activity.isPlayingThisPlaylist()) {
			return;
		}

        if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {

			final String stateText = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
			intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
			// valueOf throws IllegalArgumentException for a name that is not a PlayerState
			// constant, and NullPointerException when the STATE extra is absent.
			final PlayerState state = PlayerState.valueOf(stateText);

			switch (state) {

			case Preparing: {

				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}

				activity.updatePlayPauseButtons(true);

				if (activity.loadingIndicator != null && activity.timeCurrent != null) {
					activity.loadingIndicator.stop();
					activity.timeCurrent.setVisibility(View.VISIBLE);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeCurrent("0" + ":" + "00");
			}
				break;

			case Playing: {

				activity.updatePlaybackUi();
				activity.updatePlayPauseButtons(true);

				if (activity.loadingIndicator != null && activity.timeCurrent != null) {
					activity.loadingIndicator.stop();
					activity.timeCurrent.setVisibility(View.VISIBLE);
				}
			}
				break;

			// Pausing starts the loading indicator. Preparing, Playing and Stopped stop it and
			// make the elapsed time visible again.
			case Paused: {

				activity.updatePlayPauseButtons(false);

				if (activity.loadingIndicator != null) {
					activity.loadingIndicator.start();
				}
			}
				break;

			case Stopped: {
				if (activity.seekBar == null) {
					activity.seekBar = (SeekBar) activity
							.findViewById(R.id.seekbar);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setTimeCurrent("0" + ":" + "00");
				activity.updatePlayPauseButtons(false);

				if (activity.loadingIndicator != null
						&& activity.timeCurrent != null) {
					activity.loadingIndicator.stop();
					activity.timeCurrent.setVisibility(View.VISIBLE);
				}
				// The title is cleared only when it is not already the no_track text, so a
				// no_track message that is on screen survives a stop.
				if (activity.statusText != null
						&& !activity.statusText.equals(activity
								.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
			}
				break;
			}

			// Row appearance depends on the player state, so the list is redrawn after every
			// handled state change.
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {

			if (activity.seekBar != null) {
				final int position = intent.getIntExtra(
						"com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setTimeCurrent(TimeFormatter.format(position));
			}

		} else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			String nowPlaying = intent
					.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
			// A missing or empty text shows no_track. A non-empty text is blanked while the
			// service is stopped, unless the title already reads no_track.
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			} else if (activity.audioService != null
					&& (activity.audioService.getState() == PlayerState.Stopped)
					&& activity.statusText != null
					&& !activity.statusText.equals(activity
							.getString(R.string.no_track))) {
				nowPlaying = "";
			}
			activity.setTrackTitle(nowPlaying);
		} else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
				&& "com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {

			final String error = intent
					.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
			if (error != null) {
				activity.setTrackTitle(error);
			}
		}
	}
}
