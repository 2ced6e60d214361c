package com.rennonor.lagubarat.terbaruoffline;

final class Audio599364$17 implements MetadataCallback
{

	Audio599364$17(Audio599364 audio599364, AudioItem audioitem)
	{
		this.outer = audio599364;
		this.item = audioitem;
		
	}

	@Override
	public final void onResult(RemoteMetadata remotemetadata)
	{
		// Dialog 3 is removed before the info dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio599364.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year become empty strings, so values from an earlier
		// item are not shown.
		if (remotemetadata != null)
		{
			this.outer.trackInfoArtist = remotemetadata.artist;
			this.outer.trackInfoAlbum = remotemetadata.album;
			this.outer.trackInfoYear = remotemetadata.year;
		} else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio599364.access$5100(this.outer);
		// The flag is set before dialog 2 is shown.
		this.outer.showingTrackInfo = true;
		Audio599364.access$5500(this.outer);
		this.outer.showDialog(2);
	}

	final AudioItem item;
	final Audio599364 outer;
}
