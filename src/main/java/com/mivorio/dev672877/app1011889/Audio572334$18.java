package com.mivorio.dev672877.app1011889;

final class Audio572334$18
implements Runnable {
    final AudioItem item;
    final Audio572334 audio;

    Audio572334$18(Audio572334 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's own title and description. Artist, album,
        // year and comment are blanked as in the null case of the track info callback.
        this.audio.removeDialog(3);
        Audio572334.access$5300(this.audio);
        Audio572334.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio572334.access$5100(this.audio);
        this.audio.infoUpdated = true;
        this.audio.showDialog(2);
    }
}
