package com.BelvaRix.Aghani;

/**
 * Local class that shows the track information dialog. Implements a Runnable
 * object.
 */
final class ShowTrackDialogTask2 implements Runnable {
   /**
    * Create a reference to an AudioItem instance.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ShowTrackDialogTask2 instance.
    * @param activity the Audio68030 local activity
    * @param item an AudioItem instance
    */
   ShowTrackDialogTask2(Audio68030 activity,
                              AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows the track information dialog.
    */
   public final void run() {
      // This is the no-metadata path. Only title and description are shown, and artist, album, year and
      // shoutcast are always blank.
      activity.removeDialog(3); // track info progress dialog
      activity.gettingTrackInfo = null;
      // The task is reset before the fields are filled, unlike the loaded listener. Both orders
      // end in the same state, with showingTrackInfo true.
      activity.trackInfoTask = null;
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();
      // The new text opens at the top.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2); // track info dialog
   }
}
