package com.BelvaRix.Aghani;

/**
 * Local class to support loading a stream item. Implements the loader listener
 * interface.
 */
final class AudioItemStreamListener implements TrackLoadListener3 {
   /**
    * Create a reference to the most recently used AudioItem used to load track
    * information.
    */
   final AudioItem item;
   
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Constructs an AudioItemStreamListener instance.
    * @param activity the local activity
    * @param item the item pending a callback
    */
   AudioItemStreamListener(Audio68030 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   /**
    * Called when the stream item has been loaded.
    */
   public final void onItemReady(StreamMetadata info) {
      // The item held since the listener was created is passed with the metadata, so a later
      // selection change cannot mismatch them.
      activity.showTrackInfo(item, info);
   }
   
   /**
    * Called when an error occurs loading stream information.
    */
   public final void onError(String message, int errorCode) {
      switch (errorCode) {
         case MetadataFetchTask.ERROR_BAD_HTML:
         case MetadataFetchTask.ERROR_BAD_URL:
            activity.lastBadInfoHtml = message;
            break;
         default:
            break;
      }
   }
}
