/*
 * Installs the playlists that Audio68021_PlaylistManager loads or expands into the Audio68021
 * screen. It keeps the user's shuffle and repeat modes, syncs the service, rebinds the list and
 * refreshes the indicators. A failed load starts an expansion, and an expansion error hides the
 * spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio68021 activity;
	
	public PlaylistManagerReceiver(Audio68021 audio) {
		super();
		
		activity = audio;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// True when the service's list is the same as the screen's old list or the service has
			// no list, and false with no service. That is why the audioService dereference below
			// is safe.
			boolean newTracks
				= (activity.audioService != null)
				? (activity.audioService.getPlaylist() != null)
						? activity.audioService.getPlaylist().isSameAs(activity.playlist)
						: true
				: false;
			// The modes are read from preferences before the playlist is replaced, so the new list
			// keeps them.
			RepeatMode oldRepeatMode = activity.getRepeatMode();
			PlayOrder oldPlaylistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio68021_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(oldRepeatMode);
				activity.playlist.setPlayOrder(oldPlaylistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.bindPlaylistAdapter(activity.getListView());
				activity.updateModeIndicators();
				// A loaded list is saved again right away; the expanded branch does not save,
				// since the expand request already asks the manager to save after expanding.
				activity.savePlaylist();				
				if (newTracks) {
					activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.applyPlaylist();
				}
				activity.refreshSeekBar();
				if (activity.audioService != null && activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startTicker();
				}
			}
		} else if ("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved list could be loaded, the list is rebuilt by expansion.
			activity.expandPlaylist();
		} else if ("com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean newTracks
				= (activity.audioService != null)
				? (activity.audioService.getPlaylist() != null)
						? activity.audioService.getPlaylist().isSameAs(activity.playlist)
						: true
				: false;
			RepeatMode oldRepeatMode = activity.getRepeatMode();
			PlayOrder oldPlaylistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Audio68021_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(oldRepeatMode);
				activity.playlist.setPlayOrder(oldPlaylistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.bindPlaylistAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (newTracks) {
					activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.applyPlaylist();
				}
			}
			activity.hideProgress();
		} else if (!"com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.BelvaRix.Aghani.Audio68021.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only an ERROR_EXPANDING status has an effect, which is to hide the refresh spinner;
			// a missing or unknown status name makes valueOf throw.
			String codeName = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if (codeName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(codeName);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
	
}
