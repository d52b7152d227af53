/*
 * Connects Audio119299 to AudioService and reconciles their playlists once the binding arrives. On
 * connection it stores the service, refreshes the controls and starts the ticker for a paused
 * player. It then either gives the service the activity's playlist when the service has none, or
 * adopts the service's list when the activity's list says to. Disconnection only clears the bound
 * flag and keeps the service reference.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
   final Audio119299 activity;

   PlayerServiceConnection(Audio119299 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service)
   {
      this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
      this.activity.serviceBound = true;
      this.activity.updatePlayerControls();
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         this.activity.startTicker();
      }

      if(activity.playlist != null && this.activity.audioService != null) {
         Playlist localPlaylist = activity.audioService.getPlaylist();
         // An empty service list counts as none: the activity's list is handed over and prepared.
         if(localPlaylist == null || localPlaylist.size() == 0) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.preparePlaylist();
            activity.audioService.setClient(Audio119299.debugEnabled);
         } else if(activity.playlist.shouldReplaceWith(localPlaylist)) {
            activity.playlist = localPlaylist;
            activity.audioService.preparePlaylist();
            activity.audioService.setClient(Audio119299.debugEnabled);
            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
            if(adapter != null) {
               adapter.setPlaylist(localPlaylist);
            }
         }

         // The list is rebound, which may start track 0, only when a sync was flagged.
         if(activity.needsServiceSync) {
            activity.updateListAdapter(activity.getListView());
         }
      }

      activity.updateModeIndicators();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }
}
