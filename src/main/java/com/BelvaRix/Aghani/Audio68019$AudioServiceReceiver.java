/*
 * Turns broadcasts from the audio player service into screen updates on the playlist activity, and
 * acts on a broadcast only while the activity reports that it is playing a playlist. A state
 * change switches the play/pause buttons, the time blink, the seek bar and the title, then redraws
 * the list. A position change moves the seek bar and the current time, and text changes and errors
 * set the title. The activity's audioService, seekBar and statusText fields are shared and may
 * each be null, so each use is checked first.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This class receives broadcast intents from the audio player service to update
 * the UI based on state changes.
 */
public class Audio68019$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Fixed at construction and dereferenced on every broadcast, so it has to be set before the
     * receiver is registered.
     */
    final Audio68019	activity;
    
    public Audio68019$AudioServiceReceiver(Audio68019 activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Broadcasts that arrive while no playlist is playing are dropped, not held back, so those
        // updates are never shown later.
        if (activity.isPlayingPlaylist())
        {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent
                        .getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name, so a missing or unknown STATE extra makes
                // this throw before any update happens.
                PlayerState state = PlayerState.valueOf(stateName);
                
                switch (state)
                {
                    // A new track is starting, so the title comes from the service if it is bound,
                    // and progress goes back to zero with the time at 0:00.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService
                                    .getTrackTitle());
                        }
                        
                        Audio68019.showPlayingButtons(activity, true);
                        Audio68019.stopTimeBlink(activity);
                        
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        
                        activity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // Reset the seekbar.
                        
                        Audio68019.resetSeekBar(activity);
                        
                        // Change the pause button to play.
                        
                        Audio68019.showPlayingButtons(activity, false);
                        Audio68019.stopTimeBlink(activity);
                        
                        // Clear the title unless it shows the no track text.
                        
                        if ((activity.statusText != null)
                                && !(activity.statusText
                                        .equals(activity.getString(R.string.no_track))))
                        {
                            activity.setTrackTitle("");
                        }
                        
                        break;
                    case Playing:
                        Audio68019.isStateLoggingEnabled();
                        activity.updateSeekBar();
                        Audio68019.showPlayingButtons(activity, true);
                        Audio68019.stopTimeBlink(activity);
                        break;
                    case Paused:
                        // Change the pause button to play.
                        
                        Audio68019.showPlayingButtons(activity, false);
                        // Only Paused starts the time blink; Preparing, Stopped and Playing each
                        // stop it.
                        Audio68019.startTimeBlink(activity);
                        break;
                    default:
                        break;
                }
                
                // The list redraws after every state change, including states that reach default,
                // so the rows follow the service's current state.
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
                    // Get the new time.
                    
                    int time = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION",
                            0);
                    
                    // Update the seekbar.
                    
                    activity.seekBar.setProgress(time);
                    // A broadcast without SEEK_POSITION reads as 0, so both the bar and the time
                    // move to the start.
                    activity.setTimeCurrent(Audio68019.formatTime(time));
                }
                else
                {
                    Audio68019.isPositionLoggingEnabled();
                }
            }
            else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                Audio68019.isTextLoggingEnabled();
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                
                // Null or empty text falls back to the no track string, and other text is only
                // overridden when the service is bound.
                if ((text == null) || (text.length() == 0))
                {
                    // Show the no track text.
                    
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null)
                {
                    // Clear the text if stopped and the title is not the no track text.
                    
                    if ((activity.audioService.getState() == PlayerState.Stopped)
                            && (activity.statusText != null)
                            && !(activity.statusText
                                    .equals(activity.getString(R.string.no_track))))
                    {
                        // For example, a stopped service while the title shows a track name blanks
                        // the title, but if the title already shows the no track text, the
                        // incoming text is kept.
                        text = "";
                    }
                }
                
                activity.setTrackTitle(text);
            }
            else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                
                // A broadcast without a message leaves the current title unchanged.
                if (message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
