/*
 * Links the screen to the audio service. On connect it stores the service, refreshes the seek bar,
 * and shows the paused state if the service is paused. It then reconciles playlists: an empty
 * service takes the screen's playlist, while a differing service playlist replaces the screen's
 * playlist and its adapter's. A pending track start runs once, and the indicators are updated
 * last.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for audio service binding.
 */
final class Audio68006ServiceConnection implements ServiceConnection {
  Audio68006ServiceConnection(Audio68006 audio) {
    this.audio = audio;
  }

  final Audio68006 audio;

  /**
   * The service and bound flag are stored before the seek bar update, which reads them.
   */
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
    audio.isServiceBound = true;
    audio.updateSeekBar();
    Audio68006.isPositionLoggingEnabled();
    // Only the Paused state gets extra handling here.
    if (audio.audioService.getState() == PlayerState.Paused) {
      Audio68006.showPausedState(audio);
    }

    // Without a screen playlist, the service's playlist is left alone and no pending start runs.
    if (audio.playlist != null && audio.audioService != null) {
      Playlist serviceList = audio.audioService.getPlaylist();
      // A null or empty service playlist is filled from the screen's playlist. Playback is then
      // restored and the mode is set from isCacheLoggingEnabled.
      if (serviceList == null || serviceList.size() == 0) {
        audio.audioService.setPlaylist(audio.playlist);
        audio.audioService.restorePlayback();
        audio.audioService.setPlaybackMode(Audio68006.isCacheLoggingEnabled());
      } else if (audio.playlist.isDifferent(serviceList)) {
        audio.playlist = serviceList;
        audio.audioService.restorePlayback();
        audio.audioService.setPlaybackMode(Audio68006.isCacheLoggingEnabled());
        Audio68006.isCacheLoggingEnabled();
        PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(serviceList);
        }
      }

      Audio68006.isCacheLoggingEnabled();
      // The first track is started only when a start is pending.
      if (audio.pendingTrackStart) {
        Audio68006.playFirstTrack(audio);
        // The pending flag is cleared only after playFirstTrack, so each pending request starts a
        // track once.
        Audio68006.clearPendingTrackStart(audio);
      }
    }

    // Indicators are refreshed on every connect, whether or not a playlist exists.
    Audio68006.updateIndicators(audio);
  }

  /**
   * Disconnect only clears isServiceBound; the audioService reference stays set.
   */
  public final void onServiceDisconnected(ComponentName name) {
    audio.isServiceBound = false;
  }
}
