package com.mivorio.dev672877.app1011889;

/**
 * Passes a fetched status for one item back to the activity.
 */
final class Audio572336DownloadListener implements ShoutcastStatusFetcher.DownloadListener {
    final Audio572336 activity;
	final AudioItem item;
    
	Audio572336DownloadListener(Audio572336 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastStatus status) {
		Audio572336.access$3300(activity, item, status);
	}

	@Override
    public final void onError(String itemName, int errorId) {
		// Only errors -3 and -1 record the item name; other error ids are ignored.
		switch (errorId) {
        case -3:
        case -1:
    		activity.statsErrorItemName = itemName;
    		break;
        }    	
	}
};
