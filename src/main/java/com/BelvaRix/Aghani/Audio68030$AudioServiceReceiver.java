/*
 * Turns the audio service's broadcasts into updates of the owning Audio68030 screen: player state,
 * seek position, now-playing text and errors. Every broadcast is dropped unless the service's
 * playlist matches the activity's, so a service busy with some other playlist leaves this screen
 * alone. State changes switch the play and pause buttons, reset or move the seek bar and
 * current-time label, and start or stop the loading indicator, then redraw the list so its rows
 * follow the player. The activity registers it in onStart and unregisters it in onStop, and it
 * reads and writes the activity's package-visible fields directly.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68030$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views and fields every branch touches; fixed at construction.
     */
    final Audio68030 activity;

    public Audio68030$AudioServiceReceiver(Audio68030 audio)
    {
        super();
        
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or the activity has no playlist,
        // so those cases also drop the broadcast.
        if (activity.isPlayingPlaylist())
        {
            if ("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateString = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlayerState name, so
                // the sender must always supply one.
                PlayerState playerState = PlayerState.valueOf(playerStateString);
                switch (playerState)
                {
                    case Preparing:
                        // The service reference is cleared in onDestroy, hence the check before
                        // asking it for the now-playing text.
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        // Preparing, Playing and Stopped all stop the indicator and make the
                        // current-time label visible again, undoing what the Paused case starts.
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                        {
                            // A new track always starts from zero, so the bar and label are reset
                            // before any position broadcast arrives.
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    case Playing:
                        activity.updateControls();
                        activity.updatePlayPauseButtons(true);
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here before
                        // being reset.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.loadingIndicator != null && activity.timeCurrentView != null)
                        {
                            activity.loadingIndicator.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no-track text is cleared on stop; the no-track
                        // placeholder is left as it is, and a null status text is left untouched.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused is the one state that starts the loading indicator rather than
                        // stopping it.
                        activity.updatePlayPauseButtons(false);
                        if (activity.loadingIndicator != null)
                        {
                            activity.loadingIndicator.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state, including states that fall to the default
                // branch.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing extra reads as 0, which moves the bar to the start and shows the
                    // formatted time for zero.
                    int seekPosition = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
    	        // Empty or missing text becomes the no-track string; non-empty text is blanked
    	        // instead when the service is stopped and the title is not already the no-track
    	        // text.
    	        if (text != null && text.length() != 0)
                {
    	            // Once stopped, don't bring back a title that has already been cleared.
    				if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
    				        && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
    				{
    					text = "";
    				}
                }
    	        else
    	        {
    	            text = activity.getString(R.string.no_track);
    	        }
                activity.setTrackTitle(text);
            }
            else if ("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes.
            }
            else if ("com.BelvaRix.Aghani.broadcast.ERROR".equals(action))
            {
                // Without a message the title stays as it was.
                String message = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
    
}
