/*
 * Runs a video through ProcessVideoService before it is uploaded. doProcessVideo starts processing
 * of the input files into the save path, then binds a handler that registers itself as the
 * service's listener. Pressing upload before processing ends only sets needsUploading. A
 * successful onFinished stores the thumbnail, marks the engine processed and runs the deferred
 * upload. Progress and the final result are forwarded to the optional
 * ProcessVideoRecordingListener, and release cancels processing and unbinds.
 */
package com.dorvira.model.audio.mix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.io.ProcessVideoService;

public class ProcessVideoRecordingEngine extends MixVideoRecordingEngine {
    private String[] mRecordingFilenames;
    private String mWatermarkAssetName;
    private ProcessVideoServiceHandler mProcessVideoServiceHandler;
    private boolean mIsProcessed = false;
    private boolean needsUploading = false;
    private String mSaveToPath;

    ProcessVideoRecordingListener mListener;

    public ProcessVideoRecordingEngine(Activity activity, ProcessVideoRecordingListener listener, Track track,
                                       String[] videoAndAudioFilenames, String saveToPath, String watermarkAssetFilename,
                                       boolean headsetUsed, long battleId) {
        // saveToPath becomes mRecordingFilename, so the processed output is the file that gets
        // uploaded. The raw inputs are kept only in mRecordingFilenames.
        super(activity, track, saveToPath, headsetUsed, battleId);
        mListener = listener;
        mRecordingFilenames = videoAndAudioFilenames;
        mWatermarkAssetName = watermarkAssetFilename;
    }

    public void doProcessVideo() {
        Context context = DorviRaEngine.engine().context();
        ProcessVideoService.startProcessing(context, mRecordingFilenames, mRecordingFilename, mWatermarkAssetName);

        mProcessVideoServiceHandler = new ProcessVideoServiceHandler();
        Intent intent = new Intent(context, ProcessVideoService.class);
        // BIND_AUTO_CREATE creates the service if needed. The handler receives events only after
        // onServiceConnected has set it as the binder's listener.
        context.bindService(intent, mProcessVideoServiceHandler, Context.BIND_AUTO_CREATE);
    }

    // The upload is deferred until processing has finished.
    @Override
    void doMixAndUpload() {
        needsUploading = true;
        // If processing has already succeeded, the upload starts now. Otherwise onFinished calls
        // this method again when processing succeeds.
        if(mIsProcessed) {
            super.doMixAndUpload();
        }
    }

    @Override
    public void release() {
        super.release();
        // The handler is created only by doProcessVideo, so that method must have run before
        // release.
        mProcessVideoServiceHandler.destroy();
    }

    public void removeListener(ProcessVideoRecordingListener listener) {
        // Clears the listener only if the caller passes the one currently held; any other argument
        // is ignored.
        if (mListener == listener) {
            mListener = null;
        }
    }

    public static abstract class ProcessVideoRecordingListener {
        public abstract void onProcessFinished(boolean success, String thumbFilename);

        public abstract void onProgress(int progress);
    }


    private class ProcessVideoServiceHandler implements ProcessVideoService.ProcessVideoListener, ServiceConnection {
        private ProcessVideoService.ProcessVideoBinder mBinder;


        public ProcessVideoServiceHandler() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onCancel(long processingTimeMillis, long videoLengthMillis, int progress) {
            // A cancellation is reported to the listener as a failure with no thumbnail.
            Analytics.sendScreenActionEvent("Process Cancelled",
                    "Processing Time", processingTimeMillis,
                    "Video Duration", videoLengthMillis,
                    "Progress", progress);
            if (mListener != null) {
                mListener.onProcessFinished(false, null);
            }
        }

        @Override
        public void onFinished(String filename, String thumbFilename, boolean success, long processingTimeMillis, long videoLengthMillis, String message) {
            if (success) {
                // The thumbnail and the processed flag are set before doMixAndUpload, so the
                // upload listener built there picks up this thumbnail.
                mThumbFilename = thumbFilename;
                mIsProcessed = true;
                if(needsUploading) {
                    doMixAndUpload();
                }
                Analytics.sendScreenActionEvent("Process Video",
                        "Processing Time", processingTimeMillis,
                        "Video Duration", videoLengthMillis,
                        "Message", message);
            } else {
                Analytics.sendScreenActionEvent("Error",
                        "Type", "Process",
                        "Message", message,
                        "Processing Time", processingTimeMillis,
                        "Video Duration", videoLengthMillis);

            }
            // The listener is told on both success and failure, after any deferred upload has been
            // started.
            if (mListener != null) {
                mListener.onProcessFinished(success, thumbFilename);
            }
        }

        @Override
        public void onProgress(int percentComplete) {
            if (mListener != null) {
                mListener.onProgress(percentComplete);
            }
        }


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (ProcessVideoService.ProcessVideoBinder) iBinder;
            mBinder.setListener(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBinder = null;
        }

        public void destroy() {
            // Processing is cancelled only while the binder is held. The service is unbound in
            // every case.
            if (mBinder != null) {
                mBinder.cancelProcessing();
                mBinder = null;
            }
            DorviRaEngine.engine().context().unbindService(this);
        }
    }




}
