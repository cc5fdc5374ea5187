package com.mivorio.dev672877.app1011889;

/**
 * Shows the info dialog with only the item's title and detail; all track fields are blank.
 */
final class Audio572336ShowInfoRunnable implements Runnable {

    final AudioItem item;

    final Audio572336 activity;

    Audio572336ShowInfoRunnable(Audio572336 audio, AudioItem audioItem) {
    	activity = audio;
    	item = audioItem;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio572336.access$5300(activity);
		Audio572336.access$5500(activity);

		activity.itemName = item.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoExtra = "";
		activity.itemDetail = item.detail;

		Audio572336.access$5100(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
