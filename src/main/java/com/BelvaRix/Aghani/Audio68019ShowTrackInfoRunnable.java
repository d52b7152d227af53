/*
 * Fills an Audio68019 screen's track info from the item alone: title and description come from the
 * item, while artist, album, year and shoutcast are set to empty strings. It then swaps dialog 3
 * for dialog 2 with showingTrackInfo set.
 */
package com.BelvaRix.Aghani;

final class Audio68019ShowTrackInfoRunnable implements Runnable
{
	Audio68019ShowTrackInfoRunnable(Audio68019 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
    	owner.removeDialog(3);
    	Audio68019.clearPendingTrackInfoItem(owner);
    	Audio68019.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        Audio68019.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
	private final Audio68019 owner;
	private final AudioItem item;
}
