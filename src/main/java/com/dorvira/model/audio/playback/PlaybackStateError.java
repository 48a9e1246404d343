/*
 * Error state for a PlaybackEngine, reported with the id ERROR. On entry it passes the stored
 * error code and message to the player's doOnError and returns true. toString gives the fixed
 * label "Error".
 */
package com.dorvira.model.audio.playback;

import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.audio.base.PlaybackStateBase;

import org.jetbrains.annotations.NotNull;

class PlaybackStateError extends PlaybackStateBase {
    private final String iError;
    private final int iErrorCode;

    PlaybackStateError(PlaybackEngine player, int errorCode, String error) {
        super(player);
        iError = error;
        iErrorCode = errorCode;
    }

    @NotNull
    @Override
    public PlaybackEngineBase.PlaybackState id() {
        return PlaybackEngineBase.PlaybackState.ERROR;
    }

    @Override
    @NotNull
    public final String toString() {
        return "Error";
    }

    @Override
    public final boolean enter() {
        player().doOnError(iErrorCode, iError);
        return true;
    }
}
