package com.mivorio.dev672877.app1011889;

/**
 * Shows dialog 2 for an item with no lookup data. Unlike the callback, it resets state before
 * filling the fields.
 */
final class AudioTrackInfoReset implements Runnable
{
	private final AudioItem item;
	private final Audio572337 owner;

	public AudioTrackInfoReset(Audio572337 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoProgress();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
