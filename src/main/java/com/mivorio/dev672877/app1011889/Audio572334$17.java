package com.mivorio.dev672877.app1011889;

final class Audio572334$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio572334 audio;

    Audio572334$17(Audio572334 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio572334.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // Always cleared, even when track info arrives.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio572334.access$5100(this.audio);
        // Set before showDialog(2) so the dialog is built from the fields filled in above.
        this.audio.infoUpdated = true;
        Audio572334.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
