/*
 * State after a successful preparation, and the state a player returns to after stopping. Entering
 * it notifies onPrepared through doOnPrepared, which fires only once per prepare() cycle. Further
 * prepare and prepared calls are ignored, start() moves to Starting, and stop() here is a fatal
 * illegal state.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStatePrepared extends MediaStateInitialised {
    MediaStatePrepared(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public boolean enter() {
        audioFSM().doOnPrepared();
        return true;
    }

    @Override
    public final void prepare() {
        // Repeated preparations are allowed
    }

    @Override
    final void prepared() {
        // Repeated preparations are allowed
    }

    @Override
    final void start() {
        audioFSM().transition(audioFSM().stateStarting());
    }

    @NotNull
    @Override
    public final String toString() {
        return "Prepared";
    }

    @Override
    @NotNull
    MediaObject.State id() {
        return MediaObject.State.PREPARED;
    }
}
