package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-----------------------------------------------
// Audio playback service connection class.
//-----------------------------------------------
final class Audio68025PlayerConnection
    implements ServiceConnection {

// ----- Data members -----

  final private Audio68025 activity;

// ----- Constructor -----

  Audio68025PlayerConnection(
      final Audio68025 parent) {
    activity = parent;
  }

// ----- ServiceConnection interface -----

  public void onServiceConnected(
      final ComponentName name,
      final IBinder service) {
    // audioService is set before the bound flag and the controls update.
    activity.audioService =
        (AudioService)
            ((ServiceBinder) service).getService();
    activity.bound = true;
    activity.updateProgressUi();
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.startTimeBlink();
    }
    if (activity.playlist != null &&
        activity.audioService != null) {
      final Playlist listFromService =
          activity.audioService.getPlaylist();
      // A missing or empty service playlist receives the activity's list. Otherwise, a differing
      // service list replaces the activity's list and the adapter's, so the service's list wins.
      if (listFromService == null ||
          listFromService.getCount() == 0) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.reset();
      } else {
        if (activity.playlist.differsFrom(listFromService)) {
          //----------------------------------------
          // The two playlists have differences.
          //----------------------------------------
          activity.playlist = listFromService;
          activity.audioService.reset();
          final PlaylistAdapter adapter =
              (PlaylistAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(listFromService);
          }
        }
      }
      // A pending start plays the first track only after the playlists agree, and is then cleared.
      if (activity.pendingTrackStart) {
        //----------------------------------------
        // A track start is pending.
        //----------------------------------------
        activity.playTrack(0);
        activity.pendingTrackStart = false;
      }
    }
    // The shuffle and repeat indicators are updated even when no playlist is set.
    activity.updateIndicators();
  }

  public void onServiceDisconnected(final ComponentName name) {
    // Only the flag is cleared. audioService keeps its last reference.
    activity.bound = false;
  }
}
