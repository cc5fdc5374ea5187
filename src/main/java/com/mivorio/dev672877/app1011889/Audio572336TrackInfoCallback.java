package com.mivorio.dev672877.app1011889;

/**
 * Fills the activity's info fields for one item from the fetched track info, then shows dialog 2.
 */
final class Audio572336TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
	final Audio572336 activity;
	
	Audio572336TrackInfoCallback(Audio572336 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio572336.access$5300(activity);

        // Fill in the info fields; leave them blank when no track info came back
		activity.itemName = item.title;

		// A null result still opens the dialog, with blank title, artist and album.
		if (trackInfo != null) {
			activity.infoTitle = trackInfo.title;
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
		} else {
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoExtra = "";
		activity.itemDetail = item.detail;

		Audio572336.access$5100(activity);
		// Set before showDialog(), so the dialog is built with the info marked ready.
		activity.infoReady = true;
		Audio572336.access$5500(activity);
		activity.showDialog(2);
	}
}
