/*
 * Updates the activity it was built with from the playback service's broadcasts, but only while
 * that activity's playlist is the one the service is playing; otherwise every broadcast is
 * ignored. STATE_CHANGED drives the seek bar, the current time, the play/pause buttons and the
 * progress ticker, then redraws the list rows. POSITION_CHANGED moves the seek bar.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68022$AudioServiceReceiver extends BroadcastReceiver {
	final Audio68022 activity;
	
	public Audio68022$AudioServiceReceiver(Audio68022 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked once up front: false when no service is bound or the service plays another
		// playlist, and then nothing below runs.
		boolean isMyPlaylist = activity.isPlayingThisPlaylist();
		
		if (isMyPlaylist) {
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant, because Enum.valueOf throws
				// for null or an unknown name.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				case Stopped:
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					Audio68022.updatePlayPauseFor(activity, false);
					if (activity.progressTicker != null) {
						if (activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared only when it holds real text; a null title or the
					// no_track string is left as it is.
					if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
						;
					}
					else {
						activity.setTrackTitle("");
					}
					break;
					
				case Preparing:
					if (activity.audioService != null) {
						String track = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(track);
					}
					Audio68022.updatePlayPauseFor(activity, true);
					if (activity.progressTicker != null) {
						if (activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
					
				case Playing:
					Audio68022.isStateLoggingEnabled();
					activity.updateSeekBar();
					Audio68022.updatePlayPauseFor(activity, true);
					if (activity.progressTicker != null) {
						if (activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				// Paused is the only state that starts the ticker; Stopped, Preparing and Playing
				// stop it and make the current time visible again.
				case Paused:
					Audio68022.updatePlayPauseFor(activity, false);
					if (activity.progressTicker != null) {
						activity.progressTicker.start();
					}
					break;
					
				default:
					break;
				}
				
				// Rows are redrawn after every state change, including states that the switch
				// ignores.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				// With no seek bar yet, the position is dropped and the current time text is not
				// updated either.
				if (activity.seekBar != null) {
					int iPosition = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(iPosition);
					activity.setCurrentTime(Audio68022.formatTime(iPosition));
				}
				else {
					Audio68022.isPositionLoggingEnabled();
				}
			}
			else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio68022.isTextLoggingEnabled();
				String track = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. A real text is blanked
				// instead while the service is stopped and the title holds something other than
				// no_track.
				if (track == null || track.length() == 0) {
					track = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					track = "";
				}
				activity.setTrackTitle(track);
			}
			else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing needed here
				;
			}
			else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
