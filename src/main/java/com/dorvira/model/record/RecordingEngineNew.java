/*
 * Records a performance over a track in segments: construction starts downloading the track's
 * files and opens the camera, startRecording picks the source file and start position, and each
 * pause stops the current recorder and appends its output file to a list. Resuming creates a new
 * recorder from the saved position with the next numbered output name, and finishing stops the
 * last segment and reports every segment file plus a final .mp4 path. A timer-driven progress
 * handler reports positions and, outside full-song mode, ends the recording once the track's free
 * end position is passed. Recording callbacks are posted to the activity's UI thread.
 */
package com.dorvira.model.record;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaRecorder;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RecordingEngineNew implements DorviRaCamera.DorviRaCameraListener {
  private RecordingEngineNewListener mListener;
  private DorviRaCamera mCamera;
  private DorviRaRecorder mRecorder;

  /**
   * Source file passed to each RecorderNew; startRecording sets it to the track's vocals file or
   * media file, and every resumed segment reuses it.
   */
  private String filename;
  /**
   * Prefix for all output paths: segment n is written to mBaseFilename + "_" + n and the final
   * file is reported as mBaseFilename + ".mp4".
   */
  private String mBaseFilename;

  /**
   * Set only by finishRecording; it decides whether the next onStopped reports a stop or a pause.
   */
  private boolean mIsFinished = false;
  /**
   * Position where the next segment starts; startRecording sets it to the start position and each
   * pause sets it to the recorder's position at that moment.
   */
  private long mResumePosition;
  private long mStartPosition;
  private Track mTrack;
  private Activity mActivity;
  private ProgressHandler mProgressHandler;
  private boolean mFilesDownloaded = false;
  private boolean mFullSongEnabled = true;


  /**
   * Output file of each completed segment in order; its size numbers the next segment's file and
   * decides hasStarted.
   */
  private ArrayList<String> filenamesList = new ArrayList<String>();

  public interface RecordingEngineNewListener {
    void onRecordPaused();

    void onRecordStarted(long position, long resumePosition, long duration);

    void onRecordStopped(String[] filenames, String finalFile);

    void onRecordError(int errorType, String description);

    void onProgress(long position);

    void onFlashAvailableChanged(boolean available);

    void onDownloadingFilesProgress(int percentageProgress);

    void onDownloadingFilesCompleted();

    void onDownloadingFilesError(Throwable throwable);

  }


  /**
   * The base path joins the external storage directory with the current time in whole seconds, so
   * engines created in different seconds write to different files; the download begins before the
   * camera is created.
   */
  public RecordingEngineNew(Activity activity, RecordingEngineNewListener listener, Track track) {
    mActivity = activity;
    mListener = listener;
    mTrack = track;
    mProgressHandler = new ProgressHandler();
    mBaseFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorviRa/TemporaryRecordings/" + String.valueOf(System.currentTimeMillis() / 1000);
    fetchFiles();
    mCamera = new DorviRaCamera(this);
  }

  protected void fetchFiles() {
    // Download progress values are delivered on the main thread, logged and passed to the
    // listener.
    mTrack.fetchFiles().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {


      @Override
      public void onCompleted() {
        // The downloaded flag is set only while a listener is attached, together with the
        // completion notice.
        if (mListener != null){
          mFilesDownloaded = true;
          mListener.onDownloadingFilesCompleted();
        }

      }

      @Override
      public void onError(@NotNull Throwable throwable) {
        throwable.printStackTrace();
        // error() only logs. SocketException maps to ERROR_CONNECTIVITY_LOST and everything else to
        // ERROR_CANNOT_FIND_FILES.
        if (throwable instanceof SocketException) {
          error(DorviRaAudioEngine.ERROR_CONNECTIVITY_LOST, throwable.getMessage());
        } else {
          error(DorviRaAudioEngine.ERROR_CANNOT_FIND_FILES, throwable.getMessage());
        }

        // Besides the logged error code, the listener receives the raw throwable.
        if (mListener != null){
          mListener.onDownloadingFilesError(throwable);
        }
      }

      @Override
      public void onNext(Integer progress) {
        DorviRaLog.v(DorviRaEngine.LOG_PLAYBACK, "Download progress: " + progress);
        if (mListener != null) {
          mListener.onDownloadingFilesProgress(progress);
        }
      }
    });
  }

  protected void error( int errorType, String description ) {
      DorviRaLog.e(DorviRaEngine.LOG_RECORD, "Error "+errorType+":"+description);
  }

  public void toggleCamera () {
    mCamera.toggleCamera();
  }

  public void resumeRecording(){
    record(mResumePosition);
  }

  /**
   * Receives recorder lifecycle events: being prepared leads to start, start reports the segment
   * and starts the progress timer, and stop releases the recorder before reporting either a pause
   * or a stop.
   */
  protected class RecorderListener implements RecorderNew.RecorderNewListener {


    @Override
    public void onStopped(boolean toBeUploaded) {
      // Releasing and nulling the recorder here is what lets finishRecording and pauseRecording
      // later see that no segment is active.
      mRecorder.release();
      mRecorder = null;
      if (mIsFinished){
        setStopped();
      } else {
        setPaused();
      }
    }

    @Override
    public void onStarted() {
      if ( mActivity != null ) {
        mActivity.runOnUiThread( new Runnable() { public void run() {
          // Full-song mode reports the recorder's own duration; otherwise the free end position is
          // reported, so with a free section from 20000 to 50000 the listener gets (20000, 20000,
          // 50000) on the first start.
          long duration = mFullSongEnabled ? mRecorder.duration() : mTrack.getFreeEndPosition();
          if (mListener != null) { mListener.onRecordStarted(mStartPosition, mResumePosition, duration ); }
        }});
      }
      mProgressHandler.start();
    }


    @Override
    public void onError(final int errorCode, final String error) {
      DorviRaLog.e(DorviRaEngine.LOG_RECORD, "RecordingEngine Error : " + error);
      if (mActivity != null) {
        mActivity.runOnUiThread(new Runnable() {
          public void run() {
            if (mListener != null) {
              mListener.onRecordError(errorCode, error);
            }
          }
        });
      }

    }

    @Override
    public void onPrepared() {
      // record only calls prepare; the recorder actually starts once it reports being prepared
      // here.
      mRecorder.start();
    }
  }

  /**
   * Sets the resume and start positions to 0 in full-song mode or to the track's free start
   * position otherwise, then starts the first segment; the parameter shadows the field, so it is
   * assigned through this.
   */
  public void startRecording (boolean trackOnly, boolean mFullSongEnabled) {
    this.mFullSongEnabled = mFullSongEnabled;
    filename = ( trackOnly ) ? mTrack.vocalsFilename() : mTrack.mediaFilename();
    long startPosition = (mFullSongEnabled) ? 0 : mTrack.getFreeStartPosition();
    mResumePosition = startPosition;
    mStartPosition = startPosition;
    record(mResumePosition);
  }

  /**
   * Each call creates a new recorder whose output name carries the current segment count, so with
   * two saved segments it writes to mBaseFilename + "_2", starting at startPosition.
   */
  public void record (long startPosition) {
    DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">>>> STARTING RECORDER: " + startPosition);
    DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">>>> filename: " + filename);
    DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">>>> recordFilename: " + mBaseFilename + "_" + filenamesList.size());
    mRecorder = new RecorderNew(new RecorderListener(), filename, mBaseFilename + "_" + filenamesList.size(), mCamera.getPreview(), startPosition );
    if (mRecorder != null) {
      mRecorder.prepare();
    }
  }


  /**
   * With no active recorder it only reports a pause. Otherwise the position and output file are
   * saved before stop, because onStopped releases and nulls the recorder; the pause or stop report
   * then comes from onStopped.
   */
  public void pauseRecording(){
    if (mRecorder == null) {
      setPaused();
    } else {
      mResumePosition = mRecorder.position();
      filenamesList.add(mRecorder.recordingFilename());
      mRecorder.stop();
      mProgressHandler.cancel();
      DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">> pausePosition: "+mResumePosition);
    }

  }

  /**
   * Setting the flag first makes the pending onStopped report a stop instead of a pause; with no
   * active recorder the stop is reported at once with the segments saved so far.
   */
  public void finishRecording () {
    mIsFinished = true;
    if (mRecorder != null){
      pauseRecording();
    } else {
      setStopped();
    }

  }

  /**
   * Emits a progress value every PROGRESS_STEP (100) ms on a Timer thread.
   */
  protected class ProgressHandler {
      private final static int PROGRESS_STEP = 100;
      private final static int NEXT_CHECK_PROGRESS = 10;

    private Timer mProgressTimer = null;
    private ProgressTimerTask mProgressTimerTask = null;
    private long mProgressCounter = 0;
    private int mNextCheckProgress = 0;
    private final Object mSyncObject = new Object();

    // Syncs with the recorder position every NEXT_CHECK_PROGRESS ticks, estimating in between
    private class ProgressTimerTask extends TimerTask {
      public void run() {
        synchronized(mSyncObject) {
                  // After a recorder read, the next ten ticks each add 100, so a read of 5000 is
                  // followed by 5100 up to 6000 before the recorder is read again.
                  if (mNextCheckProgress == 0 ) {
                    mNextCheckProgress = NEXT_CHECK_PROGRESS;
                    mProgressCounter = getProgress();
                  } else {
                    mNextCheckProgress--;
                    mProgressCounter += PROGRESS_STEP;
                  }
        }
        onProgress( mProgressCounter );
      }
    }

    public ProgressHandler() {
    }

    /**
     * Clears only the counter, not the ticks left until the next recorder read.
     */
    public void reset() {
      mProgressCounter = 0;
    }

    /**
     * Both references are nulled because start schedules a new timer only when both are null, and
     * a cancelled Timer cannot be scheduled again.
     */
    public void cancel() {
      if ( mProgressTimer != null ) {
        mProgressTimer.cancel();
        mProgressTimer = null;
        mProgressTimerTask = null;
      }
    }

    public void start() {
      if ( mProgressTimer == null && mProgressTimerTask == null) {
        mProgressTimer = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        mProgressTimer.schedule(mProgressTimerTask, 0, PROGRESS_STEP);
      }
    }

    public void onProgress ( long progress) {
      RecordingEngineNew.this.doProgress(progress);
    }

    public long getProgress () {
      // Reads the field once so the null check and the position call use the same recorder even if
      // another thread clears it meanwhile; with no recorder the progress is 0.
      DorviRaRecorder recorder = mRecorder;
      return recorder != null ? recorder.position() : 0;
    }

  }

  /**
   * Called from the Timer thread; the listener call and the free-mode finish are posted to the UI thread.
   */
  public void doProgress(final long progress) {
    mActivity.runOnUiThread(new Runnable() {
       @Override
       public void run() {
        if (mListener != null) {
          mListener.onProgress(progress);
        }
      }
    });
    // Comprobar si se ha de detener.
    if ( ! mFullSongEnabled ) {
        // The comparison is strict: with a free end position of 30000, a tick reporting 30000 does
        // not finish but 30100 does.
        if (progress > mTrack.getFreeEndPosition()) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Skipped when the timer was already cancelled by a pause or an earlier finish.
              if (mProgressHandler.mProgressTimer != null) {
                finishRecording();
              }
            }
          });
      }
    }
  }
  /**
   * True once at least one segment has been paused or finished and its file saved.
   */
  public boolean hasStarted(){
    return (filenamesList.size() > 0);
  }

  private void setPaused() {

    mActivity.runOnUiThread( new Runnable() { public void run() {
      if (mListener != null) {
        mListener.onRecordPaused();
      }
    } });
  }

  private void setStopped () {
    mActivity.runOnUiThread( new Runnable() { public void run() {
      if (mListener != null) {
        // The array lists every segment file in recording order; the final path is only reported,
        // not produced here.
        mListener.onRecordStopped(filenamesList.toArray(new String[filenamesList.size()]), mBaseFilename + ".mp4");
      }
    }});
  }

  public void stopPreview() {
    mCamera.stopPreview();
  }

  @Override
  public void onCameraError(int errorType, String description) {
    error( errorType, description );
  }

  @Override
  public void onFlashAvailableChanged(boolean available) {
    if (mListener != null) {
        mListener.onFlashAvailableChanged(available);
    }
  }

  public void setPreviewSurface(ViewGroup viewGroup) {
    mCamera.setPreviewSurface(viewGroup);
  }

  public void release () {
    // pauseRecording saves the running segment, if any, before the camera is released; clearing
    // the listener afterward turns callbacks already posted into no-ops, since each checks
    // mListener when it runs.
    pauseRecording();
    stopPreview();
    if (mCamera != null) mCamera.release();
    mListener = null;
  }

  public boolean hasFlash() {return mCamera.hasFlash();}

  public boolean isFrontFacing() {return mCamera.isFrontFacing();}

  public void switchFlash() {
      mCamera.switchFlash();
  }

  /**
   * Becomes true only after the download completes while a listener is attached.
   */
  public boolean filesDownloaded() {
    return mFilesDownloaded;
  }

}
