package com.mivorio.dev672877.app1011889;

final class TrackLoadListener
        implements ShoutcastStatusDownloader.DownloadListener {
    final Audio572333 audio;
    final AudioItem track;

    TrackLoadListener(Audio572333 player, AudioItem track) {
        this.audio = player;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastStatus streamTitle) {
        // Got the details
        this.audio.handleOnTrackLoadResult(this.track, streamTitle);
    }

    @Override
    public final void onError(String responseText, int responseCode) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Every other error code is
        // ignored without change.
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastBadHtml = responseText;
        }
        // No further action needs to be taken
    }
}
