/*
 * Base state machine for audio players and recorders. Each public request (prepare, start, stop,
 * release, position, duration) is forwarded to the current MediaStateBase, which either
 * transitions or reports an illegal state. Subclasses implement the do* hooks that touch the real
 * audio. When the audio layer finishes a step, they call prepared(), started() or stopped(), which
 * drives the next transition. Start and stop are queued on one shared single-thread executor,
 * listener callbacks run on a shared pool of six threads, and mSyncObject serialises state access
 * within one object.
 */
package com.dorvira.model.media.audio.base;

import com.dorvira.model.FSM.FSM;
import com.dorvira.model.FSM.FSMState;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;

import java.io.InvalidObjectException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

abstract class MediaObject extends FSM implements DorviRaMediaObject {
	/**
	 * Shared by every media object, and all its threads are named "audio library". Because several
	 * threads take tasks, two callbacks from one object can run concurrently or finish out of
	 * order.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(6,new AudioEngineThreadFactory());
	/**
	 * Runs start and stop transitions one at a time, in the order they were requested.
	 */
	private static final ExecutorService mTransitionExecutor = Executors.newSingleThreadExecutor(new AudioEngineThreadFactory());
	@NotNull
	DorviRaMediaObject.Listener mListener = null;
	/**
	 * Stops onPrepared from firing twice. prepare() clears it to open a new cycle, and
	 * doOnPrepared sets it after queuing the notification.
	 */
	protected boolean mPrepared = false;
	private final Object mSyncObject = new Object();

	MediaObject(Listener listener) {
		super();
		// Every object starts in Uninitialised, whose prepare() is the only path into Preparing.
		setInitialState(stateUninitialised());
		mListener = listener;
	}

	final MediaStateBase state() {
		// Reads mState under the lock inherited from FSM, so that a transition made on another
		// thread is seen in full.
		synchronized (iStateSyncObject) {
			return (MediaStateBase)mState;
		}
	}
	
	State stateEnum() {
		return state().id();
	}
	
	protected static void execute(Runnable run)
	{
		mExecutor.execute(run);
	}
	
	/**
	 * Each factory returns a new state object. Player and Recorder override stateRunning and
	 * stateStopping, so the shared states end in Prepared for a player or in Finished for a
	 * recorder.
	 */
	final MediaStateBase stateUninitialised() {
        return new MediaStateUninitialised(this);
    }

    protected final MediaStateBase statePreparing() {
        return new MediaStatePreparing(this);
    }

    final MediaStateBase statePrepared() {
        return new MediaStatePrepared(this);
    }

    public MediaStateBase stateStarting() {
    	return new MediaStateStarting(this);
    }
    
    MediaStateBase stateRunning() {
    	return new MediaStateRunning(this);
    }

    MediaStateBase stateStopping() {
        return new MediaStateStopping(this);
    }

    public final MediaStateBase stateFinished() {
        return new MediaStateFinished(this);
    }

    public final MediaStateBase stateReleased() {
        return new MediaStateReleased(this);
    }

    @Override
    public FSMState stateError(int errorCode, String errorString) {
        return new MediaStateError(this, errorCode, errorString);
    }
    
	@Override
	public final void prepare() {
		synchronized (mSyncObject) {
			// Cleared before the state call so that the next entry into Prepared notifies the
			// listener again.
			mPrepared = false;
			state().prepare();
		}
	}

	@Override
	public final void start() {
		synchronized (mSyncObject){
			// The state change runs on the transition thread in call order, so start() may return
			// before the state changes; the inner lock serialises it with other calls.
			mTransitionExecutor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (mSyncObject) {
						state().start();
					}
				}
			});
		}
	}

	@Override
	public final void stop() {
		synchronized (mSyncObject){
			// Same as start(): the transition happens later on the transition thread.
			mTransitionExecutor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (mSyncObject) {
						state().stop();
					}
				}
			});
		}
	}

	@Override
	public final void release() {
		synchronized (mSyncObject) {
			synchronized (mSyncObject) {
				state().release();
			}
		}
	}

	@Override
	public final long position() {
		synchronized (mSyncObject) {
			return state().position();
		}
	}

	@Override
	public final long duration() {
		synchronized (mSyncObject) {
			return state().duration();
		}
	}

	@Override
	public boolean isPrepared() {
		// Counts Starting as prepared, unlike isInitialised. It also excludes Stopping and
		// Finished, which isInitialised accepts.
		return stateEnum() == State.PREPARED || stateEnum() == State.STARTING || stateEnum() == State.RUNNING;
	}

	/**
	 * Uses instanceof, so subtype states such as PlayStateRunning and RecordStateStopping also
	 * match. Player.setPosition depends on this check.
	 */
	final boolean isInitialised() {
		return state() instanceof MediaStatePrepared 
				|| state() instanceof MediaStateRunning 
				|| state() instanceof MediaStateStopping 
				|| state() instanceof MediaStateFinished;
	}

	protected abstract boolean doPrepare();

	protected abstract void doStart();

	protected abstract void doStop();

	protected abstract long doPosition();
	
	protected abstract long doDuration();
	
	/**
	 * Called when Released is entered, to tell the registered engine so it can drop its cached
	 * reference. If no engine was created, the exception is printed and enter still returns true.
	 */
	protected void doRelease()
	{
		try {
			AudioEngine.engine().onAudioObjectReleased(this);
		} catch (InvalidObjectException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void doOnError(final int errorCode, final String error) {
		// The listener runs on a pool thread, outside mSyncObject.
		execute(new Runnable() {
			public void run() {
				mListener.onError(errorCode, error);
			}
		});
	}

	/**
	 * Called by a subclass when the audio layer reports a stop, with completed passed on to
	 * onStopped. Only Running and Stopping act on it; the base stopped() ignores it in every other
	 * state.
	 */
	protected final void stopped(boolean completed) {
		synchronized (mSyncObject) {
			state().stopped(completed);
		}
	}

	/**
	 * Called by a subclass once audio has started. Only Starting accepts it, and every other state
	 * reports a fatal illegal state.
	 */
	protected final void started() {
		synchronized (mSyncObject) {
			state().started();
		}
	}

	/**
	 * Preparing moves to Prepared; Prepared and Released ignore the call; every other state
	 * reports a fatal illegal state.
	 */
	protected void prepared() {
		synchronized (mSyncObject) {
			state().prepared();
		}
	}
	
	public void doOnStopped(final boolean completed) {
		execute(new Runnable() {
			public void run() {
				mListener.onStopped(completed);
			}
		});
	}

	public void doOnStarted() {
		execute(new Runnable() {
			public void run() {
				mListener.onStarted();
			}
		});
	}

	/**
	 * Example: prepare() followed by prepared() enters Prepared and fires onPrepared once. A
	 * player that stops returns to Prepared, but mPrepared is still true, so the listener is not
	 * told again until prepare() clears the flag.
	 */
	public void doOnPrepared() {
		synchronized (mSyncObject){
			if (!mPrepared) {
				execute(new Runnable() {
					@Override
					public void run() {
						mListener.onPrepared();
					}
				});
				mPrepared = true;
			}
		}
	}

    /**
     * One value per state class; subtype states such as PlayStateRunning report their parent's
     * value.
     */
    public enum State {UNINITIALISED, PREPARING, PREPARED, STARTING, RUNNING, STOPPING, FINISHED, RELEASED, ERROR}

	private static class AudioEngineThreadFactory implements ThreadFactory {

		@Override
		@NotNull
		public Thread newThread(@NotNull Runnable r) {
			return new Thread(r, "audio library");
		}
	}
}
