/*
 * Shared parent of Prepared, Starting, Running and Stopping, the states with live audio. They read
 * position and duration from the subclass hooks instead of reporting an illegal state.
 */
package com.dorvira.model.media.audio.base;

abstract class MediaStateInitialised extends MediaStateBase {
	MediaStateInitialised(MediaObject mediaObject) {
		super(mediaObject);
	}

	@Override
	final long duration() {
		return audioFSM().doDuration();
	}

	@Override
	final long position() {
		return audioFSM().doPosition();
	}
}
