package com.mivorio.dev672877.app1011889;

/**
 * Fills the owner's track info fields from a lookup result, then shows dialog 2.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback
{
	private final AudioItem item;
	private final Audio572337 owner;

	public AudioTrackInfoCallback(Audio572337 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoProgress();
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfo();

		owner.showingTrackInfo = true;

		// Called after showingTrackInfo is set, just before the dialog is shown.
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
