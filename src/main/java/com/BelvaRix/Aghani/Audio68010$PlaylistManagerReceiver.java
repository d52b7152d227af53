/*
 * Takes the playlist manager's broadcasts and puts their result into Audio68010. On LOADED or
 * EXPANDED, the activity adopts the manager's current playlist. It reapplies the user's repeat and
 * shuffle modes, hands the playlist to the player service and redraws the list. NOT_LOADED starts
 * an expansion from resources, which ends in EXPANDED or in ERROR with ERROR_EXPANDING; both hide
 * the refresh spinner. SAVED is registered for but not acted on.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68010$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio68010 activity;

    public Audio68010$PlaylistManagerReceiver(Audio68010 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean serviceInPlaylist;
        String action = intent.getAction();
        if ("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before activity.playlist is replaced, because afterwards the comparison
            // would be against the new list. It is true when the bound service has no playlist or
            // has one equal to the old one.
            serviceInPlaylist = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSameAs(activity.playlist));

            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();

            // The manager keeps its result in a static slot; null leaves the activity's playlist
            // as it was.
            Playlist newPlaylist = Audio68010_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                // The loaded playlist takes the modes stored in preferences, so a file saved under
                // other modes doesn't override the user's choice.
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                // Keeps the service's current track when it is playing an equal playlist, then
                // hands the new list to the service.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Writes the loaded playlist back through the manager's SAVE action; the EXPANDED
                // branch relies on SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();

                if (serviceInPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.update();
                }

                activity.updateSeekBar();

                // A paused player gets its ticker restarted here, as the Paused state broadcast
                // would do.
                if (activity.audioService != null && activity.isPlayingPlaylist())
                {
                    PlayerState playerState = activity.audioService.getState();
                    switch (playerState)
                    {
                        case Paused:
                            if (activity.progressTicker != null)
                            {
                                activity.progressTicker.start();
                            }
                            break;
                    }
                }
            }
        }

        else if ("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved file could be used, so the playlist is rebuilt from the resource arrays;
            // the result comes back as EXPANDED.
            activity.expandPlaylist();
        }

        else if ("com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            serviceInPlaylist = activity.audioService != null &&
                (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSameAs(activity.playlist));

            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();

            Playlist newPlaylist = Audio68010_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlaylistMode(shuffle);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                if (serviceInPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.update();
                }
            }

            // The spinner is hidden even when the manager returned no playlist.
            activity.hideRefreshProgress();
        }

        else if (!"com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelvaRix.Aghani.Audio68010.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status =
                intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                    // Only an expansion failure has a visible effect: it hides the refresh
                    // spinner.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
