package com.BelvaRix.Aghani;

/**
 * Local class to support retrieving track information from the playlist. 
 * Implements the track info loaded interface.
 */
final class TrackInfoLoadedListener implements TrackInfoListener2 {
   /**
    * Create a reference to an audio item instance.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a TrackInfoLoadedListener instance.
    * @param activity the Audio68029 local activity
    * @param item an AudioItem instance
    */
   TrackInfoLoadedListener(Audio68029 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   /**
    * Called when track information has been loaded.
    */
   public final void onTrackInfoLoaded(TrackInfo info) {
      // Progress dialog 3 is removed first, so it never stays on screen behind or over the info
      // dialog.
      activity.removeDialog(3); // track info progress dialog
      Audio68029.clearPendingInfoItem(activity);
      activity.trackInfoTitle = item.getTitle();
      // A null result still opens the dialog. Artist, album and year are then blank, while title
      // and path still come from the item.
      if (info != null) {
         activity.trackInfoArtist = info.getArtist();
         activity.trackInfoAlbum = info.getAlbum();
         activity.trackInfoYear = info.getYear();
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // This path never fills the shoutcast field.
      activity.trackInfoShoutcast = "";
      activity.trackInfoPath = item.getPath();
      Audio68029.resetTrackInfoScroll(activity);
      activity.showingTrackInfo = true;
      // The task reference is cleared only after the fields are filled. After this, cancelling the
      // progress dialog finds no task and does nothing.
      Audio68029.resetTrackInfoTask(activity);
      activity.showDialog(2); // track info dialog
   }
}
