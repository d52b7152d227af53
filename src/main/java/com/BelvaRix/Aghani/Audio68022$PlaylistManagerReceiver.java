/*
 * Applies the playlist manager service's broadcasts to the activity. LOADED and EXPANDED both take
 * the manager's current playlist, put the persisted repeat and shuffle modes on it, give it to the
 * playback service, and redraw the list and the indicators. LOADED also saves it back and
 * refreshes the seek bar. EXPANDED and an ERROR_EXPANDING status hide the refresh spinner.
 * NOT_LOADED starts an expansion.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68022$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio68022 activity;
	public Audio68022$PlaylistManagerReceiver(Audio68022 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean restartPlayer = false;
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if (activity.audioService != null) {
				// Decided before activity.playlist is replaced, so it compares the service's
				// playlist with the old one. The player is reloaded when it has no playlist or was
				// playing this one.
				if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					restartPlayer = true;
				}
			}
			
			// Re-apply the saved repeat and shuffle modes to the loaded playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist localPlaylist = Audio68022_PlaylistManager.getCurrentPlaylist();
			if (localPlaylist != null) {
				activity.playlist = localPlaylist;
				// The modes are read before the assignment and applied after it, so the loaded
				// playlist always ends up with the persisted modes.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				Audio68022.updateServicePlaylist(activity, activity.playlist);
				
				Audio68022.refreshListFor(activity, activity.getListView());
				Audio68022.updateIndicators(activity);
				
				activity.savePlaylist();
				
				// audioService cannot be null here, because restartPlayer is set only inside the
				// null check above.
				if (restartPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				
				Audio68022.isStateLoggingEnabled();
				activity.updateSeekBar();
				Audio68022.isPositionLoggingEnabled();
				
				// When the service is paused on this playlist the ticker is started, as the Paused
				// branch of the playback receiver does.
				if (activity.audioService != null) {
					if (activity.isPlayingThisPlaylist()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							Audio68022.startTimeBlink(activity);
						}
					}
				}
				Audio68022.isCacheLoggingEnabled();
			}
		}
		else if ("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					restartPlayer = true;
				}
			}
			
			// Re-apply the saved repeat and shuffle modes to the expanded playlist
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist localPlaylist = Audio68022_PlaylistManager.getCurrentPlaylist();
			if (localPlaylist != null) {
				activity.playlist = localPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				Audio68022.updateServicePlaylist(activity, activity.playlist);
				
				Audio68022.refreshListFor(activity, activity.getListView());
				Audio68022.updateIndicators(activity);
				
				if (restartPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Audio68022.isCacheLoggingEnabled();
			}
			// Runs even when the manager holds no playlist, so the spinner is hidden after every
			// EXPANDED broadcast.
			activity.hideRefreshProgress();
		}
		else if ("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			;
		}
		else if ("com.BelvaRix.Aghani.Audio68022.PlaylistManager.broadcast.ERROR".equals(action)) {
			String sStatus = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if (sStatus != null) {
				// STATUS must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has any effect.
				PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
