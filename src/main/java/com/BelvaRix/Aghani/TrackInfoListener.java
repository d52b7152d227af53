package com.BelvaRix.Aghani;

final class TrackInfoListener implements TrackInfoListener2 {

    final Audio68026 activity;

    final AudioItem item;

    TrackInfoListener( final Audio68026 activity,
                       final AudioItem   item ) {
        super();

        this.activity = activity;
        this.item     = item;
    }


    @Override
    public final void onTrackInfoLoaded( TrackInfo info )
    {
        // Dismiss loading dialog.
        this.activity.removeDialog( 3 );

        // No item is left pending.
        this.activity.pendingItem = null;

        // Initialize track fields.
        this.activity.trackInfoTitle = this.item.getTitle();

        // A null info leaves artist, album and year empty rather than null. Title and description always
        // come from the item, and the shoutcast field is always empty.
        if ( info != null )
        {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum  = info.getAlbum();
            this.activity.trackInfoYear   = info.getYear();
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum  = "";
            this.activity.trackInfoYear   = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        // The new text opens at the top.
        this.activity.trackInfoScrollY = 0;

        // Enable dialog.
        this.activity.showingTrackInfo = true;

        // No task is left to cancel.
        this.activity.infoTask = null;

        // Show track info dialog.
        this.activity.showDialog( 2 );
    }
}
