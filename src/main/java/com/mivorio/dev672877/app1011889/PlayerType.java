package com.mivorio.dev672877.app1011889;

/**
 * How the audio player plays its tracks. The app has one kind: it streams each track through
 * MediaPlayer from its asset or its URL.
 */
public enum PlayerType {
    STREAM
}
