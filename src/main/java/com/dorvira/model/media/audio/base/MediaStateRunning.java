/*
 * Audio is playing or recording. Entering this state notifies onStarted. A second start() is a
 * non-fatal illegal state, and stop() moves to Stopping. A stopped() callback here only notifies
 * the listener; PlayStateRunning and RecordStateRunning add the transition that follows it.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStateRunning extends MediaStateInitialised {
    public MediaStateRunning(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public final boolean enter() {
        audioFSM().doOnStarted();
        return true;
    }
    
    @Override
    public final void start() {
        onNonFatalIllegalState();
    }
    
    @Override
    public final void stop()
    {
    	audioFSM().transition(audioFSM().stateStopping());
    }

    @Override
    void stopped(boolean completed) {
        audioFSM().doOnStopped(completed);
    }

    @NotNull
    @Override
    public final String toString() {
        return "Running";
    }

    @Override
    @NotNull final MediaObject.State id() {
        return MediaObject.State.RUNNING;
    }
}
