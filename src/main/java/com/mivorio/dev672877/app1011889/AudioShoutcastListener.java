package com.mivorio.dev672877.app1011889;

/**
 * Forwards shoutcast download results for one item to its Audio572337 owner.
 */
final class AudioShoutcastListener implements ShoutcastDownloader.DownloadListener
{
	private final AudioItem item;
	private final Audio572337 owner;

	public AudioShoutcastListener(Audio572337 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStatusReceived(ShoutcastStatus status)
	{
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String body, int status)
	{
		// Only status codes -3 and -1 keep the response body. All other errors are ignored.
		if ((status == -3) || (status == -1))
		{
			owner.lastBadHtml = body;
		}
	}
}
