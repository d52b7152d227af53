package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Local class that supports the playback service interface. Implements the
 * service connection event listener interface.
 */
final class PlaylistServiceConnection2 implements ServiceConnection {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a PlaylistServiceConnection2 instance.
    * @param activity the Audio68030 instance to service
    */
   PlaylistServiceConnection2(Audio68030 activity) {
      this.activity = activity;
   }
   
   /**
    * Updates the playlist object with the playlist loaded in the service.
    * @param name the component name of the connected service
    * @param binder reference to a service binder instance
    * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder) onServiceConnected()
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or this cast throws ClassCastException.
      activity.audioService =
              (AudioService)((ServiceBinder)binder).getService();
      // The bound flag is set before updateControls, so the controls see the connected service.
      activity.serviceBound = true;
      activity.updateControls();
      // A paused player does not report itself, so its paused state is shown here explicitly.
      if (activity.audioService.getState() == PlayerState.Paused) {
         activity.loadingIndicator.start();
      }
      if ((activity.playlist != null) &&
          (activity.audioService != null))
      {
         Playlist playlist = activity.audioService.getPlaylist();
         // If the service has no tracks, the activity's playlist is pushed to it and reloaded. Its
         // logging follows debugEnabled.
         if ((playlist == null) || (playlist.size() == 0)) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.reload();
            activity.audioService.setLogging(Audio68030.debugEnabled);
         }
         else {
            // If the two lists differ, the service's playlist wins. The activity and adapter adopt
            // it so the list shows what the service plays.
            if (activity.playlist.differsFrom(playlist)) {
               activity.playlist = playlist;
               activity.audioService.reload();
               activity.audioService.setLogging(Audio68030.debugEnabled);
               PlaylistAdapter adapter;
               adapter = (PlaylistAdapter)activity.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(playlist);
               }
            }
         }
         // The list is refreshed, which may start the first track, only when needsSelection is
         // set.
         if (activity.needsSelection) {
            activity.refreshList(activity.getListView());
         }
      }
      // This runs even when the activity has no playlist: the indicators show the stored modes.
      activity.updateShuffleIndicator(activity.getPlaylistMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }
   
   /**
    * Sets the service flag to false.
    * @param ignored the component name of the connected service (ignored)
    * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName) onServiceDisconnected()
    */
   public final void onServiceDisconnected(ComponentName ignored) {
      // Only the flag is cleared. The audioService reference is kept.
      activity.serviceBound = false;
   }
}
