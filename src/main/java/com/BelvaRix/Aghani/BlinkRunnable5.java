package com.BelvaRix.Aghani;

final class BlinkRunnable5 implements java.lang.Runnable {

    final Audio68026 activity;


    BlinkRunnable5( final Audio68026 activity )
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
