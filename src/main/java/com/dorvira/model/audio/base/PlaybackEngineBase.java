/*
 * Base state machine for playback engines: it holds the activity and the audio data and exposes
 * the current state as a PlaybackStateBase. On error it clears the keep-screen-on flag, and for
 * low bandwidth it sets mForceLocalPlay.
 */
package com.dorvira.model.audio.base;

import android.app.Activity;
import android.view.WindowManager;

import com.dorvira.model.FSM.FSM;
import com.dorvira.model.data.database.DorviRaAudioDBData;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;

import org.jetbrains.annotations.NotNull;

public abstract class PlaybackEngineBase extends FSM {

  public enum PlaybackState {
    INVALID,
    UNINITIALISED,
    ERROR,
    WAITING_TO_PREPARE,
    FILES_LOADED,
    PREPARING_PLAYBACK,
    PLAYBACK_PREPARED,
    STARTING_PLAYBACK,
    PLAYING,
    STOPPING_PLAYBACK,
    FINISHED,
  }

  public interface Listener {

  }

  protected boolean mForceLocalPlay;

  protected final @NotNull Activity mActivity;
  protected final @NotNull DorviRaAudioDBData mData;

  protected PlaybackEngineBase(@NotNull Activity activity, @NotNull DorviRaAudioDBData data) {
    this.mForceLocalPlay = false;
    this.mActivity = activity;
    this.mData = data;
  }

  @NotNull
  protected PlaybackStateBase state() {
    // The state is read under iStateSyncObject, the same lock transition holds. The cast requires
    // every state set on this machine to be a PlaybackStateBase.
    synchronized(iStateSyncObject) {
      return (PlaybackStateBase) mState;
    }
  }

  public void release() {
    // Window flags must be changed on the UI thread, so the change is posted there.
    mActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  public static DorviRaAudioEngine.AudioFormat getFormat(String filename) {
    // Example: "song.mp3" yields "mp3"; a name with no dot passes the whole name to find.
    return DorviRaAudioEngine.AudioFormat.find(filename.substring(filename.lastIndexOf(".") + 1));
  }

  @Override public void doOnError(int error, String errorString) {
    release();
    switch(error) {
      // low bandwidth
      case DorviRaAudioEngine.ERROR_NOT_ENOUGH_BANDWIDTH:
        // Other error codes only release.
        mForceLocalPlay = true;
        break;
    }
  }
}
