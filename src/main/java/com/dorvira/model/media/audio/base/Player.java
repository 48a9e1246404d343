/*
 * Base class for players. It keeps the file and format to play and swaps in PlayStateRunning and
 * PlayStateStopping, so a stopped play returns to Prepared. It forwards setPosition to the
 * subclass only in an initialised state.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaPlayer;

import org.jetbrains.annotations.NotNull;

public abstract class Player extends MediaObject implements DorviRaPlayer {
	/**
	 * Files to play
	 */
	protected final DorviRaAudioEngine.AudioFormat mPlayFormat;
	protected final String mPlayFilename;

	protected Player(DorviRaMediaObject.Listener listener,
					 final DorviRaAudioEngine.AudioFormat playFormat, final String playFilename) {
		super(listener);
		mPlayFormat = playFormat;
		mPlayFilename = playFilename;
	}

	protected abstract void doSetPosition(final long position);

	@Override
	@NotNull
	MediaStateBase stateRunning() {
		return new PlayStateRunning(this);
	}

	@Override
	@NotNull
    MediaStateBase stateStopping() {
		return new PlayStateStopping(this);
	}

    /**
     * Seeks in Prepared, Running, Stopping or Finished, as checked by isInitialised. In
     * Uninitialised, Preparing, Starting, Released or Error it reports a non-fatal illegal state
     * instead of seeking.
     */
    @Override
    public final void setPosition(final long position) {
        if (isInitialised())
            doSetPosition(position);
        else
            state().onNonFatalIllegalState();
    }

	@Override
	@NotNull
	public String toString() {
		return "Player Base : " + state().toString();
	}
}
