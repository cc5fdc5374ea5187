package com.mivorio.dev672877.app1011889;

import android.widget.Toast;

final class Audio572334$19
implements Runnable {
    final Audio572334 audio;

    Audio572334$19(Audio572334 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
