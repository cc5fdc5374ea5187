package com.mivorio.dev672877.app1011889;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio572336ErrorToastRunnable implements Runnable {
	final Audio572336 activity;
	
	Audio572336ErrorToastRunnable(Audio572336 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}	
};
