// Stand-in for ExoPlayer r1's player (ExoPlayer r1 is not served by any registry): decodes nothing,
// but keeps the player's state (prepare, play/pause, seek, position, end) and reports its changes.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

final class StandInExoPlayer implements ExoPlayer {
    // Nothing is decoded, so no media duration is ever known: every prepared source lasts this
    // fixed stand-in duration.
    static final long DURATION_MS = 30000;

    // Listeners are called on the Looper of the thread that created the player (main if none).
    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    private TrackRenderer[] renderers;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private volatile boolean released;
    // The position was positionMs at clockMs. While playing and ready it advances with
    // SystemClock.elapsedRealtime() (elapsed wall-clock time; under Robolectric, the scheduler's
    // clock, the same one that runs the Handler that delivers the end).
    private long positionMs;
    private long clockMs;

    StandInExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        if (released) {
            return;
        }
        this.renderers = renderers;
        setState(STATE_PREPARING);
        // Nothing to load: the source is ready on the next turn of the Looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInExoPlayer.this) {
                    if (!released && state == STATE_PREPARING) {
                        setState(STATE_READY);
                    }
                }
            }
        });
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            synchronized (this) {
                setState(STATE_IDLE);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        for (Listener listener : listeners) {
                            listener.onPlayerError(e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (released) {
            return;
        }
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
            scheduleEndCheck();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        if (released) {
            return;
        }
        this.positionMs = Math.max(0, Math.min(DURATION_MS, positionMs));
        clockMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
    }

    @Override
    public synchronized void stop() {
        if (!released) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public synchronized void release() {
        holdPosition();
        released = true;
        state = STATE_IDLE;
        renderers = null;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return DURATION_MS;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!isAdvancing()) {
            return positionMs;
        }
        return Math.min(DURATION_MS, positionMs + SystemClock.elapsedRealtime() - clockMs);
    }

    @Override
    public synchronized int getBufferedPercentage() {
        // Nothing is fetched: a prepared source counts as wholly buffered.
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    private boolean isAdvancing() {
        return playWhenReady && state == STATE_READY;
    }

    private void holdPosition() {
        positionMs = getCurrentPosition();
        clockMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state != newState) {
            holdPosition();
            state = newState;
            notifyStateChanged();
            scheduleEndCheck();
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    for (Listener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, state);
                    }
                }
            }
        });
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (isAdvancing()) {
            handler.postDelayed(endCheck, DURATION_MS - getCurrentPosition());
        }
    }

    private synchronized void checkEnded() {
        if (released || !isAdvancing()) {
            return;
        }
        if (getCurrentPosition() >= DURATION_MS) {
            setState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }
}
