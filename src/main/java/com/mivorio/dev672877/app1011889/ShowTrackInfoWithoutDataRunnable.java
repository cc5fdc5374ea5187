package com.mivorio.dev672877.app1011889;

/**
 * Opens the track-info dialog with only the track's title and description; artist, album, year and
 * Shoutcast are left blank.
 */
final class ShowTrackInfoWithoutDataRunnable implements Runnable {
    ShowTrackInfoWithoutDataRunnable(Audio572330 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        this.activity.hideTrackInfoViews();
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    private final Audio572330 activity;
    private final AudioItem track;
}
