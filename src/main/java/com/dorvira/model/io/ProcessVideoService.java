/*
 * Runs video processing on the IntentService worker thread while exposing a binder for progress
 * callbacks. startProcessing packs the input files, output name and watermark asset into an
 * intent, which onHandleIntent unpacks to build a VideoProcessor. The processor's listener
 * forwards each event both to the binder, which adds timing and video length, and to a progress
 * notification. A bound client sets a ProcessVideoListener on the binder and may call
 * cancelProcessing, which reaches the processor held in a field.
 */
package com.dorvira.model.io;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;

import java.util.Date;

public class ProcessVideoService extends IntentService {

    private static final int NOTIFICATION_ID = 0;
    private static final String ACTION_PROCESS = "com.dorvira.mark2.action.PROCESS";

    private static final String EXTRA_OUTPUT_FILENAME = "com.dorvira.mark2.extra.EXTRA_OUTPUT_FILENAME";
    private static final String EXTRA_WATERMARK_ASSET_NAME = "com.dorvira.mark2.extra.EXTRA_WATERMARK_ASSET_NAME";
    private static final String EXTRA_VIDEO_FILENAMES = "com.dorvira.mark2.extra.EXTRA_VIDEO_FILENAMES";

    private VideoProcessor processor;

    public interface ProcessVideoListener {
        void onStarted();

        void onProgress(int progress);

        void onFinished(String newFilename, String thumbFilename, boolean success, long elapsedTime, long videoLengthMillis, String errorMessage);

        void onCancel(long elapsedTime, long videoLengthMillis, int progress);
    }

    public static void startProcessing(Context context, String[] videoFileNames, String outputFileName, String watermarkAsset) {
        Intent intent = new Intent(context, ProcessVideoService.class);
        intent.setAction(ACTION_PROCESS);
        intent.putExtra(EXTRA_OUTPUT_FILENAME, outputFileName);
        intent.putExtra(EXTRA_WATERMARK_ASSET_NAME, watermarkAsset);
        intent.putExtra(EXTRA_VIDEO_FILENAMES, videoFileNames);
        context.startService(intent);

    }

    /**
     * Bridges processor events to one listener set by a bound client. Events arriving before
     * setListener are not forwarded, but they still update start time and progress.
     */
    public class ProcessVideoBinder extends Binder {
        private ProcessVideoListener mListener;
        long mStartTime;
        double mVideoLengthSecs;
        int mProgress = 0;

        public void setListener(ProcessVideoListener listener) {
            mListener = listener;
        }

        public void onStarted() {
            // Wall-clock start in milliseconds, the base that elapsedTime subtracts.
            mStartTime = new Date().getTime();
            if (mListener != null) {
                mListener.onStarted();
            }
        }

        public void onDuration(double videoDuration) {
            mVideoLengthSecs = videoDuration;
        }

        public void onProgress(int progress) {
            mProgress = progress;
            if (mListener != null) {
                mListener.onProgress(progress);
            }
        }

        public void onFinished(String newFilename, String thumbFilename, boolean success, String errorMessage) {
            if (mListener != null) {
                // Duration is converted to milliseconds and rounded, e.g. 12.3456 seconds becomes
                // 12346.
                mListener.onFinished(newFilename, thumbFilename, success, elapsedTime(), Math.round(mVideoLengthSecs * 1000), errorMessage);
            }
        }

        public void onCancel() {
            if (mListener != null) {
                // Passes the last progress value received, so the client knows how far processing
                // got before cancelling.
                mListener.onCancel(elapsedTime(), Math.round(mVideoLengthSecs * 1000), mProgress);
            }
        }

        public void cancelProcessing() {
            // processor is null until handleStartProcessing has built one; until then the call
            // does nothing.
            if (processor != null) {
                processor.cancel();
            }
        }

        private long elapsedTime() {
            return new Date().getTime() - mStartTime;
        }
    }

    private ProcessVideoBinder mBinder;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public ProcessVideoService() {
        super("ProcessVideoService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS.equals(action)) {
                // Each space in the output path is prefixed with a backslash, e.g. my clip.mp4
                // becomes my\ clip.mp4.
                final String outputFileName = intent.getStringExtra(EXTRA_OUTPUT_FILENAME).replace(" ", "\\ ");
                final String watermarkAsset = intent.getStringExtra(EXTRA_WATERMARK_ASSET_NAME);
                final String[] videoFileNames = intent.getStringArrayExtra(EXTRA_VIDEO_FILENAMES);
                handleStartProcessing(videoFileNames, outputFileName, watermarkAsset);
            }
        }
    }

    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    /**
     * The notification manager and builder are created before the processor because its callbacks
     * use them through setProgress and setFinished.
     */
    private void handleStartProcessing(String[] videoFileNames, String outputFileName, String watermarkAsset) {
        mNotifyManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.preparing_video))
                .setContentText(getString(R.string.recording_being_prepared))
                .setSmallIcon(DorviRaEngine.engine().appIcon());

        processor = new VideoProcessor(this, videoFileNames, outputFileName, watermarkAsset, new VideoProcessor.VideoProcessorListener() {
            @Override
            public void onProcessStarted() {
                mBinder.onStarted();
            }

            @Override
            public void onComplete(String outFilename, String thumbFilename, String errorMessage) {
                // Reports success together with whatever error message the processor supplied.
                setFinished(outFilename, thumbFilename, true, errorMessage, false);
            }

            @Override
            public void onCancel() {
                setFinished(null, null, false, "", true);
            }

            @Override
            public void onProgress(int progress) {
                setProgress(progress);
            }

            @Override
            public void onError(String errorMessage, String description) {
                // The message is the description followed directly by the error message, with no
                // separator.
                setFinished(null, null, false, description + errorMessage, false);
            }

            @Override
            public void onDuration(double videoLengthSecs) {
                mBinder.onDuration(videoLengthSecs);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new ProcessVideoBinder();
    }

    /**
     * Every terminal event ends here. It notifies the client once, through either onCancel or
     * onFinished, removes the progress notification and stops the service.
     */
    private void setFinished(String outFilename, String thumbFilename, boolean success, String errorMessage, boolean wasCanceled) {
        if (wasCanceled) {
            mBinder.onCancel();
        } else {
            mBinder.onFinished(outFilename, thumbFilename, success, errorMessage);
        }
        mNotifyManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void setProgress(int progress) {
        mBinder.onProgress(progress);
        // The bar's maximum is DorviRaEngine.MAX_PROGRESS_INT, while the text shows the same value
        // as a percent, e.g. progress 40 shows 40%.
        mBuilder.setProgress(DorviRaEngine.MAX_PROGRESS_INT, progress, false);
        mBuilder.setContentText(progress + "%");
        // Reposts under the same id, so each update replaces the previous notification.
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
