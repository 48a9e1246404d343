/*
 * Recorder variant of Running. A stopped() callback notifies the listener and then moves to
 * Finished, where start() is illegal, so a recording cannot be restarted.
 */
package com.dorvira.model.media.audio.base;

class RecordStateRunning extends MediaStateRunning {
    RecordStateRunning(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    final void stopped(boolean completed) {
        super.stopped(completed);
        audioFSM().transition(audioFSM().stateFinished());
    }
}
