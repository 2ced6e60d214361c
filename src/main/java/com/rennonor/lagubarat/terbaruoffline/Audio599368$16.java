package com.rennonor.lagubarat.terbaruoffline;

/**
 * Result callback for a metadata lookup of one captured item.
 */
final class Audio599368$16 implements RemoteMetadataTask.Callback
{

	Audio599368$16(Audio599368 audio599368, AudioItem audioitem)
	{
		this.outer = audio599368;
		this.item = audioitem;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio599368.access$3300(this.outer, this.item, trackinfo);
	}

	@Override
	public final void onError(String value, int code)
	{
		// Only codes -3 and -1 record the value. All other codes are dropped.
		if (code == -3 || code == -1)
			this.outer.lastBadHtml = value;
		
	}

	final AudioItem item;
	final Audio599368 outer;
}
