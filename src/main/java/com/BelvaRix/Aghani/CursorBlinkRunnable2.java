package com.BelvaRix.Aghani;

import android.view.View;

final class CursorBlinkRunnable2 implements Runnable
{
	CursorBlinkRunnable2(Audio68021 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
	    // Each run flips the label between VISIBLE and INVISIBLE, which keeps its layout
	    // space. Nothing happens while the view is null.
	    if (owner.currentTimeView != null)
	    {
	        if (owner.blinkVisible)
	        {
	            owner.currentTimeView.setVisibility(View.VISIBLE);
	        } else
	        {
	            owner.currentTimeView.setVisibility(View.INVISIBLE);
	        }
	        owner.blinkVisible = !owner.blinkVisible;
	    }
	}

	private final Audio68021 owner;
}
