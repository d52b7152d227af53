package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PlaylistManagerReceiver - receives indications of playlist management events
 */
public class Audio119302$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio119302 activity;

	public Audio119302$PlaylistManagerReceiver(Audio119302 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the field is replaced, so it compares the service's list with the
			// old one. It is true when the service has no list and false when unbound.
			boolean isOurList = (activity.audioService != null) ? ((activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().isSameList(activity.playlist)
					: true)
					: false;
			
			// Pick up the playlist-specific modes that were persisted
			RepeatMode repeatMode = activity.getRepeatMode();
			// The persisted modes are read first, so they override those stored with the loaded
			// list.
			PlayOrder shuffleMode = activity.getShuffleMode();
			
			// Pick up the newly modified play list.
			Playlist newPlaylist = Audio119302_PlaylistManager.getCurrentPlaylist();
			
			if(newPlaylist != null) {
				// Assign the received playlist
				activity.playlist = newPlaylist;
				
				// Tell the new playlist what shuffle and repeat modes we want
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				// sync service playlist
				activity.syncServicePlaylist(activity.playlist);
		
				// restore list
				activity.restoreList(activity.getListView());

				// Make sure the proper shuffle and repeat mode indicator icons are visible
				activity.updateModeIndicators();
				
				// saving updated playlist
				activity.savePlaylist();
				
				if(isOurList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();
				
				if(activity.audioService != null) {
					if(activity.isPlayingPlaylist()) {
						if(activity.audioService.getState() == PlayerState.Paused) {
							if(activity.progressTicker != null) {
								activity.progressTicker.start();
							}
						}
					}
				}
			}
		}
		else if("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved list was available, so it is rebuilt from the resources.
			activity.expandPlaylist();
		}
		else if("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as for a loaded list, made before the field is replaced.
			boolean isOurList = (activity.audioService != null) ? ((activity.audioService.getPlaylist() != null) ? activity.audioService.getPlaylist().isSameList(activity.playlist)
					: true)
					: false;
			
			// Pick up the playlist-specific modes that were persisted
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			
			// Pick up the newly modified play list.
			Playlist newPlaylist = Audio119302_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				// Assign the received playlist
				activity.playlist = newPlaylist;
				
				// Tell the new playlist what shuffle and repeat modes we want
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				// sync service playlist
				activity.syncServicePlaylist(activity.playlist);
		
				// restore list
				activity.restoreList(activity.getListView());

				// Make sure the proper shuffle and repeat mode indicator icons are visible
				activity.updateModeIndicators();
				
				// No save here: the expand request already asked the manager to save afterwards.
				if(isOurList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Stop the throbber
			activity.hideProgressIndicator();
		}
		else if("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		}
		else if("com.BelvaRix.Aghani.Audio119302.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String status = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if(status != null) {
				// valueOf throws on an unknown status. Only ERROR_EXPANDING stops the spinner.
				PlaylistStatus st = PlaylistStatus.valueOf(status);
				switch (st) {
				case ERROR_EXPANDING:
					activity.hideProgressIndicator();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
