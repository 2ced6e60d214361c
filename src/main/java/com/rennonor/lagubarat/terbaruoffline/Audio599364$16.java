package com.rennonor.lagubarat.terbaruoffline;

/**
 * Result callback for a metadata lookup of one captured item.
 */
final class Audio599364$16 implements RemoteMetadataTask.Callback
{

	Audio599364$16(Audio599364 audio599364, AudioItem audioitem)
	{
		this.outer = audio599364;
		this.item = audioitem;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio599364.access$3300(this.outer, this.item, trackinfo);
	}

	@Override
	public final void onError(String value, int code)
	{
		// Only codes -3 and -1 record the value. All other codes are dropped.
		if (code == -3 || code == -1)
			this.outer.lastBadUrl = value;
		
	}

	final AudioItem item;
	final Audio599364 outer;
}
