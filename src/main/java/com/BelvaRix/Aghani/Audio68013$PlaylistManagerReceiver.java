/*
 * Installs a loaded or expanded playlist in the activity, reacting to the playlist manager's
 * broadcasts. It takes the playlist the manager holds and applies the stored repeat mode and play
 * order. It then hands the playlist to the audio service and redraws the list and indicators. If
 * the service was playing the activity's playlist, the service is reset onto the new one. A failed
 * load falls back to expanding the bundled playlist. Saves and most error statuses change nothing.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A listener for intents issued by {@link Audio68013_PlaylistManager}.
 */
public class Audio68013$PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * The activity.
	 */
	final Audio68013 activity;

	/** 
	 * Constructor.
	 * @param activity
	 */
	public Audio68013$PlaylistManagerReceiver(Audio68013 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Because && binds before ||, the flag is cleared only when there is no service, or when
		// the service's playlist is non-null and does not include the activity's; a service with
		// no playlist counts as playing.
		boolean isPlaylistPlaying = true;
		final String action = intent.getAction();

		/* The playlist is now loaded */
		if ("com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			/* Determine if the audio service is playing the playlist of this activity. */
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().includes(activity.playlist)) {
				isPlaylistPlaying = false;
			}
			
			/* Apply the modes the user selected to the reloaded playlist. */
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();

			// Read after the check above, so that check compares the service against the
			// activity's previous playlist.
			final Playlist loadedPlaylist = Audio68013_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio68013.updateServicePlaylist(activity, activity.playlist);

				Audio68013.refreshListFor(activity, activity.getListView());

				/* Update the shuffle and repeat indicators. */
				Audio68013.updateIndicators(activity);

				// Only the load path saves here; expandPlaylist already asks the manager to save
				// after expanding.
				activity.savePlaylist();

				// A true flag implies a bound service, since a null service clears it above.
				if (isPlaylistPlaying) {
					activity.audioService.setPlaylist(activity.playlist);

					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				// Restarts the elapsed-time blink for a paused service, as a Paused broadcast
				// would.
				if (activity.audioService != null && activity.isServicePlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					Audio68013.startTimeBlink(activity);
				}
			}
		} else if ("com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Progress shown by expandPlaylist is hidden again on PLAYLIST_EXPANDED or on an
			// ERROR_EXPANDING status.
			activity.expandPlaylist();
		} else if ("com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			/* Determine if the audio service is playing the playlist of this activity. */
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().includes(activity.playlist)) {
				isPlaylistPlaying = false;
			}

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();

			final Playlist expandedPlaylist = Audio68013_PlaylistManager.getCurrentPlaylist();

			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio68013.updateServicePlaylist(activity, activity.playlist);

				Audio68013.refreshListFor(activity, activity.getListView());

				/* Update the shuffle and repeat indicators. */
				Audio68013.updateIndicators(activity);

				if (isPlaylistPlaying) {
					activity.audioService.setPlaylist(activity.playlist);

					activity.audioService.refresh();
				}
			}

			/* End the progress animation */
			activity.hideProgress();
		} else if (!"com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.BelvaRix.Aghani.Audio68013.PlaylistManager.broadcast.ERROR".equals(action)) {
			// PLAYLIST_SAVED is excluded first, so only ERROR reaches here; the extra names a
			// PlaylistStatus constant.
			final String statusString = intent.getStringExtra(
							"com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");

			PlaylistStatus status = null;

			// A missing or unknown status leaves status null, and nothing happens.
			if (statusString != null) {
				try {
					status = PlaylistStatus.valueOf(statusString);
				} catch (final IllegalArgumentException e) {
					status = null;
				}
			}

			if (status != null) {
				switch (status) {
					// Only a failed expansion hides the progress indicator; other statuses are
					// ignored.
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
