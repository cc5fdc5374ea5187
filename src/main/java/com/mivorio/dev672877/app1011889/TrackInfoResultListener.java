package com.mivorio.dev672877.app1011889;

final class TrackInfoResultListener
        implements TrackInfoCallback {
    TrackInfoResultListener(Audio572333 player, AudioItem track) {
        this.audio = player;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year, so no values from the previous track remain.
        this.audio.removeDialog(3);
        this.audio.cleanupTrackInfo();
        this.audio.trackInfoTitle = this.track.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.createTrackInfo();
        this.audio.showingTrackInfo = true;
        // Any visible track info is dismissed after the fields are filled and before
        // showDialog(2).
        this.audio.dismissTrackInfoImmediately();
        this.audio.showDialog(2);
    }

    final Audio572333 audio;
    final AudioItem track;
}
