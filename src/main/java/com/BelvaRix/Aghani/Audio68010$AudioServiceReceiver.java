/*
 * Mirrors the audio service's broadcasts into an Audio68010's title, seek bar, time text, play and
 * pause buttons and list rows. Nothing happens unless the service is playing the activity's own
 * playlist. STATE_CHANGED is handled by switching on the player state. POSITION_CHANGED moves the
 * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message. The activity
 * registers the receiver in onStart and drops it in onStop, so it only acts while the activity is
 * visible.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68010$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor; every branch reads and writes the activity's package-private
     * fields directly.
     */
    final Audio68010 activity;

    public Audio68010$AudioServiceReceiver(Audio68010 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts about any other playlist are dropped, so this screen never shows another
        // playlist's position or state.
        if (activity.isPlayingPlaylist())
        {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                switch (PlayerState.valueOf(state))
                {
                    // A new track starts loading: the title comes from the service, the pause
                    // button shows, and time and progress go back to zero.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            String title = activity.audioService.getNowPlayingText();

                            activity.setTrackTitle(title);
                        }

                        activity.updatePlayPauseButtons(true);

                        // The ticker is started by Paused, so every other state stops it and makes
                        // the current-time view visible again.
                        if (activity.progressTicker != null
                                && activity.currentTimeView != null)
                        {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateSeekBar reads the duration and position and, while playing, posts
                        // the once-a-second progress updater.
                        activity.updateSeekBar();

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressTicker != null
                                && activity.currentTimeView != null)
                        {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null)
                        {
                            activity.progressTicker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so the view is looked up again before it is
                    // reset to zero.
                    case Stopped:
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar) activity.
                                findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTicker != null
                                && activity.currentTimeView != null)
                        {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text, which is
                        // left in place.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                }

                // Redraws every row so list markers follow the new state; this runs for all four
                // states.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra(
                        "com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                    // The same millisecond value drives both the bar and the formatted
                    // current-time text.
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                    "com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");

                String newTitle;

                // A null or empty text shows no_track instead of a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    newTitle = activity.getString(R.string.no_track);
                }
                else
                {
                    newTitle = nowPlaying;
                    if (activity.audioService != null)
                    {
                        // If the service has stopped, the new text is blanked unless the title
                        // reads no_track, matching the Stopped case above.
                        if (activity.audioService.getState() == PlayerState.Stopped)
                        {
                            if (activity.statusText != null
                                    && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            {
                                newTitle = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(newTitle);
            }

            else if (!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelvaRix.Aghani.broadcast.ERROR".equals(action))
            {
                String message =
                    intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                // With no ERROR_MESSAGE extra the current title stays.
                if (message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
