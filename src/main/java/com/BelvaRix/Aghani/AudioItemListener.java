package com.BelvaRix.Aghani;

/**
 * Local class to support loading a track. Implements the loader listener
 * interface.
 */
final class AudioItemListener implements TrackLoadListener3 {
   /**
    * Create a reference to the most recently used AudioItem used to load track
    * information.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Constructs an AudioItemListener instance.
    * @param activity the Audio68029 local activity
    * @param item a reference to an AudioItem instance
    */
   AudioItemListener(Audio68029 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   /**
    * Called when track information has been loaded.
    */
   public final void onItemReady(StreamMetadata info) {
      // The listener keeps the item it was created for, so the loaded metadata is always paired
      // with that track rather than whatever is selected when the callback arrives.
      Audio68029.showTrackInfo(activity, item, info);
   }
   
   /**
    * Called when an error occurs loading track information.
    */
   public final void onError(String html, int errorCode) {
      // Only ERROR_BAD_HTML and ERROR_BAD_URL record the html in lastBadHtml. Every other code is ignored.
      switch (errorCode) {
         case MetadataFetchTask.ERROR_BAD_HTML:
         case MetadataFetchTask.ERROR_BAD_URL:
            activity.lastBadHtml = html;
            break;
         default:
            break;
      }
   }
}
