/*
 * Entered by stop() from Running. Entry calls doStop, and the state waits for the subclass's
 * stopped(completed), which notifies the listener. A repeated stop() is non-fatal;
 * PlayStateStopping or RecordStateStopping supply the state that follows.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStateStopping extends MediaStateInitialised {
    public MediaStateStopping(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public
    final boolean enter() {
        audioFSM().doStop();
        return true;
    }
    
    @Override
    public final void stop() {
        onNonFatalIllegalState();
    }

    @Override
    void stopped(boolean completed) {
        audioFSM().doOnStopped(completed);
    }

    @NotNull
    @Override
    public
    final String toString() {
        return "Stopping";
    }

    @Override
    @NotNull
    MediaObject.State id() {
        return MediaObject.State.STOPPING;
    }
}
