/*
 * Updates the activity's playback controls from the audio service's broadcasts, but only while the
 * service is playing the activity's own playlist. A state change sets the play and pause buttons,
 * the progress ticker, the seek bar and the title, then redraws the list. A position change moves
 * the seek bar and the current time. Now-playing text and error messages replace the title. The
 * receiver writes straight into the activity's package-visible fields, such as seekBar,
 * statusText, progressTicker and currentTimeView, and checks each one for null first.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Holds the activity it updates. The activity registers this receiver in onStart and unregisters
 * it in onStop, so it only runs while the activity is started.
 */
public class Audio119300$AudioServiceReceiver extends BroadcastReceiver {
    final Audio119300 activity;

    public Audio119300$AudioServiceReceiver(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is ignored unless the service plays the activity's playlist, so playback
        // started from another screen leaves these controls alone.
        if (activity.isPlayingPlaylist()) {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                // The STATE extra must name a PlayerState constant. valueOf throws for any other
                // string, and for null.
                switch (PlayerState.valueOf(stateString)) {
                case Playing:
                    activity.updateControls();
                    activity.updatePlayPause(true);
                    // Playing refreshes the whole control set and shows pause. It also stops the
                    // ticker and then sets the current time view visible, so the view is left
                    // shown.
                    if (activity.currentTimeView != null && activity.progressTicker != null) {
                        activity.progressTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayPause(false);
                    if (activity.progressTicker != null) {
                        activity.progressTicker.start();
                    }
                    break;
                // Preparing marks the start of a track. The title comes from the service's
                // now-playing text, pause is shown, and the seek bar and current time go back to 0
                // and 0:00.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPause(true);
                    if (activity.currentTimeView != null && activity.progressTicker != null) {
                        activity.progressTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    break;
                case Stopped:
                    // onStop clears seekBar, so it is looked up again before being reset.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    activity.updatePlayPause(false);
                    if (activity.currentTimeView != null && activity.progressTicker != null) {
                        activity.progressTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On a stop the title is blanked, unless it already shows the no_track text.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The list redraws after every state change so its rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position defaults to 0 when the extra is missing. It is in the same
                    // units as the seek bar's maximum and TimeFormatter.
                    int pos = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. When the service is stopped
                // and the current title is not no_track, the new text is replaced by "". For
                // example, a stopped service that sends "Song" while the title reads "Song" clears
                // the title.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = ""; //$NON-NLS-1$
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String error = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
