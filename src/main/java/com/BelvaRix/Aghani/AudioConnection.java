package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

//-----------------------------------------------
// Audio playback service connection class.
//-----------------------------------------------
final class AudioConnection
    implements ServiceConnection {

// ----- Data members -----

  final private Audio68024 activity;

// ----- Constructor -----

  AudioConnection(
      final Audio68024 parent) {
    activity = parent;
  }

// ----- ServiceConnection interface -----

  public void onServiceConnected(
      final ComponentName name,
      final IBinder service) {
    activity.audioService =
        (AudioService)
            ((ServiceBinder) service).getService();
    activity.isBound = true;
    activity.updateSeekBar();
    // A paused service gets the blinking time, as after a pause broadcast.
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.progressTicker.start();
    }
    if (activity.playlist != null &&
        activity.audioService != null) {
      final Playlist listFromService =
          activity.audioService.getPlaylist();
      // A missing or empty service playlist receives the activity's list. Otherwise another copy
      // of this playlist in the service replaces the activity's list and the adapter's.
      if (listFromService == null ||
          listFromService.getCount() == 0) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.saveState();
      } else if (activity.playlist.differsFrom(listFromService)) {
        activity.playlist = listFromService;
        activity.audioService.saveState();
        final PlaylistAdapter adapter =
            (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(listFromService);
        }
      }
      // A list refresh that waited for the service runs now.
      if (activity.needsListRefresh) {
        activity.refreshList(activity.getListView());
      }
    }
    activity.updateShuffleIndicator(activity.getPlaylistMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  public void onServiceDisconnected(final ComponentName name) {
    // Only the flag is cleared. audioService keeps its last reference.
    activity.isBound = false;
  }
}
