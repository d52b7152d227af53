/*
 * Turns the player service's broadcasts into screen updates, but only while that service plays
 * this activity's playlist. STATE_CHANGED sets the play and pause buttons, the blinking time and
 * the seek bar by PlayerState, then redraws the list. POSITION_CHANGED moves the seek bar and time
 * label. NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. Audio68008.onStart registers it
 * and onStop removes it.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68008$AudioServiceReceiver extends BroadcastReceiver {

    final Audio68008 audio;

    public Audio68008$AudioServiceReceiver(Audio68008 audio) {
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts that arrive while the service plays another playlist are dropped, so another
        // screen's playback never changes this screen's controls.
        if (audio.isPlayingPlaylist()) {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
                PlayerState state;
                String stateString =  intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown name, so the STATE extra must hold the exact
                // name of a PlayerState constant.
                state = PlayerState.valueOf(stateString);

                switch (state) {
                    case Preparing: {
                    	if (audio.audioService != null) {
                    		// The title is read from the service rather than from the broadcast.
                    		// The position is then reset to 0:00 before the new track starts.
                    		audio.setTrackTitle(audio.audioService.getNowPlayingText());
                    	}                    	

                        Audio68008.setPlayPauseState(audio, true);
                        Audio68008.stopBlinking(audio);

                        if (audio.seekBar != null) {
                            audio.seekBar.setProgress(0);
                        }
                        audio.setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        Audio68008.isStateLoggingEnabled();
                        // updateSeekBar reads the duration and position from the service and,
                        // while playing, schedules positionUpdater one second ahead.
                        audio.updateSeekBar();
                        Audio68008.setPlayPauseState(audio, true);
                        Audio68008.stopBlinking(audio);
                        break;
                    }

                    case Paused: {
                        Audio68008.setPlayPauseState(audio, false);
                        // While paused, the play button shows and the current time blinks until a
                        // later Preparing, Playing or Stopped state stops it.
                        Audio68008.startBlinking(audio);
                        break;
                    }

                    case Stopped: {
                        Audio68008.resetSeekBar(audio);
                        Audio68008.setPlayPauseState(audio, false);
                        Audio68008.stopBlinking(audio);

                        // The title is cleared unless it already shows the no_track text, so a
                        // stopped player leaves no stale track name.
                        if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        	audio.setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }           
            } else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
                if (audio.seekBar != null) {
                    // A missing extra gives 0. The same value becomes the seek-bar progress and
                    // the time label, so it uses the unit of the seek bar's max, which
                    // updateSeekBar takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(seekPosition);
                    audio.setCurrentTime(Audio68008.formatTime(seekPosition));
                } else {
                    Audio68008.isPositionLoggingEnabled();
                }
            } else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio68008.isTextLoggingEnabled();
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // service is stopped, unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    boolean stopped = audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped;

                    if (stopped && audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = audio.getString(R.string.no_track);
                }

                audio.setTrackTitle(text);
            } else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch and does nothing. For ERROR, a null message
                // leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                   audio.setTrackTitle(errorMessage);
                }
            }
        }
    }   
}
