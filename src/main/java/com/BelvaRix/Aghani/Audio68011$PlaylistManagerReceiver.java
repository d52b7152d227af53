/*
 * Installs the playlist manager's current playlist into the activity and, when appropriate, into
 * the playback service. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take
 * Audio68011_PlaylistManager.getCurrentPlaylist, reapply the stored repeat and shuffle modes, sync
 * it with the service, and refresh the list and the indicators. LOADED also saves the playlist and
 * restarts the ticker for a paused service, while EXPANDED hides the spinner. PLAYLIST_NOT_LOADED
 * falls back to expanding, and an ERROR carrying status ERROR_EXPANDING only hides the spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68011$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio68011 activity;
	
	public Audio68011$PlaylistManagerReceiver(Audio68011 audioActivity)
	{
		super();
		activity = audioActivity;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean audioServicePlaylistPlaying;
			
			// Decided before activity.playlist is replaced. The service counts as taken over when
			// it has no playlist or its playlist matches the old one, so a service playing some
			// other playlist keeps it.
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)))
				audioServicePlaylistPlaying = true;
			else
				audioServicePlaylistPlaying = false;
			
			// The modes come from the preferences, not from the loaded playlist, so the user's
			// last choice overrides whatever was stored with it.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio68011_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Saving right after the load writes the playlist back with the reapplied modes.
				activity.savePlaylist();
				
				// The service is handed the new object only if it was idle or on the old playlist.
				if (audioServicePlaylistPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.onPlaylistChanged();
				}
				
				activity.refreshSeekBar();
				
				if (activity.audioService != null)
				{
					if (activity.isPlayingPlaylist())
					{
						PlayerState playerState;
						
						playerState = activity.audioService.getState();
						
						// Only a Paused service restarts the ticker here, which matches what the
						// Paused state broadcast does.
						if (playerState == PlayerState.Paused)
						{
							if (activity.progressTicker != null)
								activity.progressTicker.start();
						}
					}
				}
			}
		}
		else if ("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();
		else if ("com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean audioServicePlaylistPlaying;
			
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)))
				audioServicePlaylistPlaying = true;
			else
				audioServicePlaylistPlaying = false;
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio68011_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (audioServicePlaylistPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.onPlaylistChanged();
				}
			}
			
			// The spinner is hidden even when getCurrentPlaylist returns null, so an expansion
			// that yields nothing does not leave it running.
			activity.hideProgress();
		}
		else if (!"com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.BelvaRix.Aghani.Audio68011.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			
			if (statusString != null)
			{
				// valueOf throws on a name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);

				switch (status)
				{
					// Other error statuses get no reaction.
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
				}
			}
		}
	}
}
