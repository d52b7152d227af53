/*
 * Calls initialize and then refresh on the activity held by an ActivityHolder, in that order.
 */
package com.BelvaRix.Aghani;

final class DelayedInitRunnable implements Runnable
{
	DelayedInitRunnable(ActivityHolder activityholder)
	{
		holder = activityholder;
	}
	
	@Override
	public final void run()
	{
		holder.activity.initialize();
		holder.activity.refresh();
	}
	
	private final ActivityHolder holder;
}
