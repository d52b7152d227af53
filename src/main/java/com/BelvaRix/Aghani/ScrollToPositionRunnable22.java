/*
 * Scrolls the given ScrollView to x 0 and the Audio68020 owner's trackInfoScrollY. The offset is
 * read when the runnable runs, not when it is built.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable22 implements Runnable
{
	ScrollToPositionRunnable22(Audio68020 audio, ScrollView scrollview)
	{
		owner = audio;
		scrollView = scrollview;
	}
	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
	
	private final Audio68020 owner;
    private final ScrollView scrollView;
}
