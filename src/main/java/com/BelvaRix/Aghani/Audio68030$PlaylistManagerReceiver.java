/*
 * Applies the playlist manager's results to the Audio68030 screen. A loaded or expanded playlist
 * is taken from the manager's static current-playlist slot, given the shuffle and repeat modes
 * stored in preferences, handed to the audio service, shown in the list and reflected in both
 * indicators. Whether the service should also be switched to it is decided before the activity's
 * playlist field is replaced. A failed load falls back to expanding the playlist from resources,
 * and an expansion error only hides the refresh progress.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68030$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio68030 activity;

    public Audio68030$PlaylistManagerReceiver(Audio68030 audio)
    {
        super();

        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean loadedPlaylistIsCurrent;
        String action = intent.getAction();
        if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the playlist field changes: true when the service is bound and
            // either has no playlist or has the one this screen was showing, so a service playing
            // another list is not switched over.
            loadedPlaylistIsCurrent = activity.audioService != null && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
            // Modes come from preferences, so the user's stored choices replace whatever the
            // loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            // Static hand-off slot shared with the manager; when it is null nothing is applied.
            Playlist newPlaylist = Audio68030_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded path saves right away with the modes just applied; the expanded path
                // relies on the manager's save-after-expanding request instead.
                activity.savePlaylist();
                if (loadedPlaylistIsCurrent)
                {
                    // The service gets the very same playlist object the screen now holds, then is
                    // told it changed.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updateControls();
                // A paused player of this playlist restarts the loading indicator, as the Paused
                // state does in the audio service receiver.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused)
                {
                    if (activity.loadingIndicator != null)
                    {
                        activity.loadingIndicator.start();
                    }
                }
            }
        }
        else if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A playlist that could not be loaded is rebuilt by expansion, whose PLAYLIST_EXPANDED
            // broadcast comes back to this receiver.
            activity.expandPlaylist();
        }
        else if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            loadedPlaylistIsCurrent = activity.audioService != null && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio68030_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (loadedPlaylistIsCurrent)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // Progress is hidden even when the manager left no playlist to apply.
            activity.hideProgress();
        }
        else if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do once the playlist is saved.
        }
        else if ("com.BelvaRix.Aghani.Audio68030.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                // valueOf throws on a status that is not a PlaylistStatus name.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    // Only an expansion failure needs the spinner cleared; other error statuses
                    // are ignored.
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
