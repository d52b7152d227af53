package com.BelvaRix.Aghani;

final class BlinkRunnableAlt2 implements java.lang.Runnable {

    final Audio68029 activity;


    BlinkRunnableAlt2( final Audio68029 activity )
    {
        super();

        this.activity = activity;
    }


    /**
     * Each run flips blinkVisible, so successive runs alternate: true shows the view, the next run
     * hides it. With no view, the flag does not change.
     */
    public final void run()
    {
        if ( this.activity.currentTimeView != null )
        {
            if ( this.activity.blinkVisible )
            {
                this.activity.currentTimeView.setVisibility( android.view.View.VISIBLE );
            }
            else
            {
                this.activity.currentTimeView.setVisibility( android.view.View.INVISIBLE );
            }

            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
