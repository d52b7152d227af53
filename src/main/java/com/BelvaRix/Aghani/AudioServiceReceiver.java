/*
 * Turns AudioService broadcasts into UI updates on the Audio68021 screen. It ignores every
 * broadcast unless the service is playing that screen's list. A state change sets the title, play
 * or pause button, seek bar and blink ticker, then redraws the rows. A position broadcast moves
 * the seek bar, a text broadcast sets the title, and an error replaces the title with its message.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class AudioServiceReceiver extends BroadcastReceiver {
	final Audio68021 activity;
	
	public AudioServiceReceiver(final Audio68021 audio) {
		super();
		
		activity = audio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (activity.isPlayingThisPlaylist()) {
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				final PlayerState state = PlayerState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
						activity.stopTicker();
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
	        			activity.setCurrentTimeText("0:00");
	        			break;
	        			
					// On stop, the title is blanked unless it already reads no_track or is null.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTicker();
						
	        			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
	        				activity.setTrackTitle("");
						}
						break;
	        			
	        		case Playing:
	        			activity.refreshSeekBar();
	        			activity.updatePlayPauseButtons(true);
	        			activity.stopTicker();
	        			break;
	        			
	        		// While paused, the ticker runs and the play button shows.
	        		case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTicker();
	        			break;
	        			
	        		default:
	        			break;
				}
				
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
				    final int seekPos = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
				    activity.seekBar.setProgress(seekPos);
				    activity.setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track. While the service is stopped, a new
				// text blanks the title unless the title already reads no_track.
				String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (activity.audioService != null 
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null 
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
					&& "com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
			    } 
			} 
		}
	}
}
