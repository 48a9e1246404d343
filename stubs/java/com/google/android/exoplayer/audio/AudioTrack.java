// Stand-in for ExoPlayer r1's audio track (ExoPlayer r1 is not served by any registry): only the two
// error types the app's audio listeners receive; no audio is played.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
