package com.mivorio.dev672877.app1011889;

/** Formats a playing time for the player's time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and two-digit seconds: 0 gives "0:00", 125000 gives "2:05". */
    public static String format(int millis) {
        int seconds = millis / 1000 % 60;
        return (millis / 60000) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
