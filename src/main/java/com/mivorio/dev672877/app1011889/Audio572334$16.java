package com.mivorio.dev672877.app1011889;

final class Audio572334$16
implements ShoutcastClient.ShoutcastCallback {
    final AudioItem item;
    final Audio572334 audio;

    Audio572334$16(Audio572334 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(ShoutcastStatus shoutcastStatus) {
        Audio572334.access$3300(this.audio, this.item, shoutcastStatus);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message as the stream error. Messages with any other
        // code are dropped.
        if (code == -3 || code == -1) {
            this.audio.streamError = message;
        }
    }
}
