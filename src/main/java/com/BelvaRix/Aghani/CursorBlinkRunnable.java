package com.BelvaRix.Aghani;

import android.view.View;

final class CursorBlinkRunnable implements Runnable
{
	CursorBlinkRunnable(Audio68020 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
	    // Each run flips the label between VISIBLE and INVISIBLE, which keeps its layout
	    // space. Nothing happens while the view is null.
	    if (owner.timeCurrentView != null)
	    {
	        if (owner.blinkVisible)
	        {
	            owner.timeCurrentView.setVisibility(View.VISIBLE);
	        } else
	        {
	            owner.timeCurrentView.setVisibility(View.INVISIBLE);
	        }
	        owner.blinkVisible = !owner.blinkVisible;
	    }
	}

	private final Audio68020 owner;
}
