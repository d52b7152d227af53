/*
 * Receives metadata load results for one AudioItem and forwards them to the Audio119299 activity,
 * which shows the metadata or records the failing path.
 */
package com.BelvaRix.Aghani;

final class AudioCallbacks implements TrackLoadListener3
{
   final Audio119299 activity;
   final AudioItem item;

   AudioCallbacks(Audio119299 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata)
   {
      this.activity.postTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String path, int errorCode)
   {
      // Only the bad-HTML and bad-URL codes store the failed path in lastBadHtml; every other
      // error code is ignored.
      switch(errorCode) {
      case MetadataFetchTask.ERROR_BAD_HTML:
      case MetadataFetchTask.ERROR_BAD_URL:
         activity.lastBadHtml = path;
         break;
      default:
         break;
      }

   }
}
