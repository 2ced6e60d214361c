package com.rennonor.lagubarat.terbaruoffline;

/**
 * Fallback that shows the track info dialog with only title and description. Artist, album, year
 * and shoutcast are cleared.
 */
final class Audio599364$18 implements Runnable
{

	Audio599364$18(Audio599364 audio599364, AudioItem audioitem)
	{
		this.outer = audio599364;
		this.item = audioitem;
		
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio599364.access$5300(this.outer);
		Audio599364.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio599364.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final AudioItem item;
	final Audio599364 outer;
}
