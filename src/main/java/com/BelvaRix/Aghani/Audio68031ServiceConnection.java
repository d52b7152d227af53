package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio68031's binding to AudioService: once connected, the screen and the service share one
 * playlist and the controls show the service's state.
 */
final class Audio68031ServiceConnection implements ServiceConnection {
	final Audio68031 activity;

	Audio68031ServiceConnection(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		// A paused service sends no broadcast, so its time starts blinking here.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startProgressIndicator();
		}
		if (activity.playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A service without tracks takes the screen's playlist. A service that holds this
			// playlist already hands its copy to the screen and the list.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setLogging(Audio68031.enabled);
			} else if (activity.playlist.isSameAs(servicePlaylist)) {
				activity.playlist = servicePlaylist;
				activity.audioService.syncPlaylist();
				activity.audioService.setLogging(Audio68031.enabled);
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// A pending auto-play is decided now that the service is known.
			if (activity.startPlaybackPending) {
				activity.restoreListState(activity.getListView());
			}
		}
		activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last value.
		activity.serviceBound = false;
	}
}
