/*
 * An Android bound service that uploads the logged-in user's recording and resumes the upload
 * after network loss. A caller binds, receives the UploadBinder and passes an UploadListener. The
 * binder starts an upload unless one is already running or the listener reports it done.
 * onConnected starts a two-second ConnectionTimer, onDisconnected cancels it, and only a
 * connection that lasts that long lets the timer task try the upload again. mUploading, mListener
 * and mTimer are guarded by the inherited mConnectionSyncObject, and a finished upload clears the
 * listener and stops the service.
 */
package com.dorvira.model.io;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.audio.mix.MixRecordingEngine;
import com.dorvira.model.data.notification.DorviRaNotification;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class UploadRecordingService extends DorviRaService
{
    /**
     * A Recording that also keeps the local audio filename it was uploaded from.
     */
    public class UploadedRecording extends Recording
    {
        private String mRecordingFilename;
        public UploadedRecording(@NotNull RecordingBean bean, @NotNull String audioFilename)
        {
            super(bean);
            mRecordingFilename = audioFilename;
        }

        @NotNull
        public String recordingFilename()
        {
            return mRecordingFilename;
        }
    }

    /**
     * A Timer that remembers whether cancel was called, so a task already waiting to run can see
     * that its own timer was cancelled. Calling schedule clears the flag again, and both overrides
     * are synchronized on the timer itself.
     */
    private class ConnectionTimer extends Timer
    {
        private boolean mIsCancelled;

        @Override
        public synchronized void cancel()
        {
            mIsCancelled = true;
            super.cancel();
        }

        @Override
        public synchronized void schedule(TimerTask task, long delay)
        {
            mIsCancelled = false;
            super.schedule(task, delay);
        }

        public boolean isCancelled()
        {
            return mIsCancelled;
        }
    }

    /**
     * Milliseconds the connection must stay up before an interrupted upload is resumed.
     */
    private static final long CONNECTIVITY_CONNECTION_TIMEOUT = 2000;
    private MixRecordingEngine.UploadListener mListener;
    private UploadBinder mBinder;
    private ConnectionTimer mTimer;
    private boolean mUploading = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mBinder = new UploadBinder();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancels any pending resume, so the timer task cannot start an upload after the service
        // is gone.
        synchronized (mConnectionSyncObject) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        DorviRaLog.e(DorviRaEngine.LOG_IO, "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks Android to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onConnected()
    {
        synchronized (mConnectionSyncObject) {
            DorviRaLog.e(DorviRaEngine.LOG_IO, "CONNECTED");
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Only resume the upload once the connection has stayed up for a while.
            final ConnectionTimer timer = new ConnectionTimer();
            mTimer = timer;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mConnectionSyncObject) {
                        // The task checks the timer it was created with, captured as timer rather
                        // than mTimer. A cancel that arrived while it waited for the lock
                        // therefore stops it.
                        if (!timer.isCancelled()) {
                            DorviRaLog.e(DorviRaEngine.LOG_IO, "REALLY CONNECTED!");
                            // Under Java's operator precedence, this resumes when wasInterrupted()
                            // is true, or when interrupted() is true with no upload running and a
                            // listener set. uploadRecording() then checks mUploading, mListener
                            // and hasUploaded() again on its own.
                            if (wasInterrupted() || interrupted() && !mUploading && (mListener != null)) {
                                mBinder.uploadRecording();
                            }
                        }
                    }
                }
            }, CONNECTIVITY_CONNECTION_TIMEOUT);
            super.onConnected();
        }
    }

    @Override
    public void onDisconnected()
    {
        synchronized (mConnectionSyncObject) {
            DorviRaLog.e(DorviRaEngine.LOG_IO, "DISCONNECTED");

            // A dropped connection within the two seconds cancels the pending resume check.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    protected void logDebug(@NotNull String message)
    {
        DorviRaLog.i(DorviRaEngine.LOG_DATA, message);
    }
    
    public class UploadBinder extends Binder
    {
        /**
         * The listener is stored before starting, so a later reconnect can retry with it if this
         * attempt fails.
         */
        public void uploadRecording(@NotNull MixRecordingEngine.UploadListener listener)
        {
            mListener = listener;
            uploadRecording();
        }

        private void uploadRecording()
        {
            synchronized (mConnectionSyncObject) {
                // Runs only when no upload is in flight, a listener is set and it has not already
                // uploaded. mUploading is set before subscribing, so a second call returns at
                // once.
                if (!mUploading && mListener != null && !mListener.hasUploaded()) {
                    try {
                        mUploading = true;

                        final Bundle notificationBundle = new Bundle();
                        try {
                            notificationBundle.putString("from", DorviRaEngine.engine().gCMSenderId());
                            // This is string concatenation, not addition: user id 12 and track id
                            // 34 give "1234".
                            notificationBundle.putString("device_id", "" + UserManager.loggedInUser().id() + mListener.trackId());
                            notificationBundle.putString("object_type", "uploading");
                            notificationBundle.putString("object_id", String.format("%d", mListener.trackId()));
                            notificationBundle.putString("collapse_key", "uploading");
                        }
                        catch (BadLoginException e) {
                            // Really shouldn't happen.
                            e.printStackTrace();
                        }

                        // The chain observes on the main thread, so map, doOnError and
                        // doOnCompleted run there and take the lock only around mUploading.
                        UserManager.loggedInUser().uploadRecording(mListener.recordingFilename(), mListener.thumbnailFilename(), notificationBundle)
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(new Func1<Recording, UploadedRecording>() {
                                    @Override
                                    public UploadedRecording call(Recording recording) {
                                        return new UploadedRecording(recording.bean(), mListener.recordingFilename());
                                    }
                                })
                                .doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        synchronized (mConnectionSyncObject) {
                                            mUploading = false;
                                        }

                                        // Only IOException failures post the uploading-error
                                        // notification; other errors just clear the flag. The
                                        // listener is kept in both cases, so the next lasting
                                        // reconnect can resume.
                                        if (throwable instanceof IOException) {
                                            notificationBundle.putString("message", DorviRaEngine.engine().uploadingRecordingErrorText());

                                            // Notification parse failures are ignored by the empty
                                            // onError.
                                            DorviRaNotification.parse(notificationBundle).subscribe(new Subscriber<DorviRaNotification>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {

                                                }

                                                @Override
                                                public void onNext(DorviRaNotification notification) {
                                                    notification.postNotification();
                                                }
                                            });
                                        }
                                    }
                                })
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (mConnectionSyncObject) {
                                            mUploading = false;
                                        }
                                        // The engine is told about the listener before the
                                        // listener is cleared, then stopSelf ends the service once
                                        // the upload is done.
                                        DorviRaEngine.engine().finishedUpload(mListener);
                                        mListener = null;
                                        stopSelf();
                                    }
                                })
                                .subscribe(DorviRaEngine.engine().uploadSubscriber());
                    }
                    catch (BadLoginException e) {
                        // Reached when loggedInUser() throws at the upload call. Clearing the flag
                        // lets a later call try again.
                        mUploading = false;
                        // DO NOTHING. Really shouldn't ever happen.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
