package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY with x fixed at 0. ScrollView clamps an
 * offset beyond the content to its end.
 */
final class ScrollToPositionTask4 implements Runnable {
   /**
    * Create a reference to the local activity.
    */
   final Audio68030 activity;
   
   /**
    * Create a reference to the local scroll view.
    */
   final ScrollView scrollView;
   
   /** Constructor
    * @param anActivity the Audio68030 local activity
    * @param aScrollView the scrollview object
    */
   ScrollToPositionTask4(Audio68030 anActivity,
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
