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
		Intent intent1 = intent;
		String s = intent1.getAction();
		String s1 = "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_LOADED";
		String s2;
		if (s1.equals(s)) {
			// Computed before activity.playlist is replaced. It is true when the service has no
			// playlist or is playing the previous one, and only then is the service switched to
			// the new list.
			boolean flag1 = true;
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				flag1 = false;
			}
			RepeatMode repeatmode = activity.getRepeatMode();
			PlayOrder playorder = activity.getShuffleMode();
			Playlist playlist = Audio68025_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				// The loaded list takes the current preference modes rather than the ones saved
				// with it.
				activity.playlist.setRepeatMode(repeatmode);
				activity.playlist.setPlayOrder(playorder);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				// A freshly loaded list is saved straight back. The expanded branch below does not
				// save it.
				activity.savePlaylist();
				if (flag1 == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateProgressUi();
				boolean flag = false;
				if (activity.audioService != null) {
					boolean flag2 = activity.isPlayingPlaylist();
					if (flag2) {
						PlayerState playerstate = activity.audioService.getState();
						PlayerState playerstate1 = PlayerState.Paused;
						if (playerstate == playerstate1)
							flag = true;
					}
				}
				if (flag == true) {
					activity.startTimeBlink();
				}
			}
		} else {
			s2 = "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			if (s2.equals(s)) {
				// No saved list could be loaded, so the playlist is rebuilt by expanding it.
				activity.expandPlaylist();
			} else {
				String s5 = "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
				if (s5.equals(s)) {
					boolean flag5 = true;
					if (activity.audioService == null || activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
						flag5 = false;
					}
					RepeatMode repeatmode1 = activity.getRepeatMode();
					PlayOrder playorder1 = activity.getShuffleMode();
					Playlist playlist8 = Audio68025_PlaylistManager.getCurrentPlaylist();
					if (playlist8 != null) {
						activity.playlist = playlist8;
						activity.playlist.setRepeatMode(repeatmode1);
						activity.playlist.setPlayOrder(playorder1);
						activity.syncServicePlaylist(activity.playlist);
						activity.refreshList(activity.getListView());
						activity.updateIndicators();
						if (flag5 == true) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
					}
					// The spinner is hidden even when the manager has no playlist to hand over.
					activity.hideProgressIndicator();
				} else {
					String s4 = "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.PLAYLIST_SAVED";
					String s7 = "com.BelvaRix.Aghani.Audio68025.PlaylistManager.broadcast.ERROR";
					// PLAYLIST_SAVED needs no UI work. Only ERROR_EXPANDING clears the spinner.
					if (!s4.equals(s) && s7.equals(s)) {
						String s8 = "com.BelvaRix.Aghani.PlaylistManager.extra.STATUS";
						String s9 = intent1.getStringExtra(s8);
						if (s9 != null) {
							PlaylistStatus playliststatus = PlaylistStatus.valueOf(s9);
							switch (playliststatus) {
							default:
								break;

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
