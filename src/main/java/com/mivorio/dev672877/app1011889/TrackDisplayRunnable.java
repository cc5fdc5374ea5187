package com.mivorio.dev672877.app1011889;

final class TrackDisplayRunnable
        implements Runnable {
    TrackDisplayRunnable(Audio572333 player, AudioItem track) {
        this.audio = player;
        this.track = track;
    }

    @Override
    public final void run() {
        // Same sequence as the lookup result, but without lookup data. Only title and description
        // are filled, and the other fields are blanked.
        this.audio.removeDialog(3);
        this.audio.cleanupTrackInfo();
        this.audio.dismissTrackInfoImmediately();
        this.audio.trackInfoTitle = this.track.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.createTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio572333 audio;
    final AudioItem track;
}
