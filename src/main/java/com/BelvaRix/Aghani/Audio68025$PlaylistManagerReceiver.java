/*
 * Applies the playlist manager's answers to the activity. PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * install the manager's current playlist with the stored repeat and shuffle modes, hand it to the
 * playback service and redraw the list and the indicators. PLAYLIST_LOADED also saves the list
 * back and restores progress and the pause blink, while PLAYLIST_EXPANDED ends the refresh
 * spinner. PLAYLIST_NOT_LOADED starts an expansion, whose answer comes back here as
 * PLAYLIST_EXPANDED or ERROR.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68025$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio68025 activity;

	public Audio68025$PlaylistManagerReceiver(Audio68025 audio) {
		super();
		activity=audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean isPlaylistPlaying = true;
			// This is measured against the old playlist, before it is replaced. It stays true when
			// the service is bound and either holds no playlist or holds one that isSameAs the old
			// list.
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				isPlaylistPlaying = false;
			}
			// getRepeatMode and getShuffleMode read the stored preferences first, so the user's
			// last choice overrides any modes carried by the loaded list.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio68025_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity's list, the service and the progress
			// display unchanged.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				activity.savePlaylist();
				// The service is handed the new list again only when it was on this screen's list
				// before the swap, as measured above.
				if (isPlaylistPlaying == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateProgressUi();
				// A list loaded while the service is paused on it gets the blinking time back, as
				// the Paused state would give it.
				boolean paused = false;
				if (activity.audioService != null) {
					if (activity.isPlayingPlaylist()) {
						PlayerState state = activity.audioService.getState();
						if (state == PlayerState.Paused)
							paused = true;
					}
				}
				if (paused == true) {
					activity.startTimeBlink();
				}
			}
		} else {
			if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the list is rebuilt from the resource arrays through an
				// expand request, which shows the spinner.
				activity.expandPlaylist();
			} else {
				if ("com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean isPlaylistPlaying = true;
					if (activity.audioService == null || activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
						isPlaylistPlaying = false;
					}
					RepeatMode repeatMode = activity.getRepeatMode();
					PlayOrder playOrder = activity.getShuffleMode();
					Playlist expandedPlaylist = Audio68025_PlaylistManager.getCurrentPlaylist();
					if (expandedPlaylist != null) {
						activity.playlist = expandedPlaylist;
						activity.playlist.setRepeatMode(repeatMode);
						activity.playlist.setPlayOrder(playOrder);
						activity.syncServicePlaylist(activity.playlist);
						activity.refreshList(activity.getListView());
						activity.updateIndicators();
						if (isPlaylistPlaying == true) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
					}
					// The spinner started by expandPlaylist ends here even when the manager has no
					// current playlist.
					activity.hideProgressIndicator();
				} else {
					// Only ERROR reaches the status check, and PLAYLIST_SAVED needs nothing.
					// valueOf throws for a status name that is not a PlaylistStatus.
					if (!"com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
							&& "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusName = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
						if (statusName != null) {
							PlaylistStatus status = PlaylistStatus.valueOf(statusName);
							switch (status) {
							default:
								break;

							// Only a failed expansion ends the spinner. Other error statuses leave
							// it running.
							case ERROR_EXPANDING:
								activity.hideProgressIndicator();
								break;
							}
						}
					}
				}
			}
		}
	}
}
