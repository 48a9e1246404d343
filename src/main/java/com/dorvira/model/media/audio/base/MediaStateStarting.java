/*
 * Entered from Prepared, or from PlayStateStopping for players. Entry calls doStart, and the state
 * stays here until the subclass calls started(), which moves to Running. Another start() in the
 * meantime is a non-fatal illegal state, while stop() is fatal.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

public class MediaStateStarting extends MediaStateInitialised {
    public MediaStateStarting(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public boolean enter() {
        audioFSM().doStart();
        return true;
    }

    @Override
    public void start() {
        onNonFatalIllegalState();
    }

    @Override
    public final void started() {
        audioFSM().transition(audioFSM().stateRunning());
    }

    @Override
    @NotNull MediaObject.State id() {
        return MediaObject.State.STARTING;
    }

    @NotNull
    @Override
    public String toString() {
        return "Starting";
    }
}
