package com.mivorio.dev672877.app1011889;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second from start until stop. */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a second start restarts rather than doubling the rate. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
