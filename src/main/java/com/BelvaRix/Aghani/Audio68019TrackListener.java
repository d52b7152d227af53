package com.BelvaRix.Aghani;

final class Audio68019TrackListener implements TrackLoadListener3
{
	Audio68019TrackListener(Audio68019 audio, AudioItem audioitem)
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
        Audio68019.postTrackInfo(owner, item, streammetadata);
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
    
    private final Audio68019 owner;
    private final AudioItem item;
}
