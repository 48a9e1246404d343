/*
 * Callbacks through which VideoPlaybackManager reports state, position, buffering, duration and
 * video size.
 */
package com.dorvira.mark2.fragments.video;

interface VideoPlaybackListener {
    void onPlaybackStateChanged(PlaybackState state, String error);

    void onProgress(long progress);

    void onBufferUpdate(int percent);

    void setDuration(long duration);

    void setVideoSize(int width, int height);
}
