/*
 * Turns the audio service's broadcasts into updates of the activity's player controls, but only
 * while the service is playing the activity's own playlist. STATE_CHANGED sets the play/pause
 * buttons, seek bar, elapsed-time text and ticker to match the new PlayerState and then redraws
 * the list. POSITION_CHANGED moves the seek bar and elapsed time, and NOW_PLAYING_TEXT_CHANGED and
 * ERROR set the track title line. It reads and writes the activity's package-visible fields
 * directly, and the activity registers it in onStart and drops it in onStop.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68018$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every branch reads or changes views and state through this reference rather than through the
     * Context passed to onReceive.
     */
    final Audio68018 activity;

    public Audio68018$AudioServiceReceiver(Audio68018 audio) {

        super();

        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseAdapter adapter;
        String action = intent.getAction();
        // Nothing happens unless isPlayingPlaylist() holds. Broadcasts about a different playlist
        // playing in the service therefore leave this screen's controls alone.
        if (activity.isPlayingPlaylist()) {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlayerState constant.
                PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE"));
                intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing means a new track is starting. The title is taken from the
                    // service, pause is shown, the ticker stops and the seek bar and elapsed time
                    // restart at 0 and 0:00.
                    case Preparing: 
                        if (activity.audioService != null) {
                            String trackTitle = activity.audioService.getTrackTitle();
                            activity.setTrackTitle(trackTitle);
                        }
                        activity.updatePlayPauseButtons(true);
                        // The ticker is stopped and the time text forced visible, the same pair of
                        // steps that stopTimeBlink performs.
                        if (activity.progressTicker != null && activity.timeCurrent != null) {
                            activity.progressTicker.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    // Stopped may arrive after onStop has nulled seekBar, so the bar is looked up
                    // again before it is reset to 0. Play is then shown instead of pause.
                    case Stopped: 
                        if (activity.seekBar == null) {
                            activity.seekBar = ((SeekBar) activity.findViewById(R.id.seekbar));
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTicker != null && activity.timeCurrent != null) {
                            activity.progressTicker.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when a status text exists and differs from the
                        // no_track string. A screen already reading no_track keeps that wording
                        // after a stop.
                        if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) break;
                        activity.setTrackTitle("");
                        break;
                    // refreshSeekBar pulls duration and position from the service and posts the
                    // one-second progress updater. The ticker is then stopped with the time left
                    // visible.
                    case Playing: {
                        activity.refreshSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTicker == null || activity.timeCurrent == null) break;
                        activity.progressTicker.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                        break;
                    }
                    // On pause the ticker starts. It keeps running until a later Preparing,
                    // Playing or Stopped state stops it.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTicker == null) break;
                        activity.progressTicker.start();
                        break;
                    }
                    default:
                        break;
                }
                // Each STATE_CHANGED, whatever the state, redraws the list rows.
                adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra gives 0. The same value serves as seek bar progress and,
                    // through TimeFormatter, as the elapsed-time text, so it must share the unit
                    // of the bar's max, which refreshSeekBar sets from getDuration.
                    int position = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    activity.setTimeCurrent(time);
                }
            } else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to no_track. Non-empty text becomes an empty
                // title when the service is stopped and the title does not already read no_track,
                // which matches what the Stopped case leaves on screen.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED and any other action pass through
                // the chain with no effect. A null error message leaves the title as it was.
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                if (text != null) {
                    activity.setTrackTitle(text);
                }
            }
        }
    }
}
