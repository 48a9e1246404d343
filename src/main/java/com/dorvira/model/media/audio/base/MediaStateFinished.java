/*
 * Recorder end state reached after a stop. Entry does nothing, and position and duration read 0
 * without touching the audio. start, stop and prepare report fatal illegal states, which leaves
 * release() or error() as the only ways out.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStateFinished extends MediaStateBase {
    MediaStateFinished(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    final long duration() {
        return 0;
    }

    @Override
    final long position() {
        return 0;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Finished";
    }

    @Override
    final @NotNull MediaObject.State id() {
        return MediaObject.State.FINISHED;
    }
}
