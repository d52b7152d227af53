/*
 * Shows dialog 2 on the Audio68020 owner with only the captured item's title and description. It
 * removes dialog 3 and clears the pending item and task. It then empties artist, album, year and
 * trackInfoShoutcast, resets the scroll and sets showingTrackInfo before showing the dialog.
 */
package com.BelvaRix.Aghani;

final class TrackInfoUpdateRunnable implements Runnable
{
	TrackInfoUpdateRunnable(Audio68020 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
    	owner.removeDialog(3);
    	Audio68020.clearPendingTrackInfoItem(owner);
    	Audio68020.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        Audio68020.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
	private final Audio68020 owner;
	private final AudioItem item;
}
