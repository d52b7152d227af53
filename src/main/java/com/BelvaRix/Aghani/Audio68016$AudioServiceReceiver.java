/*
 * Turns AudioService broadcasts into updates of the Audio68016 screen. Playback state changes
 * reset the play/pause buttons, the time display, the seek bar and the list rows. Position changes
 * move the seek bar, and now-playing text or error messages replace the track title. A broadcast
 * of any kind is ignored unless the service is playing the activity's own playlist, so playback
 * from another playlist never touches this screen.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68016$AudioServiceReceiver extends BroadcastReceiver {
		
	final Audio68016 audio;
		
	/**
	 * The activity is fixed at construction, and every handler reads and writes its fields through
	 * it.
	 */
	public Audio68016$AudioServiceReceiver(
			Audio68016 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, 
			Intent intent) {
		String action = intent.getAction();
		boolean playlistOK = false;
		// This gate applies to every action below. If audioService is null or holds a different
		// playlist, isPlayingThisPlaylist is false and the intent is dropped.
		if (audio.isPlayingThisPlaylist()) {
			playlistOK = true;
		}
		if (playlistOK) {
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
		                "com.BelvaRix.Aghani.extra.STATE");
				
				intent.getIntExtra(
		                "com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// The STATE extra carries a PlayerState constant name. valueOf throws when the
				// extra is missing or names no constant.
				PlayerState state = PlayerState.valueOf(text);			
				switch (state) {
					// Preparing takes the title from the service and shows the pause button. It
					// also returns progress and time to zero before the first POSITION_CHANGED
					// arrives.
					case Preparing:
						if (audio.audioService != null) {
							audio.setTrackTitle(
									audio.audioService.getNowPlayingText());
						}
						audio.updatePlayPauseButtons(true);
						audio.showCurrentTime();
						if (audio.seekBar != null) {
							audio.seekBar.setProgress(0);
						}
						audio.setCurrentTime("0:00");
						break;
					case Stopped:		
						audio.resetSeekBar();
						audio.updatePlayPauseButtons(false);
						audio.showCurrentTime();
						// The title is cleared only when it is not already the no_track
						// placeholder, so that placeholder stays visible after a stop.
						if (audio.statusText != null && 
								!audio.statusText.equals(
										audio.getString(
												R.string.no_track))) {
							audio.setTrackTitle("");
						}
						break;
					case Playing:
						audio.updateSeekBar();
						audio.updatePlayPauseButtons(true);
						audio.showCurrentTime();
						break;
					case Paused:
						audio.updatePlayPauseButtons(false);
						// Paused keeps the time visible but blinking. The other states call
						// showCurrentTime, which stops the blinking.
						audio.blinkCurrentTime();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change because the adapter draws each row's
				// play state from the playlist.
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					int position = intent.getIntExtra(
			                "com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);			
					audio.seekBar.setProgress(position);
					audio.setCurrentTime(
							TimeFormatter.format(position));
				}					
			} else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				String text = intent.getStringExtra(
	                    "com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. A real text that arrives
				// while the service is stopped is blanked unless the title already shows no_track.
				// For example, stopped with the title "Song" turns new text "Song 2" into "".
				if (text != null && text.length() != 0) {
					if (audio.audioService != null && 
							audio.audioService.getState() == PlayerState.Stopped) {
						if (audio.statusText != null && 
								!audio.statusText.equals(audio.getString(
										R.string.no_track))) { 
							text = "";
						}
					}
				} else {
					text = audio.getString(R.string.no_track);
				}
				audio.setTrackTitle(text);
			} else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(
					action)) {
				
			} else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(
					action)) {
				String text = intent.getStringExtra(
	                    "com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
				// An error without a message leaves the current title unchanged.
				if (text != null) {
					audio.setTrackTitle(text);
				}
			}
		}
	}
}
