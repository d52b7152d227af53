/*
 * Receives the outcome of a metadata load for one item. On success it hands the item and result to
 * the activity's showTrackInfo; on error it only records the text for two codes.
 */
package com.BelvaRix.Aghani;

final class TrackLoadListener2 implements TrackLoadListener3 {

    final Audio68026 activity;
    final AudioItem item;


    TrackLoadListener2( final Audio68026 activity,
                        final AudioItem item ) {
        super();

        this.activity = activity;
        this.item     = item;
    }


    @Override
    public final void onLoaded( StreamMetadata result )
    {
        // The result is passed on as given, with no null check here.
        this.activity.showTrackInfo( this.item, result );
    }

    @Override
    public final void onError( String errorText, int errorCode )
    {
        // Only ERROR_BAD_HTML and ERROR_BAD_URL keep errorText, in lastBadHtml. Every other code is ignored.
        switch ( errorCode )
        {
            case MetadataFetchTask.ERROR_BAD_HTML:
            {
                this.activity.lastBadHtml = errorText;
                break;
            }

            // Writes the same field as ERROR_BAD_HTML, so lastBadHtml holds the text of whichever
            // of the two came last.
            case MetadataFetchTask.ERROR_BAD_URL:
            {
                this.activity.lastBadHtml = errorText;
                break;
            }

        }
    }
}
