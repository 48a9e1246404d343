/*
 * Recorder variant of Stopping. Once the subclass reports stopped(), the listener is notified and
 * the recorder moves to Finished, where only release() or error() apply.
 */
package com.dorvira.model.media.audio.base;

class RecordStateStopping extends MediaStateStopping {

    RecordStateStopping(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    final void stopped(boolean completed) {
        super.stopped(completed);
        audioFSM().transition(audioFSM().stateFinished());
    }
}
