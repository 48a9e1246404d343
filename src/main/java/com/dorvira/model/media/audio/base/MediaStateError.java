/*
 * State entered on any error. Entering it passes the code and text to the listener through
 * doOnError on the pool, and entry always succeeds. Every other request falls back to
 * MediaStateBase, so only release() or another error leaves this state.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.FSM.FSMError;

import org.jetbrains.annotations.NotNull;

class MediaStateError extends MediaStateBase implements FSMError {
    MediaStateError(MediaObject stateMachine, int errorCode, String error) {
        super(stateMachine);
        mErrorString = error;
        mErrorCode = errorCode;
    }

    @Override
    public
    final boolean enter() {
        mStateMachine.doOnError(mErrorCode, mErrorString);
        return true;
    }

    @Override
    @NotNull MediaObject.State id() {
        return MediaObject.State.ERROR;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Error";
    }
}
