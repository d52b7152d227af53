/*
 * Mirrors the audio service's broadcasts onto the list activity it was built with. State changes
 * switch the play and pause buttons, the seek bar, the elapsed-time clock and the ticker. Position
 * updates move the seek bar and the clock, text updates set the title line, and errors show their
 * message there. Each broadcast is dropped unless the activity's playlist is the one the service
 * holds, so a player busy with another list never repaints this screen. After a state change the
 * list adapter is told to redraw so the rows can show the new state.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio119299$AudioServiceReceiver
                       extends BroadcastReceiver
{
    /**
     * Activity whose views and fields each broadcast updates; set once in the constructor and read
     * on the main thread where the broadcast is delivered.
     */
    final Audio119299 activity;

    public Audio119299$AudioServiceReceiver(
                Audio119299 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context,
                          Intent intent)
    {
        final String action = intent.getAction();
        // isPlayingPlaylist needs a bound service and a playlist that isSameAs the service's; if
        // either is missing, nothing below runs.
        if ( activity.isPlayingPlaylist() )
        {
            if ( "com.BelvaRix.Aghani.broadcast.STATE_CHANGED"
                 .equals(action) )
            {
                final String state
                    = intent.getStringExtra(
                        "com.BelvaRix.Aghani.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is no PlayerState
                // constant and NullPointerException when the STATE extra is missing.
                final PlayerState playerState
                    = PlayerState.valueOf(state);
                switch (playerState)
                {
                    // A new track is starting: its title is shown, the pause button replaces play,
                    // the ticker stops, and the seek bar and clock go back to 0:00 until the first
                    // position broadcast arrives.
                    case Preparing:
                        if ( activity.audioService != null )
                        {
                            activity
                                .setTrackTitle(
                                    activity
                                        .audioService
                                            .getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        if ( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    // The title line is cleared unless it already shows the no_track text, so that
                    // message survives a stop; a null statusText also leaves the line as it is.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTicker();
                        if ( activity.statusText != null
                             && !activity.statusText.equals(
                                             activity
                                                 .getString(
                                                     R.string.no_track)) )
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls re-reads the duration and position from the service
                        // and posts the progress runnable while the track plays.
                        activity.updatePlayerControls();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // The ticker runs only while paused; the other states stop it, and
                        // stopTicker makes the elapsed-time view visible again.
                        activity.startTicker();
                        break;
                    default:
                        break;
                }
                final BaseAdapter adapter
                    = (BaseAdapter)
                          activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
             else if ( "com.BelvaRix.Aghani.broadcast.POSITION_CHANGED"
                         .equals(action) )
            {
                if ( activity.seekBar != null )
                {
                    // A missing extra gives 0. The same value sets the seek bar's progress and,
                    // through TimeFormatter, the elapsed-time text, so both stay in step.
                    final int currentPosition
                        = intent.getIntExtra(
                             "com.BelvaRix.Aghani.extra.SEEK_POSITION",
                             0);
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTime(
                        TimeFormatter.format(currentPosition));
                }
            }
            else if ( "com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED"
                               .equals(action) )
            {
                String nowPlayingText
                    = intent.getStringExtra(
                         "com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track instead. Non-empty text is blanked when the
                // service is stopped and the title line shows something other than no_track,
                // matching the Stopped case above.
                if ( nowPlayingText == null
                     || nowPlayingText.length() == 0 )
                {
                    nowPlayingText
                        = activity.getString(R.string.no_track);
                }
                else if ( activity.audioService != null
                          && (activity.audioService
                                 .getState()
                                     == PlayerState.Stopped
                     		     && (activity.statusText != null
                                     && !activity.statusText.equals(
                                                     activity
                                                         .getString(
                                                             R.string.no_track)))) )
                {
					nowPlayingText = "";
				}
                activity.setTrackTitle(nowPlayingText);
			}
			else if ( "com.BelvaRix.Aghani.broadcast.TRACK_CHANGED"
                       .equals(action) )
            {
            }
            else if ( "com.BelvaRix.Aghani.broadcast.ERROR"
                       .equals(action) )
            {
                final String message
                    = intent.getStringExtra(
                        "com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title line unchanged.
                if ( message != null )
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
