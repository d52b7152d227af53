/*
 * Carries an item and its stream metadata to an Audio68019 screen; when run, it removes dialog 3,
 * hands both to applyStreamTrackInfo, resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.BelvaRix.Aghani;

final class Audio68019PlayRunnable implements Runnable
{
	Audio68019PlayRunnable(Audio68019 audio, AudioItem audioItem, StreamMetadata streamMetadata)
	{
		owner = audio;
		item = audioItem;
		metadata = streamMetadata;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio68019.applyStreamTrackInfo(owner, item, metadata);
		Audio68019.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Audio68019.isNewStreamHtml(owner, item.getId());
	}

	
	private final Audio68019 owner;
	private final AudioItem item;
	private final StreamMetadata metadata;
}
