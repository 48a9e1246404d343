package com.dorvira.model.FSM;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base state machine. setInitialState must run before any transition, because transition calls
 * leave() on the current state.
 */
public abstract class FSM {

  public static final int ERROR_ILLEGAL_STATE = 1;
  protected static final int ERROR_UNKNOWN = 0;

  protected FSMState mState;
  protected @NotNull final Object iStateSyncObject = new Object();

  protected FSM() {}

  protected synchronized void setInitialState(FSMState state) {
    mState = state;
  }

  @Override
  public abstract String toString();

  public abstract FSMState stateError(int error,String errorString);

  public void transition(@NotNull FSMState newState) {
    synchronized(iStateSyncObject) {
      // Moving to the same state instance does nothing: no leave, no enter and no log.
      if (this.mState != newState) {
        FSMState oldState = this.mState;
        oldState.leave();
        this.mState = newState;
        // Did not successfully enter state transition to error state
        if (!newState.enter()) {
          // recursive error state check
          if (!isInErrorState()) {
            // The error state takes the failing state's code and string. If the error state itself
            // fails enter, nothing further is tried, which stops recursion.
            this.mState = stateError(newState.errorCode(), newState.errorString());
            this.mState.enter();
          }
        }
        DorviRaLog.i(DorviRaEngine.LOG_FSM, "(" + super.toString() + ") : " + oldState.toString() + " -> " + this.mState.toString());
      }
    }
  }

  public abstract void doOnError(int code, String descr);

  @Nullable public String errorString() {
    if (isInErrorState()) {
      return mState.errorString();
    } else {
      return null;
    }
  }

  boolean isInErrorState() {
      return mState instanceof FSMError;
  }

  protected void error(int error, String errorString) {
    mState.error(error, errorString);
  }
}
