/*
 * Holds one process-wide engine instance and routes player creation to it. createAudioEngine
 * stores the instance, and engine() throws InvalidObjectException until that has happened; on
 * first use engine() also marks the instance initialised. createPlayer delegates to the stored
 * instance's doCreatePlayer rather than to this object, so a concrete subclass supplies the actual
 * player. Released media objects report back through onAudioObjectReleased, which clears the
 * matching cached reference.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaPlayer;
import com.dorvira.model.media.audio.interfaces.DorviRaRecorder;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AudioEngine implements DorviRaAudioEngine {
	/**
	 * Shared by every caller. engine() casts it to AudioEngine, so the object passed to
	 * createAudioEngine must be an AudioEngine subclass, or the cast throws ClassCastException.
	 */
	private static DorviRaAudioEngine mMyInstance = null;
	@Nullable
	private DorviRaRecorder mKaraokeRecorder;
	@Nullable
	private DorviRaPlayer mPlayer;
	@Nullable
	private DorviRaRecorder mRecorder;
	@Nullable
	private DorviRaPlayer mSynchronizedPlayers;
	private boolean mIsInitialised = false;

	@NotNull
	static AudioEngine engine() throws InvalidObjectException {
		if (null == mMyInstance) {
			throw new InvalidObjectException("Engine has not been created");
		}
		AudioEngine myThis = (AudioEngine) mMyInstance;
		if (!myThis.mIsInitialised)
			myThis.init();
		return myThis;
	}

	public static void createAudioEngine(DorviRaAudioEngine engine) {
		mMyInstance = engine;
	}

	@Override
	@NotNull
	public DorviRaPlayer createPlayer(DorviRaMediaObject.Listener listener, DorviRaAudioEngine.AudioFormat format,
			String filename) throws InvalidObjectException {
		// Goes through the registered instance rather than this, so calling createPlayer on any
		// AudioEngine reaches the same doCreatePlayer.
		return engine().doCreatePlayer(listener, format, filename);
	}

	@NotNull
	protected abstract DorviRaPlayer doCreatePlayer(DorviRaMediaObject.Listener listener,
													 DorviRaAudioEngine.AudioFormat format, String filename)
			throws InvalidObjectException;

	/**
	 * A KaraokeRecorder is also a Recorder, so it is caught by the first branch. A cached
	 * reference is cleared only when it is the very object released; releasing another object of
	 * the same type leaves it in place.
	 */
	public void onAudioObjectReleased(MediaObject releasedObject) {
		if (releasedObject instanceof KaraokeRecorder) {
			if (releasedObject == mKaraokeRecorder) {
				mKaraokeRecorder = null;
			}
		} else if (releasedObject instanceof Player) {
			if (releasedObject == mPlayer) {
				mPlayer = null;
			}
		} else if (releasedObject instanceof Recorder) {
			if (releasedObject == mRecorder) {
				mRecorder = null;
			}
		} else if (releasedObject instanceof SynchronizedPlayers) {
			if (releasedObject == mSynchronizedPlayers) {
				mSynchronizedPlayers = null;
			}
		}
	}

	private boolean init() {
		mIsInitialised = true;
		return true;
	}
}
