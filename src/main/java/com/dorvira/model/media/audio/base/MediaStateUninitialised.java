/*
 * Initial state of every media object, and entering it does nothing. Apart from release(),
 * prepare() is its only legal request; it moves to Preparing, where doPrepare runs, and other
 * calls report fatal illegal states.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStateUninitialised extends MediaStateBase {
    MediaStateUninitialised(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public final void prepare() {
        audioFSM().transition(audioFSM().statePreparing());
    }

    @NotNull
    @Override
    public final String toString() {
        return "Uninitialised";
    }

    @Override
    @NotNull
    MediaObject.State id() {
        return MediaObject.State.UNINITIALISED;
    }
}
