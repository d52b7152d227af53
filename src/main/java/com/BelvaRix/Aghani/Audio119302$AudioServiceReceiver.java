/*
 * Turns the player service's broadcasts into updates of the Audio119302 screen: the play and pause
 * buttons, the seek bar, the current time and its blinking, and the title line. Every broadcast is
 * ignored unless isPlayingPlaylist says the service plays this screen's list. After each
 * STATE_CHANGED, the list adapter is told to redraw its rows.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio119302$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen creates and registers this receiver in onStart and unregisters it in onStop, so
	 * the activity reference is live for the receiver's whole registration.
	 */
	final Audio119302 activity;

	public Audio119302$AudioServiceReceiver(Audio119302 audio) {
		super();
		
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(activity.isPlayingPlaylist()) {
			if("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is absent or is not a PlayerState name.
				switch(PlayerState.valueOf(stateName)) {
				// While paused, the progress ticker blinks the current time. Preparing, Playing
				// and Stopped stop the ticker and leave the time visible.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if(activity.progressTicker != null) {
						activity.progressTicker.start();
					}
					break;
					
				// Preparing shows the new track's text and resets the position to 0:00 before
				// playback begins. Passing true shows pause when this list is playing.
				case Preparing:
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					activity.updatePlayPauseButtons(true);
					if(activity.currentTimeView != null) {
						if(activity.progressTicker != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTime("0:00");
					break;
					
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if(activity.currentTimeView != null) {
						if(activity.progressTicker != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				case Stopped:
					// seekBar is cleared in the screen's onStop, so it is looked up again here
					// before being reset.
					if(activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if(activity.currentTimeView != null) {
						if(activity.progressTicker != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared unless it already shows the no_track text, which is
					// left in place.
					if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				}
				
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					int position = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
					// The position uses the same scale as the seek bar's max, which updateSeekBar
					// sets from the service's duration.
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(Audio119302.formatTime(position));
				}
			}
			else if("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				if(nowPlaying != null) {
					// A missing or empty text shows no_track. While the service is stopped, any
					// other text becomes empty unless the title already reads no_track.
					if(nowPlaying.length() == 0) {
						nowPlaying = activity.getString(R.string.no_track);
					}
					else if((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)) {
						if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				else {
					nowPlaying = activity.getString(R.string.no_track);
				}
				
				activity.setTrackTitle(nowPlaying);
			}
			else if("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
				if(message != null) {
					activity.setTrackTitle(message);
				}
			}
		} // isPlayingPlaylist
	}
}
