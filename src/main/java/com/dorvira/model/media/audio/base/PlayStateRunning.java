/*
 * Player variant of Running. After notifying onStopped, it returns to Prepared, so the same player
 * can be started again without a new prepare().
 */
package com.dorvira.model.media.audio.base;

class PlayStateRunning extends MediaStateRunning {

    PlayStateRunning(MediaObject mediaObject) {
        super(mediaObject);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    final void stopped(boolean completed) {
        super.stopped(completed);
        audioFSM().transition(audioFSM().statePrepared());
    }
}
