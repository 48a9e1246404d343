/*
 * Plays one audio file or stream through an Android MediaPlayer and reports its progress to the
 * Player base. The constructor creates the MediaPlayer and routes its completion, error, prepared
 * and info callbacks to one MediaPlayerListener, which turns them into prepared(), stopped() and
 * error() calls. The do* methods carry out the base's prepare, start, stop, release, seek and
 * query requests. onInfo counts and times slow buffering and turns it into a bandwidth error.
 */
package com.dorvira.model.audio.base;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.media.audio.base.Player;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class AndroidAudioPlayer extends Player {

  protected @NotNull MediaPlayer mMediaPlayer;
  protected @NotNull MediaPlayerListener mMediaPlayerListener;
  /**
   * When false, onInfo only logs, and no buffering error is raised.
   */
  protected boolean throwErrorOnSlowBuffering = true;

  public AndroidAudioPlayer(DorviRaMediaObject.Listener listener, DorviRaAudioEngine.AudioFormat playFormat, String playFilename) {
    super(listener, playFormat, playFilename);
    this.mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // The listener is built through the overridable createListener, so a subclass can replace the
    // handler before it is registered for all four callbacks.
    mMediaPlayerListener = createListener();
    mMediaPlayer.setOnCompletionListener(mMediaPlayerListener);
    mMediaPlayer.setOnErrorListener(mMediaPlayerListener);
    mMediaPlayer.setOnPreparedListener(mMediaPlayerListener);
    mMediaPlayer.setOnInfoListener(mMediaPlayerListener);
  }

  protected MediaPlayerListener createListener() { return new MediaPlayerListener(); }

  protected class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    /**
     * Counts 703 infos until a reset timer clears it; reaching exactly kNumBufferingErrorsTillFail
     * raises a bandwidth error at once.
     */
    protected int mBufferingErrors = 0;
    private static final int kNumBufferingErrorsTillFail = 3;
    /**
     * Milliseconds, used both as the wait before a stalled buffer is reported and as the delay
     * after buffering ends before the count returns to zero.
     */
    private static final int kBufferingErrorReset = 4 * 1000;
    private Timer mWaitingToFillBufferTimer;

    @Override public void onCompletion(MediaPlayer mediaPlayer) {
      // Callbacks are ignored unless they come from this instance's own MediaPlayer.
      if (mediaPlayer == mMediaPlayer) {
        stopped(true);
      }
    }

    @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      if (mMediaPlayer == mediaPlayer) {
        // For MEDIA_ERROR_UNKNOWN the extra code decides the outcome: a system error means the
        // source cannot be opened, and an I/O error counts as low bandwidth. Every other
        // combination reports code 0 with the raw what and extra numbers.
        switch(what) {
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            switch (extra) {
              case MediaPlayer.MEDIA_ERROR_SYSTEM:
                error(DorviRaAudioEngine.ERROR_INVALID_SOURCE, "We can't open this source");
                break;
              case MediaPlayer.MEDIA_ERROR_IO:
                error(DorviRaAudioEngine.ERROR_NOT_ENOUGH_BANDWIDTH, "Not enough bandwidth to stream");
                break;
              default:
                error(0, what + " " + extra);
                break;
            }
            break;
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
          default:
            error(0,what + " " + extra);
            break;
        }
      }
      // Returning false tells MediaPlayer the error was not handled, so it then calls
      // onCompletion, which reports stopped(true).
      return false;
    }

    @Override public void onPrepared(MediaPlayer mediaPlayer) {
      // mPrepared keeps prepared() from being reported twice.
      if (mediaPlayer == mMediaPlayer && !mPrepared) {
        DorviRaLog.i(DorviRaEngine.LOG_MEDIA, "Android Audio Player the media player is PREPARED");
        prepared();
      }
    }

    @Override public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
      if (mMediaPlayer == mediaPlayer) {
        DorviRaLog.e(DorviRaEngine.LOG_MEDIA, "Info: " + what + " " + extra);
        if (throwErrorOnSlowBuffering) {
          switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
              // Buffering has recovered, so the pending stall report is cancelled, and a one-shot
              // timer clears the count after kBufferingErrorReset ms; that timer cancels itself so
              // its thread ends.
              if (mWaitingToFillBufferTimer != null) {
                mWaitingToFillBufferTimer.cancel();
              }
              final Timer resetTimer = new Timer();
              resetTimer.schedule(new TimerTask() {
                @Override public void run() {
                  mBufferingErrors = 0;
                  resetTimer.cancel();
                }
              }, kBufferingErrorReset);
            } break;
            // network bandwidth info
            case 703: {
              // Example: if buffering ends and restarts three times within 4000 ms, the reset
              // timers have not fired yet, so the count goes 1, 2, 3 and the third start reports
              // the error at once. Each start also replaces the stall timer, which reports the
              // same error if buffering has not ended 4000 ms later.
              mBufferingErrors++;
              if (mWaitingToFillBufferTimer != null) {
                mWaitingToFillBufferTimer.cancel();
              }
              mWaitingToFillBufferTimer = new Timer();
              mWaitingToFillBufferTimer.schedule(new TimerTask() {
                @Override public void run() {
                  if (mWaitingToFillBufferTimer != null) {
                    mWaitingToFillBufferTimer.cancel();
                  }
                  error(DorviRaAudioEngine.ERROR_NOT_ENOUGH_BANDWIDTH, "Not enough bandwidth to stream");
                }
              }, kBufferingErrorReset);
              if (mBufferingErrors == kNumBufferingErrorsTillFail) {
                if (mWaitingToFillBufferTimer != null) {
                  mWaitingToFillBufferTimer.cancel();
                }
                error(DorviRaAudioEngine.ERROR_NOT_ENOUGH_BANDWIDTH, "Not enough bandwidth to stream");
              }
            } break;
            default:
              break;
          }
        }
      }
      return false;
    }
  }

  /**
   * Returns true once prepareAsync is queued; readiness arrives later through onPrepared.
   * Streaming names are parsed and opened as a Uri with the app context, others as a path.
   */
  @Override protected synchronized boolean doPrepare() {
    boolean result = false;
    try {
      if (mPlayFormat == DorviRaAudioEngine.AudioFormat.STREAMING) {
        mMediaPlayer.setDataSource(DorviRaEngine.engine().context(), Uri.parse(mPlayFilename));
      } else {
        mMediaPlayer.setDataSource(mPlayFilename);
      }
      mMediaPlayer.prepareAsync();
      result = true;
    } catch (IOException e) {
      e.printStackTrace();
      error(DorviRaAudioEngine.ERROR_INVALID_SOURCE, "Could not set source for media player");
      // A local file that cannot be set as the source is deleted after the error is reported.
      File file = new File(mPlayFilename);
      if (file.exists()) {
        file.delete();
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }

    return result;
  }

  @Override protected synchronized void doStart() {
    try {
      mMediaPlayer.start();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    started();
  }

  @Override protected synchronized void doStop() {
    try {
      // A stopped MediaPlayer cannot start again until it is prepared, so this synchronous prepare
      // restores the prepared state for the next doStart.
      mMediaPlayer.stop();
      mMediaPlayer.prepare();
    } catch (IOException e) {
      e.printStackTrace();
      error(DorviRaAudioEngine.ERROR_PLAYER_CANNOT_PREPARE, e.toString());
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    // stopped(false) is sent whatever the outcome, unlike the true that onCompletion passes at the
    // natural end.
    stopped(false);
  }

  @Override protected synchronized void doRelease() {
    try {
      mMediaPlayer.release();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override protected long doDuration() {
    long duration;
    try {
      // Milliseconds; 0 is returned when the player's state does not allow the query.
      duration = mMediaPlayer.getDuration();
    } catch (IllegalStateException e) {
      e.printStackTrace();
      duration = 0l;
    }
    return duration;
  }

  @Override protected long doPosition() {
    long position;
    try {
      position = mMediaPlayer.getCurrentPosition();
    } catch (IllegalStateException e) {
      e.printStackTrace();
      position = 0l;
    }
    return position;
  }

  @Override protected synchronized void doSetPosition(long position) {
    try {
      // seekTo takes int milliseconds, so the long position is narrowed.
      mMediaPlayer.seekTo((int) position);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override @NotNull public String toString() {
    return "Android Audio Player";
  }
}
