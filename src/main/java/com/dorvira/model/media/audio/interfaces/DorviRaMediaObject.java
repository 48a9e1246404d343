/*
 * Common lifecycle for playable or recordable media: prepare, start, stop, release, and a listener
 * for errors, starts, stops and readiness.
 */
package com.dorvira.model.media.audio.interfaces;

public interface DorviRaMediaObject {
    void prepare();

    void start();

    void stop();

    void release();

    boolean isPrepared();

    long duration();

    long position();

    interface Listener {
        void onError(int errorCode, String error);

        void onStopped(boolean completed);

        void onStarted();

        void onPrepared();
    }
}
