package com.BelvaRix.Aghani;

final class PlaybackLoadCallback implements TrackLoadListener3
{
	PlaybackLoadCallback(Audio68020 audio, AudioItem audioItem)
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
        Audio68020.postTrackInfo(owner, item, metadata);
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
    
    private final Audio68020 owner;
    private final AudioItem item;
}
