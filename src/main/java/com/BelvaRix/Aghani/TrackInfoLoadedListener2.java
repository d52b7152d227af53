package com.BelvaRix.Aghani;

/**
 * Local class to support retrieving track information from the playlist. 
 * Implements the track info loaded interface.
 */
final class TrackInfoLoadedListener2 implements TrackInfoListener2 {
   /**
    * Create a reference to an audio item instance.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a TrackInfoLoadedListener2 instance.
    * @param activity the Audio68030 local activity
    * @param item an AudioItem instance
    */
   TrackInfoLoadedListener2(Audio68030 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   /**
    * Called when track information has been loaded.
    */
   public final void onTrackInfoLoaded(TrackInfo info) {
      // Progress dialog 3 is removed first, so it never stays on screen with the info dialog.
      activity.removeDialog(3); // track info progress dialog
      activity.gettingTrackInfo = null;
      activity.trackInfoTitle = item.getTitle();
      // A null result still opens the dialog. Artist, album and year are blank, while title and
      // description come from the item.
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
      // The shoutcast field is always blank on this path.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();
      // The new text opens at the top.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      // The task reference is cleared only after the fields are filled. From then on, cancelling
      // the progress dialog finds no task and does nothing.
      activity.trackInfoTask = null;
      activity.showDialog(2); // track info dialog
   }
}
