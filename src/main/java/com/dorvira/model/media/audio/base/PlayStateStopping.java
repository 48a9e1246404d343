/*
 * Player variant of Stopping. stopped() returns to Prepared after notifying the listener. start()
 * during the stop goes straight to Starting and calls doStart without waiting for stopped().
 */
package com.dorvira.model.media.audio.base;

class PlayStateStopping extends MediaStateStopping {

    PlayStateStopping(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    final void start() {
        audioFSM().transition(audioFSM().stateStarting());
    }

    @Override
    final void stopped(boolean completed) {
        super.stopped(completed);
    	audioFSM().transition(audioFSM().statePrepared());
    }
}
