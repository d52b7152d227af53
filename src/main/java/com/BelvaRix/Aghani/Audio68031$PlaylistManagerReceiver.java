/*
 * Follows the playlist manager service on behalf of the owning activity. When a saved playlist is
 * loaded or a resource playlist is expanded, it takes the manager's current playlist and reapplies
 * the stored repeat and order modes. It then installs that playlist in the list and in the audio
 * service and refreshes the mode indicators. A failed load falls back to expanding the playlist,
 * whose result comes back as PLAYLIST_EXPANDED. An expansion error only hides the refresh spinner.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68031$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio68031 activity;

	public Audio68031$PlaylistManagerReceiver(
			Audio68031 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// needSwap is true when the service has no playlist or holds the one this activity
			// showed until now. It must be computed before activity.playlist is reassigned below.
			boolean needSwap = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSameAs(activity.playlist));
			// The stored modes are applied to the incoming playlist, so a loaded list keeps the
			// user's current repeat and order choices.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio68031_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.swapServicePlaylist(activity.playlist);
				activity.restoreListState(activity.getListView());
				activity.updateModeIndicators();

				// Only the loaded path saves the playlist back; the expand request already asks
				// the manager to save after expanding.
				activity.savePlaylist();

				if (needSwap) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
				activity.updateSeekBar();
				// A paused track of this playlist gets its progress indicator back after the swap.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startProgressIndicator();
				}
			}

		} else if ("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When no saved playlist could be loaded, it is rebuilt from the resource arrays, and
			// the outcome arrives later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();

		} else if ("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean needSwap = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSameAs(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio68031_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.swapServicePlaylist(activity.playlist);
				activity.restoreListState(activity.getListView());
				activity.updateModeIndicators();

				if (needSwap) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// The refresh spinner is hidden even when the manager returned no playlist.
			activity.hideProgressAction();

		} else if ("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {

		} else if ("com.BelvaRix.Aghani.Audio68031.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent
					.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status;
				try {
					status = PlaylistStatus.valueOf(statusString);
				} catch (IllegalArgumentException e) {
					// An unknown status name ends handling without any change.
					return;
				}
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					break;
				default:
					break;
				}
			}
		}
	}
}
