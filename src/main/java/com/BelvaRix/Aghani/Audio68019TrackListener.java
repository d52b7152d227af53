package com.BelvaRix.Aghani;

final class Audio68019TrackListener implements TrackLoadListener3
{
	Audio68019TrackListener(Audio68019 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

    /**
     * On success, the item this callback was created for is passed to postTrackInfo.
     */
    @Override
    public final void onTrackLoaded(StreamMetadata metadata)
    {
        Audio68019.postTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onLoadError(String html, int code)
    {
        // ERROR_BAD_HTML and ERROR_BAD_URL store the failing string in lastBadHtml. Other codes are ignored.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_HTML: 
        case MetadataFetchTask.ERROR_BAD_URL: 
            owner.lastBadHtml = html;
            break;
        }
    }
    
    private final Audio68019 owner;
    private final AudioItem item;
}
