package com.BelvaRix.Aghani;

/**
 * Local class that shows the track information dialog. Implements a Runnable
 * object.
 */
final class ShowTrackDialogTask implements Runnable {
   /**
    * Create a reference to an AudioItem instance.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs a ShowTrackDialogTask instance.
    * @param activity the Audio68029 local activity
    * @param item an AudioItem instance
    */
   ShowTrackDialogTask(Audio68029 activity,
                              AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows the track information dialog.
    */
   public final void run() {
      // This is the no-metadata path. Only title and path are shown, and artist, album, year and
      // shoutcast are always blank.
      activity.removeDialog(3); // track info progress dialog
      Audio68029.clearPendingInfoItem(activity);
      // Unlike the loaded listener, the task reference is cleared before the fields are filled.
      // Either order leaves the same state.
      Audio68029.resetTrackInfoTask(activity);
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoPath = item.getPath();
      Audio68029.resetTrackInfoScroll(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2); // track info dialog
   }
}
