/*
 * Base for playback states: any playback event that a state does not override counts as a fatal
 * illegal state. Through error(), that moves the engine to the state returned by stateError with
 * code ERROR_ILLEGAL_STATE. Queries return zero by default.
 */
package com.dorvira.model.audio.base;

import com.dorvira.model.FSM.FSMState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaybackStateBase extends FSMState {

  protected PlaybackStateBase(@NotNull PlaybackEngineBase player) {
    super(player);
  }

  public @Nullable abstract PlaybackEngineBase.PlaybackState id();

  @Override public void leave() {

  }

  public void internalPlay() {
    onFatalIllegalState();
  }

  public void internalPause() {
    onFatalIllegalState();
  }

  public void preparePlayback() throws IllegalStateException {
    onFatalIllegalState();
  }

  /**
   * The queries default to zero and setPosition does nothing unless a state overrides them.
   */
  public long duration() { return 0l; }
  public long position() { return 0l; }
  public float volume() { return 0f; }
  public void setPosition(long position) {}

  public void playbackStarted() throws IllegalStateException {
    onFatalIllegalState();
  }

  public void playbackPrepared() throws IllegalStateException {
    onFatalIllegalState();
  }

  public void playbackStopped(boolean completed) throws IllegalStateException {
    onFatalIllegalState();
  }

  protected @NotNull PlaybackEngineBase player() {
    return (PlaybackEngineBase) mStateMachine;
  }

  @Override public void error(int error, String errorString) {
    // stateError must return a PlaybackStateBase, or this cast throws ClassCastException.
    transition((PlaybackStateBase) player().stateError(error,errorString));
  }

  protected void transition(@NotNull PlaybackStateBase state) { player().transition(state); }
}
