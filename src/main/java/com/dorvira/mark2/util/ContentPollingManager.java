/*
 * Runs one shared background timer that, while at least one listener is registered, asks every
 * registered listener to check for updates once a minute. addListener starts the timer when the
 * first listener arrives and removeListener stops it when the last one leaves, so the timer only
 * runs while someone is listening. Each tick prunes null entries under the list lock, copies the
 * list, and then calls the listeners outside the lock. The callbacks therefore run on the Timer's
 * own thread, not the UI thread.
 */
package com.dorvira.mark2.util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple auto-refresh content update manager.
 */
public class ContentPollingManager {

    /**
     * Used as both the initial delay and the period, so the first check happens one minute after
     * polling starts, not immediately.
     */
    private static final long POLL_TIME = 60000;//ms

    private static ContentPollingManager instance;

    private Timer mPollTimer = null;

    private ArrayList<ContentPollingListener> listeners = new ArrayList<>();

    /**
     * The polling state is checked before the add, so the first listener starts the timer. Adding
     * a listener that is already present neither duplicates it nor restarts the timer.
     */
    public static void addListener(ContentPollingListener listener) {
        synchronized (getInstance().listeners) {
            if(getInstance().listeners.size() == 0) {
                getInstance().startPolling();
            }
            if(!getInstance().listeners.contains(listener)) {
                getInstance().listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered is harmless, but if the list is already empty
     * this still calls stopPolling.
     */
    public static void removeListener(ContentPollingListener listener) {
        synchronized (getInstance().listeners) {
            getInstance().listeners.remove(listener);
            if(getInstance().listeners.size() == 0) {
                getInstance().stopPolling();
            }
        }
    }

    /**
     * Only called from the timer task while it holds the listeners lock. If the last entry was
     * null, this cancels the running Timer from inside its own task, so no further ticks happen.
     */
    private void removeListener(int index) {
        listeners.remove(index);
        if(getInstance().listeners.size() == 0) {
            getInstance().stopPolling();
        }
    }

    /**
     * The instance is created lazily on first use, and every public entry point goes through here.
     */
    private static ContentPollingManager getInstance() {
        if (instance == null) {
            instance = new ContentPollingManager();
        }
        return instance;
    }

    /**
     * stopPolling runs first so that a restart never leaves an old timer running alongside the new
     * one.
     */
    private void startPolling() {
        stopPolling();
        mPollTimer = new Timer();
        mPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int i;
                ArrayList<ContentPollingListener> snapshot;
                synchronized (listeners) {
                    // For example, with [A, null, B], index 1 is removed, giving [A, B], and i
                    // drops back to 1 so that B is still checked.
                    for(i=0; i<listeners.size(); i++) {
                        ContentPollingListener listener = listeners.get(i);
                        if(listener == null) {
                            //Drop the null listener and revisit this index.
                            ContentPollingManager.this.removeListener(i);
                            i--;
                        }
                    }
                    // Calling listeners on this copy means a listener can add or remove listeners
                    // inside checkForUpdates without changing the list being iterated or blocking
                    // on the lock.
                    snapshot = new ArrayList<>(listeners);
                }
                for (ContentPollingListener listener : snapshot) {
                    listener.checkForUpdates();
                }
            }
        }, POLL_TIME, POLL_TIME);
    }

    public void stopPolling() {
        if (mPollTimer != null) {
            mPollTimer.cancel();
            mPollTimer = null;
        }
    }

    public interface ContentPollingListener {

        public void checkForUpdates();
    }


}
