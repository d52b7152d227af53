/*
 * Keeps the activity's play and pause buttons, seek bar, time text, title and list in step with
 * broadcasts from the audio service, but only while isServicePlayingPlaylist reports that the
 * service holds this activity's playlist; any broadcast arriving at another time is dropped. The
 * activity registers it in onStart for five actions and unregisters it in onStop. TRACK_CHANGED is
 * among those actions yet matches no branch here. Each branch reads and writes the activity's
 * package-visible fields directly, so those fields may be null and are checked before use.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio68024$AudioServiceReceiver extends BroadcastReceiver {
    final Audio68024 activity;

    public Audio68024$AudioServiceReceiver( final Audio68024 activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        final String action = intent.getAction();

        // Update the Play/Pause buttons and seek bar depending on the type of broadcast.
        if ( activity.isServicePlayingPlaylist() ) {
            if ( "com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals( action ) ) {
                final String desiredState = intent.getStringExtra( "com.BelvaRix.Aghani.extra.STATE" );

                // Update the playlist state and seek bar
                intent.getIntExtra( "com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0 );
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState constant and NullPointerException when the STATE extra is missing,
                // so the sender has to supply a valid name.
                final PlayerState state = PlayerState.valueOf( desiredState );
                switch ( state ) {
                    case Preparing:
                        if ( activity.audioService != null ) {
                            activity.setTrackTitle( activity.audioService.getNowPlayingText() );
                        }
                        // Passing true shows the pause button and hides play, so a track being
                        // prepared is shown as playing.
                        activity.updatePlayPauseButtons( true );
                        // Stops the ticker that the Paused case starts and forces the current-time
                        // view visible. The Stopped and Playing cases repeat this step.
                        if ( activity.progressTicker != null && activity.timeCurrentView != null ) {
                            activity.progressTicker.stop();
                            activity.timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        if ( activity.seekBar != null ) {
                            activity.seekBar.setProgress( 0 );
                        }
                        activity.setCurrentTimeText( "0:00" );
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives before
                        // updateSeekBar has run looks the bar up again here.
                        if ( activity.seekBar == null ) {
                            activity.seekBar = (SeekBar)activity.findViewById( R.id.seekbar );
                        }

                        if ( activity.seekBar != null ) {
                            activity.seekBar.setProgress( 0 );
                        }
                        activity.setCurrentTimeText( "0:00" );

                        activity.updatePlayPauseButtons( false );
                        if ( activity.progressTicker != null && activity.timeCurrentView != null ) {
                            activity.progressTicker.stop();
                            activity.timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        // The title is cleared unless it already holds the no_track string, which
                        // is left in place.
                        if ( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
                            activity.setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and starts
                        // the one-second progress updates.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons( true );
                        if ( activity.progressTicker != null && activity.timeCurrentView != null ) {
                            activity.progressTicker.stop();
                            activity.timeCurrentView.setVisibility( View.VISIBLE );
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons( false );
                        // Only Paused starts the ticker. Every other handled state stops it or
                        // leaves it alone.
                        if ( activity.progressTicker != null ) {
                            activity.progressTicker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawing the list lets each row show the new state.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( activity.seekBar != null ) {
                    // The position defaults to 0 when the extra is absent. It is shown both on the
                    // bar and, formatted, as the current time. Nothing changes while seekBar is
                    // null.
                    final int seekPosition = intent.getIntExtra( "com.BelvaRix.Aghani.extra.SEEK_POSITION", 0 );
                    activity.seekBar.setProgress( seekPosition );
                    activity.setCurrentTimeText( TimeFormatter.format( seekPosition ) );

                }
            }
            else if ( "com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlaying = intent.getStringExtra( "com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text is replaced by no_track, so the title is not left blank
                // for that reason.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = activity.getString( R.string.no_track );
                }
                else {
                    // Don't update the now-playing text on the title bar
                    // while the service is stopped.
                    if ( activity.audioService != null ) {
                        // While the service is stopped, real text becomes an empty title. When the
                        // title already shows no_track, the new text is kept instead.
                        if ( activity.audioService.getState() == PlayerState.Stopped ) {
                            if ( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle( nowPlaying );
            }
            else if ( "com.BelvaRix.Aghani.broadcast.ERROR".equals( action ) ) {
                final String errorMessage = intent.getStringExtra( "com.BelvaRix.Aghani.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    activity.setTrackTitle( errorMessage );
                }
            }
        }
    }
}
