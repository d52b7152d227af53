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
      // Dialog 3 is removed before playback starts and dialog 2 is shown after it.
      this.activity.removeDialog(3);
      Audio119299.playWithMetadata(this.activity, item, metadata);
      Audio119299.updateNowPlaying(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.loadTrackInfo(this.item.getUrl());
   }
}
