package com.BelvaRix.Aghani;

final class CursorBlinkRunnable implements Runnable
{
	CursorBlinkRunnable(Audio68020 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
	    // Each run flips the label between VISIBLE (0) and INVISIBLE (4), which keeps its layout
	    // space. Nothing happens while the view is null.
	    if (owner.timeCurrentView != null)
	    {
	        if (owner.blinkVisible)
	        {
	            owner.timeCurrentView.setVisibility(0);
	        } else
	        {
	            owner.timeCurrentView.setVisibility(4);
	        }
	        owner.blinkVisible = !owner.blinkVisible;
	    }
	}

	private final Audio68020 owner;
}
