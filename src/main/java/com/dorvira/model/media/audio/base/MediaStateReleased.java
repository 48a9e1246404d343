/*
 * Final state after release(). Entering it calls doRelease, which reports the release to the
 * engine. From then on, prepare, prepared, stop and release calls are ignored, and position and
 * duration read 0.
 */
package com.dorvira.model.media.audio.base;

import org.jetbrains.annotations.NotNull;

class MediaStateReleased extends MediaStateBase {
    MediaStateReleased(MediaObject mediaObject) {
        super(mediaObject);
    }

    @Override
    public
    final boolean enter() {
        // Because release() in this state does nothing, a second release() never reaches doRelease
        // again.
        audioFSM().doRelease();
        return true;
    }

    /**
     * start() and started() are not overridden here, so after release they still report a fatal
     * illegal state.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    final void prepare() {
        // Repeated attempts are allowed
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    final void prepared() {
        // Repeated attempts are allowed
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    final void stop() {
        // Repeated attempts are allowed
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    final void release() {
        // Repeated attempts are allowed
    }

    @Override
    final long duration() {
        return 0;
    }

    @Override
    final long position() {
        return 0;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Released";
    }

    @Override
    @NotNull MediaObject.State id() {
        return MediaObject.State.RELEASED;
    }
}
