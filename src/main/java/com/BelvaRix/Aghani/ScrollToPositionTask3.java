package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY. The horizontal offset is always 0, and
 * ScrollView clamps a value past the content end.
 */
final class ScrollToPositionTask3 implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68029 activity;
   
   /**
    * Create a reference to the local scroll view.
    */
   final ScrollView scrollView;
   
   /** Constructor
    * @param anActivity the Audio68029 local activity
    * @param aScrollView the scrollview object
    */
   ScrollToPositionTask3(Audio68029 anActivity,
                         ScrollView aScrollView)
   {
      activity = anActivity;
      scrollView = aScrollView;
   }
   
   /**
    * Call scrollTo(x, y).
    */
   public void run() {
      scrollView.scrollTo(0, activity.trackInfoScrollY);
   }
}
