/*
 * Error state of a MixRecordingEngine, reported with the id ERROR. Entering it passes the stored
 * code and message to the engine's doOnError and returns true. toString gives the fixed label
 * "Error".
 */
package com.dorvira.model.audio.mix;

import com.dorvira.model.audio.base.PlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class MixRecordingStateError extends MixRecordingStateBase {
    private final String mError;
    private final int mErrorCode;

    MixRecordingStateError(MixRecordingEngine player, int errorCode, String error) {
        super(player);
        mError = error;
        mErrorCode= errorCode;
    }

    @NotNull
    @Override
    public PlaybackEngineBase.PlaybackState id() {
        return PlaybackEngineBase.PlaybackState.ERROR;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Error";
    }

    @Override
    public final boolean enter() {
        mixer().doOnError(mErrorCode, mError);
        return true;
    }
}
