/*
 * Drives a MediaPlayer for one video URL on a given surface and passes its events to a
 * VideoPlaybackListener. The constructor registers for seven player callbacks, sets the source and
 * display, enters PREPARING and prepares asynchronously; onPrepared then reports the duration and
 * calls start, which moves to STARTED and starts a timer that reports the position. setState
 * tracks the PlaybackState and notifies the listener only on a real change. destroy stops the
 * timer, detaches every callback and releases the player, leaving the player and listener fields
 * null.
 */
package com.dorvira.mark2.fragments.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dorvira.mark2.MyApplication;
import com.dorvira.model.io.Analytics;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class VideoPlaybackManager
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mMediaPlayer;
    private static final int PROGRESS_UPDATE_INTERVAL = 100; //ms

    private Timer mProgressTimer = null;
    private VideoPlaybackListener mListener;
    /**
     * Starts as null, so the first setState call always notifies the listener.
     */
    private PlaybackState mState;

    /**
     * An IOException from setDataSource is printed and reported as ERROR, and prepareAsync is skipped.
     */
    public VideoPlaybackManager(VideoPlaybackListener listener, SurfaceHolder mSurface, String videoUrl) {
        mListener = listener;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mMediaPlayer.setDataSource(MyApplication.getContext(), Uri.parse(videoUrl));
            mMediaPlayer.setDisplay(mSurface);
        } catch (IOException e) {
            e.printStackTrace();
            setState(PlaybackState.MPS_ERROR, "Error: " + e.getMessage());
            return;
        }
        setState(PlaybackState.MPS_PREPARING);
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        mListener.onBufferUpdate(i);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion that follows an error is ignored so ERROR remains the reported state;
        // otherwise the listener sees FINISHED and then IDLE.
        if (mState != PlaybackState.MPS_ERROR) {
            setState(PlaybackState.MPS_FINISHED);
            setState(PlaybackState.MPS_IDLE);
        }
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        Analytics.bundleScreenActionEvent("Error", "Type", "Playback", "Id", i, "Extra", i1, "Message", Log.getStackTraceString(new Exception()));
        stopProgress();
        setState(PlaybackState.MPS_ERROR, "Error: " + i + ", " + i1);
        // Returning false makes MediaPlayer call onCompletion next, which is why onCompletion
        // checks for the ERROR state.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.MPS_PREPARED);
        mListener.setDuration(mediaPlayer.getDuration());
        // Playback starts without a caller, since start finds the state at PREPARED.
        this.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
        mListener.setVideoSize(i, i1);
    }


    private void startProgress() {
        // don't start progress if already started
        if (mProgressTimer != null)
            return;

        mProgressTimer = new Timer();
        TimerTask mProgressTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; locking the manager matches the synchronized destroy,
                // so the player is not read while destroy releases and nulls it.
                synchronized (VideoPlaybackManager.this) {
                    if (mListener != null && mMediaPlayer != null)
                        mListener.onProgress(mMediaPlayer.getCurrentPosition());
                }
            }
        };
        // No initial delay and a 100 ms period give about ten onProgress calls per second.
        mProgressTimer.schedule(mProgressTimerTask, 0, PROGRESS_UPDATE_INTERVAL);
    }

    private void stopProgress() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
        }
    }

    public PlaybackState getState() {
        return mState;
    }

    private void setState(PlaybackState newState) {
        setState(newState, null);
    }

    private void setState(PlaybackState newState, String data) {
        // Repeating the current state is dropped, so the listener hears each state once per
        // change.
        if (newState != mState) {
            mState = newState;
            mListener.onPlaybackStateChanged(mState, data);
        }
    }

    public synchronized void destroy() {
        stopProgress();
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnInfoListener(null);
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.setOnVideoSizeChangedListener(null);
        mMediaPlayer.release();
        mMediaPlayer = null;
        mListener = null;
    }

    public void start() {
        // Only PREPARED and PAUSED lead to a start; in any other state the call does nothing.
        switch (mState) {
            case MPS_PREPARED:
            case MPS_PAUSED:
                mMediaPlayer.start();
                setState(PlaybackState.MPS_STARTED);
                startProgress();
                break;
        }
    }
}
