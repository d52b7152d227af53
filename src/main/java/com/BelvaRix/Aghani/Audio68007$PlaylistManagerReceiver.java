/*
 * Handles the playlist manager's broadcasts for the Audio68007 screen. After a load or an
 * expansion it takes the manager's current playlist, applies the saved repeat mode and play order,
 * syncs it into the service, and redraws the list and both indicators. It hands the new list to
 * the service only when the service had no playlist or was on one matching the old list. A failed
 * load starts an expansion, and a finished expansion or an ERROR_EXPANDING error stops the refresh
 * spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68007$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio68007 activity;

	public Audio68007$PlaylistManagerReceiver(final Audio68007 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		boolean wasPlaying = true;

		final String action = intent.getAction();
		if ("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// True only when the service exists and either has no playlist or has one matching the
			// screen's old playlist. It is computed before activity.playlist is replaced, and a
			// missing service gives false, so the setPlaylist call below never runs without a
			// service.
			wasPlaying = !(activity.audioService == null || (activity.audioService
					.getPlaylist() != null && !activity.audioService.getPlaylist()
					.matches(activity.playlist)));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist playlist = Audio68007_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the load path saves here; expandPlaylist already asks the manager to save
				// after expanding.
				activity.savePlaylist();
				if (wasPlaying) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}

				activity.updatePlaybackUi();

				// A paused playback of this playlist restarts the loading indicator, as a Paused
				// state broadcast does.
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					if (activity.loadingIndicator != null) {
						activity.loadingIndicator.start();
					}
				}
			}
		} else if ("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {

			activity.expandPlaylist();

		} else if ("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			wasPlaying = !(activity.audioService == null || (activity.audioService
					.getPlaylist() != null && !activity.audioService.getPlaylist()
					.matches(activity.playlist)));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist playlist = Audio68007_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.syncServicePlaylist(activity.playlist);

				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (wasPlaying) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}

			}
			activity.stopRefreshProgress();

		} else if ("com.BelvaRix.Aghani.Audio68007.PlaylistManager.broadcast.ERROR".equals(action)) {

			final String statusText = intent
					.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				final PlaylistStatus status = PlaylistStatus
						.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					activity.stopRefreshProgress();
					break;
				}
			}
		}
	}
}
