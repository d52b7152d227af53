/*
 * Scrolls the given view to the activity's saved track-info offset, reading trackInfoScrollY when
 * run rather than when built, with x fixed at zero.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollRunnable
    implements Runnable
{
    final ScrollView view;
    
    final Audio68007 audio;
    
    public ScrollRunnable( Audio68007 parent, ScrollView sv )
    {
        audio = parent;
        view = sv;
    }
    
    public void run()
    {
        view.scrollTo( 0 , audio.trackInfoScrollY );
    }
}
