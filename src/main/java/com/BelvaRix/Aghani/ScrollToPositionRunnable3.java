/*
 * Scrolls the given ScrollView to x 0 and the Audio68019 owner's trackInfoScrollY. The offset is
 * read when the runnable runs, not when it is built.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable
{
	ScrollToPositionRunnable3(Audio68019 audio, ScrollView view)
	{
		owner = audio;
		scrollView = view;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
	
	private final Audio68019 owner;
	private final ScrollView scrollView;
}
