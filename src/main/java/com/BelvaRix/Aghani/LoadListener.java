package com.BelvaRix.Aghani;

final class LoadListener
    implements AudioErrorListener
{
    /// item for which we have requested track info
    final AudioItem item;
    /// reference to main activity for callback
    final Audio68007 audio;


    LoadListener( Audio68007 demoActivity, AudioItem audioItem )
    {
        audio = demoActivity;
        item = audioItem;
    }


    @Override
    public void onLoaded( StreamMetadata track )
    {
        // The loaded metadata is handed over together with the item the request was made for.
        audio.postTrackInfo( item, track );
    }


    @Override
    public void onError( String url, int errorCode )
    {
        // Only ERROR_BAD_URL and ERROR_BAD_HTML store the URL in lastBadHtml. All other codes are ignored.
        switch ( errorCode )
        {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_BAD_URL:
                audio.lastBadHtml = url;
                break;

            default:
                break;
        }
    }
}
