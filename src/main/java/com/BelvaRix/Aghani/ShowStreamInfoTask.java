package com.BelvaRix.Aghani;

/**
 * Carries the item and its metadata from the loader callback, so both are applied together on the
 * UI thread.
 */
final class ShowStreamInfoTask implements Runnable {
   /**
    * Create a reference to the most recently used AudioItem used to load track
    * information.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the StreamMetadata instance loaded by the track
    * loader.
    */
   final StreamMetadata info;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs a ShowStreamInfoTask instance.
    * @param activity the local activity
    * @param item an AudioItem instance
    * @param info the loaded stream metadata
    */
   ShowStreamInfoTask(Audio68030 activity,
                      AudioItem item, StreamMetadata info)
   {
      this.activity = activity;
      this.item = item;
      this.info = info;
   }
   
   /**
    * Order: drop dialog 3, fill fields, scroll to the top, set the flag, then show dialog 2.
    */
   public final void run() {
      activity.removeDialog(3); // track info progress dialog
      activity.setStreamTrackInfo(item, info);
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2); // track info dialog
   }
}
