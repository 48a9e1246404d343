// Stand-in for ExoPlayer r1's renderer base (ExoPlayer r1 is not served by any registry): only what
// ExoPlayer.prepare and sendMessage need; it renders nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
