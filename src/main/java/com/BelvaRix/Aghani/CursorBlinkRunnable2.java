package com.BelvaRix.Aghani;

final class CursorBlinkRunnable2 implements Runnable
{
	CursorBlinkRunnable2(Audio68021 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
	    // Each run flips the label between VISIBLE (0) and INVISIBLE (4), which keeps its layout
	    // space. Nothing happens while the view is null.
	    if (owner.currentTimeView != null)
	    {
	        if (owner.blinkVisible)
	        {
	            owner.currentTimeView.setVisibility(0);
	        } else
	        {
	            owner.currentTimeView.setVisibility(4);
	        }
	        owner.blinkVisible = !owner.blinkVisible;
	    }
	}

	private final Audio68021 owner;
}
