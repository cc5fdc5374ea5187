package com.mivorio.dev672877.app1011889;

import android.widget.Toast;

final class TrackInfoErrorToast
        implements Runnable {
    TrackInfoErrorToast(Audio572333 player) {
        this.audio = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the success paths, before the long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio572333 audio;
}
