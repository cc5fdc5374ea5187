package com.mivorio.dev672877.app1011889;

/**
 * Passes Shoutcast status results for one track on to the activity.
 */
final class TrackInfoDownloadListener implements ShoutcastStatusDownloader.DownloadListener {
    TrackInfoDownloadListener(Audio572330 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onDownloadComplete(ShoutcastStatus status) {
        this.activity.showTrackInfo(this.track, status);
    }

    @Override
    public final void onDownloadFailed(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response in lastBadHtml; every other failure is
        // ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = response;
        }

    }

    private final Audio572330 activity;
    private final AudioItem track;
}
