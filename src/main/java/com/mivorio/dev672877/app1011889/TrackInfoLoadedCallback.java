package com.mivorio.dev672877.app1011889;

/**
 * Fills the activity's track-info fields from the loaded metadata, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio572330 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        Audio572330 target = this.activity;
        TrackInfoLoadedCallback.this.activity.trackInfoTitle = this.track.title;
        String value;
        // A null info still opens the dialog, with artist, album and year left blank. Title and
        // description always come from the track.
        if(info != null) {
            value = info.artist;
            target.trackInfoArtist = value;
            target = this.activity;
            value = info.album;
            target.trackInfoAlbum = value;
            target = this.activity;
            String year = info.year;
            target.trackInfoYear = year;
        } else {
            target = this.activity;
            target.trackInfoArtist = "";
            target.trackInfoAlbum = "";
            target.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        TrackInfoLoadedCallback.this.activity.trackInfoDescription = this.track.description;
        // Views are updated only after every field above has been set.
        TrackInfoLoadedCallback.this.activity.updateTrackInfoViews();
        TrackInfoLoadedCallback.this.activity.showingTrackInfo = true;
        TrackInfoLoadedCallback.this.activity.hideTrackInfoViews();
        TrackInfoLoadedCallback.this.activity.showDialog(2);
    }

    private final Audio572330 activity;
    private final AudioItem track;
}
