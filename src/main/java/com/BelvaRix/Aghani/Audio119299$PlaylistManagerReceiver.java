/*
 * Handles the playlist manager's broadcasts for the activity it was built with. A loaded or an
 * expanded playlist replaces the activity's list, takes the repeat mode and play order from
 * preferences, is synced into the audio service and is redrawn. A not-loaded result starts an
 * expansion instead, and an expansion error hides the refresh spinner. The loaded and expanded
 * branches share their steps; only loading saves the list again and restarts the ticker for a
 * paused track, and only expanding hides the spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119299$PlaylistManagerReceiver
                       extends BroadcastReceiver
{
    final Audio119299 activity;

    public Audio119299$PlaylistManagerReceiver(Audio119299 activity)
	{
        super();
        this.activity = activity;
	}

	@Override
    public void onReceive(Context context,
                          Intent intent)
	{
		final String action = intent.getAction();
		if ( "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_LOADED"
                     .equals(action) )
        {
			 // Worked out before activity.playlist is replaced. It is false when there is no
			 // service or when the service holds a different playlist, and true when the service
			 // holds the same list or none at all.
			 boolean playlistIsService = true;
             if ( activity.audioService == null
                  || (activity.audioService.getPlaylist() != null
                      && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) )
             {
                 playlistIsService = false;
             }
             // The modes come from preferences, not from the loaded file, so the user's current
             // shuffle and repeat choices win over what was saved with the list.
             final RepeatMode mode = activity.getRepeatMode();
             final PlayOrder playOrder = activity.getPlaylistMode();
             // The manager hands its result over through a static getter; null leaves the
             // activity's list and views untouched.
             final Playlist playlist = Audio119299_PlaylistManager.getPlaylist();
             if ( playlist != null )
             {
                 activity.playlist = playlist;
                 activity.playlist.setRepeatMode(mode);
                 activity.playlist.setPlayOrder(playOrder);
                 // syncServicePlaylist runs before the adapter update, so any current index taken
                 // over from the service is already set when the rows are drawn.
                 activity.syncServicePlaylist(activity.playlist);
                 activity.updateListAdapter(
                     activity.getListView());
                 activity.updateModeIndicators();
                 activity.savePlaylist();
                 // The service only gets the new object when it already held this list or none; a
                 // service playing another list is left alone.
                 if ( playlistIsService ) {
                     activity.audioService.setPlaylist(
                         activity.playlist);
                     activity.audioService.refresh();
                 }
                 activity.updatePlayerControls();
                 // After a reload, a paused track of this playlist gets its ticker back.
                 if ( activity.audioService != null
                      && (activity.isPlayingPlaylist()
                          && activity.audioService.getState() == PlayerState.Paused) )
                 {
                     activity.startTicker();
                 }
             }
        }
		else if ( "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                         .equals(action) ) {
            // No usable saved copy, so the list is rebuilt from the resource arrays;
            // expandPlaylist shows the spinner that PLAYLIST_EXPANDED or ERROR_EXPANDING later
            // hides.
            activity.expandPlaylist();
        }
		else if ( "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                         .equals(action) ) {
			boolean isInService = true;
            if ( activity.audioService == null
                 || (activity.audioService.getPlaylist() != null
                     && !activity.audioService.getPlaylist().isSameAs(activity.playlist)) )
            {
                isInService = false;
            }
             final RepeatMode mode = activity.getRepeatMode();
             final PlayOrder playOrder = activity.getPlaylistMode();
             final Playlist playlist = Audio119299_PlaylistManager.getPlaylist();
             if ( playlist != null )
             {
                 activity.playlist = playlist;
                 activity.playlist.setRepeatMode(mode);
                 activity.playlist.setPlayOrder(playOrder);
                 activity.syncServicePlaylist(activity.playlist);
                 activity.updateListAdapter(
                     activity.getListView());
                 activity.updateModeIndicators();
                 if ( isInService ) {
                     activity.audioService.setPlaylist(
                         activity.playlist);
                     activity.audioService.refresh();
                 }
             }
            // The spinner is hidden even when the manager returned no playlist.
            activity.hideProgress();
        }
		else if ( "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.PLAYLIST_SAVED"
                     .equals(action) ) {
        }
		else if ( "com.BelvaRix.Aghani.Audio119299.PlaylistManager.broadcast.ERROR"
                         .equals(action) ) {
            final String status = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if ( status != null )
            {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
                {
                    // ERROR_EXPANDING is the only status acted on; it ends the wait that
                    // expandPlaylist started.
                    case ERROR_EXPANDING:
                    {
                        activity.hideProgress();
                        break;
                    }
                    default:
                        break;
				}
			}
		}
	}
}
