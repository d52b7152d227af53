/*
 * Takes a TrackInfo result for the captured item and shows it in the Audio68020 owner's dialog 2.
 * It first removes dialog 3 and clears the pending item. Title and description always come from
 * the item. Artist, album and year come from trackInfo, or become empty strings when trackInfo is
 * null, and trackInfoShoutcast is always emptied. The task is cleared just before dialog 2 is
 * shown.
 */
package com.BelvaRix.Aghani;

final class TrackInfoCallback3 implements TrackInfoListener2
{
	TrackInfoCallback3(Audio68020 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
    	Audio68020.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.getTitle();
        if (trackInfo != null)
        {
        	owner.trackInfoArtist = trackInfo.getArtist();
        	owner.trackInfoAlbum = trackInfo.getAlbum();
        	owner.trackInfoYear = trackInfo.getYear();
        } else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        Audio68020.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio68020.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }

    
    private final Audio68020 owner;
    private final AudioItem item;
}
