package com.mivorio.dev672877.app1011889;

/** A SHOUTCAST stream server's status, as its status page /7.html gives it. */
public class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song on the air; empty when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one status that stands for "no status known"; compare with ==. */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }
}
