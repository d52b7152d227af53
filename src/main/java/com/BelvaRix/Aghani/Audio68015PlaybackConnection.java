/*
 * Links Audio68015 to the playback service once it is bound. It stores the service, sets bound,
 * refreshes the seek bar and starts the time blink if playback is paused. It then reconciles
 * playlists: an empty or missing service playlist receives the activity's own, while a matching
 * one replaces the activity's copy and the adapter's list. Finally it may start the first track,
 * and it always refreshes the indicators.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68015PlaybackConnection implements ServiceConnection { final Audio68015 activity;

	Audio68015PlaybackConnection(Audio68015 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) rawBinder).getService();

		this.activity.bound = true;
		
		// Wire up the UI to the AudioService

		this.activity.updateSeekBar();

		Audio68015.isPositionLoggingEnabled();

		// Set initial visibility/functionality

		if (this.activity.audioService.getState() == PlayerState.Paused) {
			Audio68015.startTimeBlink(this.activity);
		}

		// Determine whether to load the current playlist into the audio service

		if ((this.activity.playlist != null) && (this.activity.audioService != null)) {
			Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.preparePlaylist();
				this.activity.audioService.applyMode(Audio68015.isCacheLoggingEnabled());
			}
			else {
				// If the two playlists don't match, neither side changes, so the service keeps its
				// own list.
				if (this.activity.playlist.matches(servicePlaylist)) {
					// Using the service's object means the activity and adapter work on the same
					// instance the service plays from.
					this.activity.playlist = servicePlaylist;

					this.activity.audioService.preparePlaylist();
					this.activity.audioService.applyMode(Audio68015.isCacheLoggingEnabled());
					Audio68015.isCacheLoggingEnabled();

					final PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
			}

			Audio68015.isCacheLoggingEnabled();
			// playFirstTrack and clearNeedsRefresh run only when needsRefresh is set.
			if (this.activity.needsRefresh) {
				Audio68015.playFirstTrack(this.activity);
				Audio68015.clearNeedsRefresh(this.activity);
			}
		}

		Audio68015.updateIndicators(this.activity);
	}
	
	public final void onServiceDisconnected(ComponentName className) {

		this.activity.bound = false;
	}
	
}
