package com.BelvaRix.Aghani;

final class PlayItemRunnable implements Runnable
{
   final Audio119299 activity;
   final AudioItem item;
   final StreamMetadata metadata;

   PlayItemRunnable(Audio119299 activity, AudioItem item, StreamMetadata metadata)
   {
      this.activity = activity;
      this.item = item;
      this.metadata = metadata;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown after it.
      this.activity.removeDialog(3);
      this.activity.showTrackInfo(item, metadata);
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.isNewHtml(this.item.getUrl());
   }
}
