/*
 * Restores the scroll view to the saved vertical offset trackInfoScrollY, with x at 0; code that
 * sets new text resets that offset to 0, so it opens at the top.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements java.lang.Runnable {

    final Audio68026 activity;
    final ScrollView scrollView;


    ScrollToPositionRunnable5( final Audio68026 activity,
                               final ScrollView scrollView )
    {
        super();

        this.activity   = activity;
        this.scrollView = scrollView;
    }


    public final void run()
    {
        // Scroll back to the saved position.
        this.scrollView.scrollTo( 0, this.activity.trackInfoScrollY );
    }
}
