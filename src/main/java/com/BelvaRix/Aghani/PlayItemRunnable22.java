/*
 * Replaces dialog 3 with dialog 2 on the Audio68021 owner after applyTrackInfo takes the captured
 * item and metadata. It zeroes trackInfoScrollY and sets showingTrackInfo first, then passes the
 * item's id to isDifferentTrack.
 */
package com.BelvaRix.Aghani;

final class PlayItemRunnable22 implements Runnable
{
	PlayItemRunnable22(Audio68021 audio, AudioItem audioItem, StreamMetadata streamMetadata)
	{
		owner = audio;
		item = audioItem;
		metadata = streamMetadata;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.applyTrackInfo(item, metadata);
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		owner.isDifferentTrack(item.getId());
	}

	
	private final Audio68021 owner;
	private final AudioItem item;
	private final StreamMetadata metadata;
}
