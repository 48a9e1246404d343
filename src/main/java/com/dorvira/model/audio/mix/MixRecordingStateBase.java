/*
 * Base for the states of a MixRecordingEngine. mixer() casts the state machine back to the engine,
 * and error() moves that engine into a MixRecordingStateError that carries the code and message.
 */
package com.dorvira.model.audio.mix;

import com.dorvira.model.audio.base.PlaybackStateBase;

import org.jetbrains.annotations.NotNull;

abstract class MixRecordingStateBase extends PlaybackStateBase {
    MixRecordingStateBase(MixRecordingEngine player) {
        super(player);
    }

    @NotNull
    MixRecordingEngine mixer() {
        return (MixRecordingEngine) mStateMachine;
    }

    @Override
    public void error(int errorCode, String errorString) {
        transition(new MixRecordingStateError(mixer(), errorCode, errorString));
    }

    void transition(@NotNull MixRecordingStateBase state) {
        mixer().transition(state);
    }
}
