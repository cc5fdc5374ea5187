package com.mivorio.dev672877.app1011889;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast, using owner as the context.
 */
final class AudioTrackInfoErrorToast implements Runnable
{
	private final Audio572337 owner;

	public AudioTrackInfoErrorToast(Audio572337 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
