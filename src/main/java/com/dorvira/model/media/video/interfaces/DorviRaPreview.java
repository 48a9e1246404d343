/*
 * Preview contract: start, stop, release it, and hand its camera to a MediaRecorder.
 */
package com.dorvira.model.media.video.interfaces;

import android.media.MediaRecorder;

public interface DorviRaPreview {
    void start();

    void stop();

    void setRecorder(MediaRecorder recorder);

    void release();

    interface Listener
    {
        void onError(String errMsg);
    }
}
