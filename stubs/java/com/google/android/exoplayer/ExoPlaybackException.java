// Stand-in for ExoPlayer r1's playback error type (ExoPlayer r1 is not served by any registry).
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
