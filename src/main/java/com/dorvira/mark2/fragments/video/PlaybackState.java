package com.dorvira.mark2.fragments.video;

/**
 * States VideoPlaybackManager reports to its listener. FINISHED is always followed at once by
 * IDLE.
 */
enum PlaybackState {
	MPS_IDLE, // initial state
	MPS_FINISHED,
	MPS_PREPARING, // request to preparing
	MPS_PREPARED, // already prepared
	MPS_STARTED,
	MPS_PAUSED,
	MPS_ERROR
}
