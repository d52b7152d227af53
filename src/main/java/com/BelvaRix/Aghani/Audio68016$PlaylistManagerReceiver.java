/*
 * Handles Audio68016_PlaylistManager broadcasts. A loaded or expanded playlist replaces the
 * activity's playlist, takes the saved shuffle and repeat modes, is synced into AudioService and
 * redrawn. A failed load starts an expansion instead. The new playlist is not read from the intent
 * but from the static Audio68016_PlaylistManager.getCurrentPlaylist, and when that returns null
 * nothing is replaced.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68016$PlaylistManagerReceiver extends BroadcastReceiver {
		
	final Audio68016 audio;
		
	public Audio68016$PlaylistManagerReceiver(
			Audio68016 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, 
			Intent intent) {
		String action = intent.getAction();
		boolean isPlaying = true;
		if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action)) {
			// The service is compared with the old audio.playlist, before replacement. isPlaying
			// is false when there is no service, or when the service holds some other playlist. It
			// stays true when the service has no playlist or the same one. So a bound service with
			// no playlist yet gets the new one through setPlaylist below.
			if (audio.audioService == null || 
					audio.audioService.getPlaylist() != null && 
					!audio.audioService.getPlaylist()
					.isSamePlaylist(audio.playlist)) {
				isPlaying = false;
			}
			
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playOrder = audio.getPlaylistMode();
			Playlist newPlaylist = Audio68016_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.playlist = newPlaylist;
				// The modes come from the activity's preferences through getRepeatMode and
				// getPlaylistMode. They overwrite whatever the loaded playlist carried, so the
				// user's last choice wins.
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);
				audio.syncServicePlaylist(audio.playlist);
				audio.updateList(audio.getListView());		        										
				audio.updateIndicators();
				// Only the loaded branch saves again. The expansion branch relies on
				// SAVE_AFTER_EXPANDING, which expandPlaylist sends.
				audio.savePlaylist();
				if (isPlaying) {
					audio.audioService
							.setPlaylist(audio.playlist);
					audio.audioService.refreshPlaylist();
				}
	        	audio.updateSeekBar();
				if (audio.audioService != null && audio.isPlayingThisPlaylist()
						&& audio.audioService.getState() == PlayerState.Paused) {
					// A paused service playing this playlist gets the blinking time display back,
					// because the screen was just rebuilt.
					audio.blinkCurrentTime();
				}
			}		        										
		} else 	if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A load that produced nothing falls back to rebuilding the playlist from resources.
			// That later arrives here again as PLAYLIST_EXPANDED.
			audio.expandPlaylist();
		} else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (audio.audioService == null || 
					audio.audioService.getPlaylist() != null && 
					!audio.audioService.getPlaylist()
					.isSamePlaylist(audio.playlist)) {
				isPlaying = false;
			}
			
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playOrder = audio.getPlaylistMode();
			Playlist newPlaylist = Audio68016_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.playlist = newPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);
				audio.syncServicePlaylist(audio.playlist);
				audio.updateList(audio.getListView());		        										
				audio.updateIndicators();
				if (isPlaying) {
					audio.audioService
							.setPlaylist(audio.playlist);
					audio.audioService.refreshPlaylist();
				}
	        } 
			// The refresh spinner is hidden after an expansion even when getCurrentPlaylist
			// returned null.
			audio.hideRefreshProgress();
		} else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		 } else if ("com.BelvaRix.Aghani.Audio68016.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusText = intent.getStringExtra(
			            "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING ends the
					// spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						audio.hideRefreshProgress();
					}
				}
		 }
	}
}
