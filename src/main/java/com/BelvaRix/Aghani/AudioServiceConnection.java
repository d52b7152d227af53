/*
 * Wires an Audio119301 activity to the audio service when bound. It stores the service, sets
 * serviceBound, refreshes the seek bar, starts the time blink if paused and merges playlists, then
 * updates the mode indicators. On disconnect, only serviceBound is cleared.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
	final Audio119301 audio;

    AudioServiceConnection(Audio119301 activity) {
		super();
		this.audio = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();

		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.startTimeBlink();
		}

        Playlist serviceList;
		if (audio.playlist != null && audio.audioService != null) {
			serviceList = audio.audioService.getPlaylist();
			// When the service already holds items, the activity adopts that list if needsUpdate
			// says so and re-syncs the adapter. Otherwise the service receives the activity's
			// list. In both branches, gapless is set from debugEnabled.
			if (serviceList != null && serviceList.size() != 0) {
				if (audio.playlist.needsUpdate(serviceList)) {
					audio.playlist = serviceList;
					audio.audioService.onPlaylistChanged();
					audio.audioService.setGapless(Audio119301.debugEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.onPlaylistChanged();
				audio.audioService.setGapless(Audio119301.debugEnabled);
			}

			if (audio.needsPlaylistSync) {
				audio.restoreList(audio.getListView());
			}
		}

		audio.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.serviceBound = false;
	}
}
