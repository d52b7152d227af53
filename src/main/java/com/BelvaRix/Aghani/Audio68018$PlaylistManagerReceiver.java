/*
 * Reacts to the playlist manager service's broadcasts for the activity. On a load or an expand,
 * the receiver takes Audio68018_PlaylistManager's static current playlist, applies the stored
 * repeat mode and play order, hands it to the audio service and shows it in the list. A failed
 * load falls back to expanding the playlist from resources. A finished expand or an
 * ERROR_EXPANDING status hides the refresh progress indicator. When the manager's current playlist
 * is null, the loaded and expanded branches change nothing, though the expanded branch still hides
 * the indicator.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68018$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio68018 activity;
    
    public Audio68018$PlaylistManagerReceiver(Audio68018 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        RepeatMode mode;
        PlayOrder order;
        Playlist newDefinition;
        // the service is handed the new playlist only if it was playing this one
        boolean samePlaylist = true;
        String action = intent.getAction();
        if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The flag is computed before activity.playlist is replaced. It is false when there is
            // no service, or when the service holds a playlist that is not the activity's old one;
            // a service holding no playlist counts as the same.
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
                samePlaylist = false;
            }
            // Both modes are read from the shared preferences, so the new playlist takes the
            // repeat and shuffle choices last made on this screen.
            mode = activity.getRepeatMode();
            order = activity.getPlaylistMode();
            newDefinition = Audio68018_PlaylistManager.getCurrentPlaylist();
            if (newDefinition != null) {
                activity.playlist = newDefinition;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(order);
                // syncServicePlaylist carries the service's current index and player state over to
                // the new playlist before the list is rebuilt around it.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // Only the loaded branch writes the playlist back. The expand request built in
                // expandPlaylist carries SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();
                if (samePlaylist) {
                    // audioService cannot be null here, because samePlaylist is set to false
                    // whenever it is null.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepareQueue();
                }
                activity.refreshSeekBar();
                // refreshSeekBar does not start the ticker, so a paused service playing this
                // playlist has it restarted here.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist was read, so the playlist is rebuilt from the resource
            // arrays. expandPlaylist also shows the progress indicator until PLAYLIST_EXPANDED
            // arrives.
            activity.expandPlaylist();
        } else if ("com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
                samePlaylist = false;
            }
            mode = activity.getRepeatMode();
            order = activity.getPlaylistMode();
            newDefinition = Audio68018_PlaylistManager.getCurrentPlaylist();
            if (newDefinition != null) {
                activity.playlist = newDefinition;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(order);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepareQueue();
                }
            }
            // The indicator is hidden even when no playlist came back, which ends the progress
            // shown by expandPlaylist.
            activity.hideProgressIndicator();
        } else if (!"com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.BelvaRix.Aghani.Audio68018.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED passes through the chain with no effect, and only ERROR gets here. A
            // missing STATUS extra is ignored.
            String status = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a name PlaylistStatus lacks. Of the
                // known statuses, only ERROR_EXPANDING has an effect.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        activity.hideProgressIndicator();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
