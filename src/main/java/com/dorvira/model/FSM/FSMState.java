package com.dorvira.model.FSM;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import org.jetbrains.annotations.NotNull;

/**
 * A state belongs to the one machine given at construction. When enter() returns false, FSM builds
 * the error state from this state's mErrorCode and mErrorString, so set them before returning.
 */
public abstract class FSMState {

  protected final FSM mStateMachine;
  protected int mErrorCode;
  protected String mErrorString;

  protected FSMState(FSM player) {
    this.mStateMachine = player;
  }

  /** Called on entering a state.<br>
   * If false is returned the state machine moves to its error state, unless it is already in one.
   *
   * @return true if the state was entered. Otherwise false
   */
  public abstract boolean enter();

  /** Called on the current state before the state machine moves to a new state.
   */
  public abstract void leave();

  /**
   * Call this when the state does not know how to act
   */
  protected void onFatalIllegalState() throws IllegalStateException {
    // Goes through error(), which subclasses implement as a move to the error state; nothing is
    // thrown here.
    String errorString = "Illegal state : " + this.toString();
    error(FSM.ERROR_ILLEGAL_STATE, errorString);
  }

  /**
   * Only logs; the state machine stays where it is.
   */
  public void onNonFatalIllegalState() throws IllegalStateException {
    DorviRaLog.e(DorviRaEngine.LOG_MEDIA, illegalStateString());
  }

  @NotNull
  protected String illegalStateString() {
    return "Illegal state : " + this.toString();
  }

  String errorString() {
    return mErrorString;
  }

  int errorCode() { return mErrorCode; }

  /**
   * This should result in a move to the error state.<br>
   * Just a place holder for a transition call.
   *
   * @param error The error code
   * @param errorString The error description
   */
  public abstract void error(int error,String errorString);

  /**
   * This name should be safe to use in derived classes constructors as it shouldn't depend on class member initialisation
   *
   * @return Name of this instance
   */
  @Override
  public abstract String toString();
}
