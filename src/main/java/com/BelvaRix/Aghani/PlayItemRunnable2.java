/*
 * Replaces dialog 3 with dialog 2 on the Audio68020 owner. It first applies the item and stream
 * metadata captured at construction as track info, resets the scroll and marks track info as
 * showing, then passes the item's id to isNewStreamHtml.
 */
package com.BelvaRix.Aghani;

final class PlayItemRunnable2 implements Runnable
{
	PlayItemRunnable2(Audio68020 audio, AudioItem audioItem, StreamMetadata streamMetadata)
	{
		owner = audio;
		item = audioItem;
		metadata = streamMetadata;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio68020.applyStreamTrackInfo(owner, item, metadata);
		Audio68020.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Audio68020.isNewStreamHtml(owner, item.getId());
	}

	
	private final Audio68020 owner;
	private final AudioItem item;
	private final StreamMetadata metadata;
}
