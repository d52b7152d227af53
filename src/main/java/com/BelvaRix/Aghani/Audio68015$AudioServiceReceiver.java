/*
 * Turns the audio service's broadcasts into changes on the owning activity's player panel, seek
 * bar and track list, and ignores them all unless `activity.isServicePlayingPlaylist()` is true. A
 * state change arrives as an enum name that is parsed into `PlayerState` and switched on to set
 * the play/pause button, the blinking time label, the seek bar and the title. After any state
 * change the list adapter is refreshed. Position broadcasts carry milliseconds that drive both the
 * seek bar and the time label, and error broadcasts replace the title with their message.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives the AudioService broadcasts registered in Audio68015.onStart and updates the player
 * panel, seek bar and list to match.
 */
public class Audio68015$AudioServiceReceiver
		extends BroadcastReceiver {
	
	/**
	 * The activity.
	 */
	final Audio68015 activity;

	/** 
	 * Constructor.
	 * @param activity
	 */
	public Audio68015$AudioServiceReceiver(Audio68015 activity) {
		super();
		// Every handler uses this reference without a null check, so a receiver built with null
		// throws on its first broadcast.
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		/* Only intents about the playlist loaded in this activity change the user interface. */
		if (activity.isServicePlayingPlaylist()) {
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateName = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name leaves this null, since `valueOf` throws
				// `IllegalArgumentException` for names outside the enum. The switch is then
				// skipped, but the list is still refreshed below.
				PlayerState playerState = null;

				if (playerStateName != null) {
					try {
						playerState = PlayerState.valueOf(playerStateName);
					} catch (final IllegalArgumentException e) {
						playerState = null;
					}
				}

				if (playerState != null) {
				switch (playerState) {
					// The play/pause button is shown as active while the track loads, and the seek
					// bar and time both restart at zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getTrackTitle());
						}
						
						Audio68015.updatePlayPauseFor(activity, true);
						Audio68015.stopTimeBlink(activity);

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						
						activity.setCurrentTime("0:00");
						break;
					// The title is blanked only when the status text isn't the `no_track`
					// placeholder, so that placeholder stays visible after a stop.
					case Stopped:
						Audio68015.resetSeekBar(activity);

						Audio68015.updatePlayPauseFor(activity, false);

						Audio68015.stopTimeBlink(activity);
						
						if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
					// Unlike `Preparing`, this keeps the current progress rather than zeroing it.
					case Playing:
						/* The track info might have been filled in */
						activity.updateSeekBar();
						Audio68015.updatePlayPauseFor(activity, true);
						Audio68015.stopTimeBlink(activity);
						break;
					// Only this state starts the time-label blink; each of the other three handled
					// states stops it.
					case Paused:
						Audio68015.updatePlayPauseFor(activity, false);
						Audio68015.startTimeBlink(activity);
						break;
					default:
						break;
				}
				}

				// The cast assumes the list adapter is a `BaseAdapter`.
				final BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
				
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			} else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing, and the same value
					// sets the seek bar progress and the formatted time.
					final int playPosition = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(playPosition);
					activity.setCurrentTime(Audio68015.timeFromMilliseconds(playPosition));
				}
			} else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String track = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");

				// A missing or empty text falls back to the `no_track` placeholder.
				if (track == null || track.length() == 0) {
					track = activity.getString(R.string.no_track);
				} else {
					// A non-empty text is still blanked when the service is stopped and a real
					// title is showing, which matches what the `Stopped` case does.
					if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						track = "";
					}
				}
				activity.setTrackTitle(track);
			} else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
					&& "com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				final String errorMessage = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");

				/* Update the error status message */
				if(errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
