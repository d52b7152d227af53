/*
 * Attaches the Audio68021 owner to the AudioService when it connects. It stores the service,
 * refreshes the seek bar and starts the ticker if playback is paused, then reconciles playlists.
 * If the service's playlist is null or empty, it receives the owner's; if it matches the owner's,
 * the owner and adapter adopt the service's instance; otherwise neither side changes. Mode
 * indicators are updated last, even when the owner has no playlist. Disconnect only clears
 * serviceBound and leaves audioService set.
 */
package com.BelvaRix.Aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection22 implements ServiceConnection
{
	PlaybackServiceConnection22(Audio68021 audio)
	{
		owner = audio;
	}
		
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		owner.audioService = (AudioService)((ServiceBinder)binder).getService();
		owner.serviceBound = true;
		owner.refreshSeekBar();
		Audio68021.isPositionLoggingEnabled();
	    if (owner.audioService.getState() == PlayerState.Paused)
	    {
	    	owner.startTicker();
	    }
	    if (owner.playlist != null && owner.audioService != null)
	    {
	    	Playlist playlist = owner.audioService.getPlaylist();
	    	if (playlist == null || playlist.getCount() == 0)
		    {
		    	owner.audioService.setPlaylist(owner.playlist);
		    	owner.audioService.refreshPlaylist();
		    	owner.audioService.setPlaybackOptions(Audio68021.isCacheLoggingEnabled());
		    } else
		    {
		    	if (owner.playlist.matches(playlist))
		    	{
		    		// After this, the owner, the adapter and the service all hold the same
		    		// playlist object.
		    		owner.playlist = playlist;
		    		owner.audioService.refreshPlaylist();
		    		owner.audioService.setPlaybackOptions(Audio68021.isCacheLoggingEnabled());
		    		Audio68021.isCacheLoggingEnabled();
		    		PlaylistAdapter adapter = (PlaylistAdapter)owner.getListAdapter();
		    		if (adapter != null)
		    		{
		    			adapter.setPlaylist(playlist);
		    		}
		    	}
		    }
	        Audio68021.isCacheLoggingEnabled();
	        // needsSync holds back playing track 0 until a service and playlist are present.
	        if (owner.needsSync)
	        {
	        	owner.playTrackAt(0);
	        	owner.needsSync = false;
	        }
	    }
        owner.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		owner.serviceBound = false;
	}

	private final Audio68021 owner;
}
