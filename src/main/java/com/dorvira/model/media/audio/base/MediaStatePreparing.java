/*
 * Runs the subclass's doPrepare on entry; when that succeeds, the state waits for the subclass to
 * call prepared() before moving to Prepared.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

public class MediaStatePreparing extends MediaStateBase {
    public MediaStatePreparing(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public boolean enter() {
        // Starts false so both failure paths return false: doPrepare reporting failure, or
        // UnsatisfiedLinkError from native code. Each failure leaves a message in mErrorString.
        // Any other throwable from doPrepare propagates out of enter().
        boolean result = false;
        try{
            if (!audioFSM().doPrepare())
            {
                mErrorString = "Could not preparePlayback media object";
            }
            else
                result = true;
        } catch (UnsatisfiedLinkError e){
            mErrorString = "Linker error";
        }

        return result;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public final void prepare() {
        // Repeated preparations are allowed
    }

    @Override
    final void prepared() {
        audioFSM().transition(audioFSM().statePrepared());
    }

    @Override
    final @NotNull MediaObject.State id() {
        return MediaObject.State.PREPARING;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Preparing";
    }
}
