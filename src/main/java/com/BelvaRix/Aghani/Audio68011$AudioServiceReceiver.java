/*
 * Turns the playback service's broadcasts into screen updates on the owning Audio68011. State
 * changes reset or refresh the seek bar, the time text, the play/pause buttons and the progress
 * ticker. Position broadcasts move the seek bar, and text and error broadcasts set the track
 * title. Every broadcast is ignored unless isPlayingPlaylist says the service is playing this
 * activity's playlist. The receiver reads and writes the activity's fields directly, so it only
 * runs between the registration in onStart and the unregistration in onStop.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68011$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose views and fields are updated; it is set once, at construction.
	 */
	final Audio68011 activity;
	
	public Audio68011$AudioServiceReceiver(Audio68011 audioActivity)
	{
		super();
		activity = audioActivity;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// The whole body is skipped when the service's playlist does not match this one, so
		// broadcasts for another playlist are dropped, not queued.
		if (activity.isPlayingPlaylist())
		{
			if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
				intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
				// valueOf needs an exact enum name, so a missing STATE extra (null) or an unknown
				// name throws here instead of falling through.
				PlayerState playerState = PlayerState.valueOf(stateString);
				
				switch(playerState)
				{
					case Stopped:
					{
						// onStop clears seekBar, so it may be null here and is looked up again
						// before being reset to zero.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						
						// Stopping the ticker that the Paused state starts, then forcing the
						// current time visible, leaves the clock shown whatever the ticker last
						// did. Playing and Preparing do the same pair.
						if (activity.progressTicker != null && activity.currentTimeView != null)
						{
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is cleared only when it is not already the no_track text, so
						// that placeholder survives a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
					}
					
					case Playing:
					{
						// refreshSeekBar re-reads duration and position from the service and,
						// while it is playing, schedules the one-second progress update.
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						
						if (activity.progressTicker != null && activity.currentTimeView != null)
						{
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					
					case Paused:
					{
						activity.updatePlayPauseButtons(false);
						
						// Paused is the only state that starts the ticker; Stopped, Playing and
						// Preparing stop it.
						if (activity.progressTicker != null)
							activity.progressTicker.start();
						break;
					}
					
					case Preparing:
					{
						// While preparing, the title comes from the service's now-playing text,
						// and the bar and clock are reset to zero for the new track.
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						
						activity.updatePlayPauseButtons(true);
						
						if (activity.progressTicker != null && activity.currentTimeView != null)
						{
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						
						activity.setCurrentTimeText("0:00");
						break;
					}
				}
				
				// Every state change redraws the list, so the rows reflect the new player state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshSeekBar takes from getDuration. TimeFormatter renders it as the clock
					// text.
					int seekPosition = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(seekPosition);

					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text falls back to no_track. A non-empty text is blanked
				// while the service is Stopped and the title is something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					nowPlayingText = "";
				
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change.
			}
			else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					activity.setTrackTitle(errorMessage);
			}
		}
	}
}
