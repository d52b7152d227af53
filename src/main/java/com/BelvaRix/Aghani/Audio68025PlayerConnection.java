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
    // audioService is set before the bound flag, initializeBound and the watchdog run.
    activity.audioService =
        (AudioService)
            ((ServiceBinder) service).getService();
    activity.bound = true;
    activity.initializeBound();
    activity.setTerminationWatchdog();
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.enableTransportButtons();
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
        activity.audioService.setBaseDirectory(activity.getBaseDirectoryPath());
      } else {
        if (activity.playlist.differsFrom(listFromService)) {
          //----------------------------------------
          // The two playlists have differences.
          //----------------------------------------
          activity.playlist = listFromService;
          activity.audioService.reset();
          activity.audioService.setBaseDirectory(activity.getBaseDirectoryPath());
          activity.getBaseDirectoryPath();
          final PlaylistAdapter adapter =
              (PlaylistAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(listFromService);
          }
        }
      }
      activity.getBaseDirectoryPath();
      // A pending sync runs only after the playlists agree, and playback status is synced before
      // the cache status check.
      if (activity.pendingPlaybackSync) {
        //----------------------------------------
        // A playback sync is pending.
        //----------------------------------------
        activity.syncPlaybackStatus();
        activity.checkSyncCacheStatus();
      }
    }
    // The status display is updated even when no playlist is set.
    activity.updateStatusDisplay();
  }

  public void onServiceDisconnected(final ComponentName name) {
    // Only the flag is cleared. audioService keeps its last reference.
    activity.bound = false;
  }
}
