/*
 * Binding callback for the player service of an Audio68019 screen. On connect it stores the
 * service, calls updateSeekBar, and calls startTimeBlink if the service is paused. It then
 * reconciles playlists: a service with no playlist or an empty one takes the screen's, and one
 * that matches the screen's replaces it, also in the list adapter. Finally it plays track 0 if a
 * refresh is pending and calls updateModeIndicators. On disconnect only serviceBound is cleared,
 * so audioService keeps its reference.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68019ServiceConnection implements ServiceConnection
{
	Audio68019ServiceConnection(Audio68019 audio)
	{
		owner = audio;
	}
		
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		owner.audioService = (AudioService)((ServiceBinder)binder).getService();
		owner.serviceBound = true;
		owner.updateSeekBar();
		Audio68019.isPositionLoggingEnabled();
	    if (owner.audioService.getState() == PlayerState.Paused)
	    {
	    	Audio68019.startTimeBlink(owner);
	    }
	    // Reconciling needs both a screen playlist and a service; without a screen playlist only
	    // the mode indicators are updated below.
	    if (owner.playlist != null && owner.audioService != null)
	    {
	    	Playlist playlist = owner.audioService.getPlaylist();
	    	if (playlist == null || playlist.getCount() == 0)
		    {
		    	owner.audioService.setPlaylist(owner.playlist);
		    	owner.audioService.refreshPlaylist();
		    	owner.audioService.setPlaybackOptions(Audio68019.isCacheLoggingEnabled());
		    } else
		    {
		    	// A non-empty service playlist that does not match is left alone on both sides.
		    	if (owner.playlist.matches(playlist))
		    	{
		    		owner.playlist = playlist;
		    		owner.audioService.refreshPlaylist();
		    		owner.audioService.setPlaybackOptions(Audio68019.isCacheLoggingEnabled());
		    		Audio68019.isCacheLoggingEnabled();
		    		PlaylistAdapter adapter = (PlaylistAdapter)owner.getListAdapter();
		    		if (adapter != null)
		    		{
		    			adapter.setPlaylist(playlist);
		    		}
		    	}
		    }
	        Audio68019.isCacheLoggingEnabled();
	        // needsPlaylistRefresh holds back playing track 0 and its own reset until a service and
	        // playlist are present.
	        if (owner.needsPlaylistRefresh)
	        {
	        	Audio68019.playFirstTrack(owner);
	        	Audio68019.clearPlaylistRefresh(owner);
	        }
	    }
        Audio68019.updateModeIndicators(owner);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		owner.serviceBound = false;
	}

	private final Audio68019 owner;
}
