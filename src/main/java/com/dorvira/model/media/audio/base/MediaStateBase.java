/*
 * Default behaviour for every media state. Any request a state does not override reports a fatal
 * illegal state. The exceptions are stopped(), which is ignored, and release() and error(), which
 * move to Released or Error from any state. Subclasses override only the calls that are legal for
 * them.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.FSM.FSMState;

import org.jetbrains.annotations.NotNull;

abstract class MediaStateBase extends FSMState {
    MediaStateBase(MediaObject mediaObject) {
        super(mediaObject);
    }

    /**
     * Every state is constructed with a MediaObject, so this cast holds for the states defined
     * here.
     */
    @NotNull
    MediaObject audioFSM() {
        return (MediaObject)mStateMachine;
    }

    @Override
    public void leave() {
    }

    void start() throws IllegalStateException {
        onFatalIllegalState();
    }

    void stop() throws IllegalStateException {
        onFatalIllegalState();
    }

    void stopped(boolean completed) throws IllegalStateException
    {
    }

    void started() throws IllegalStateException {
        onFatalIllegalState();
    }

    void prepare() throws IllegalStateException {
        onFatalIllegalState();
    }

    void prepared() throws IllegalStateException {
        onFatalIllegalState();
    }

    /**
     * The 0 is returned only if onFatalIllegalState returns instead of throwing.
     */
    long duration() {
        onFatalIllegalState();
        return 0;
    }

    long position() {
        onFatalIllegalState();
        return 0;
    }

    /**
     * Locks this state object, not mSyncObject; MediaObject.release() already holds that lock when
     * it gets here.
     */
    synchronized void release() {
        audioFSM().transition(new MediaStateReleased(audioFSM()));
    }

    abstract MediaObject.State id();
    @Override
    public final synchronized void error(int errorCode, String error) {
        audioFSM().transition(new MediaStateError(audioFSM(), errorCode, error));
    }
}
