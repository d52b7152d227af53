package com.BelvaRix.Aghani;

final class PlaybackLoadCallback implements TrackLoadListener3
{
	PlaybackLoadCallback(Audio68020 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

    /**
     * On success, the item this callback was created for is passed to postTrackInfo.
     */
    @Override
    public final void onTrackLoaded(StreamMetadata streammetadata)
    {
        Audio68020.postTrackInfo(owner, item, streammetadata);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        (new StringBuilder()).append("onError: ").append(i).append(" for: ").append(s).toString();
        // Codes -3 and -1 store the failing string in lastBadHtml. Other codes are ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
    
    private final Audio68020 owner;
    private final AudioItem item;
}
