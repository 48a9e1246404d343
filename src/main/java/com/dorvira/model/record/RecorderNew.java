/*
 * Records camera video with a MediaRecorder while a DorviRaPlayer plays a backing file, and
 * presents the pair as one recorder to the KaraokeRecorder base. The constructor creates the
 * player and starts preparing it, and doPrepare hands the preview's camera to a new MediaRecorder
 * and prepares that. Each side sets its own flag and calls callOnPreparedIfNeeded under the
 * object's lock, so prepared() is reported only once both are ready. The recorder starts before
 * the player, and it is stopped when the player reports that it stopped.
 */
package com.dorvira.model.record;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.media.audio.base.KaraokeRecorder;
import com.dorvira.model.media.audio.interfaces.DorviRaAudioEngine;
import com.dorvira.model.media.audio.interfaces.DorviRaMediaObject;
import com.dorvira.model.media.audio.interfaces.DorviRaPlayer;
import com.dorvira.model.media.audio.interfaces.DorviRaRecorder;

import java.io.File;
import java.io.InvalidObjectException;

public class RecorderNew extends KaraokeRecorder implements DorviRaRecorder {
	private MediaRecorder mRecorder;
	private DorviRaPlayer mPlayer;
	private CameraPreview mCameraPreview;
    /**
     * prepared() needs both flags; they are written under this object's lock by doPrepare and
     * PlayListener.onPrepared.
     */
    private boolean mRecorderPrepared = false, mPlayerPrepared = false;
	private RecorderListener mRecorderListener = new RecorderListener();
    private long mStartTime = 0;

	public RecorderNew(
            RecorderNewListener listener,
            final String playFilename,
            final String recordFilename,
            final CameraPreview preview,
            final Long startTime)
	{
		// The record format starts as UNKNOWN; doPrepare replaces it with the engine's desired
		// video recording format.
		super(
                listener,
                getFormat(playFilename),
                playFilename,
                DorviRaAudioEngine.AudioFormat.UNKNOWN,
                recordFilename
        );

        // Unboxing a null startTime here throws a NullPointerException, so callers must pass a
        // value.
        mStartTime = startTime;

        // Create player
        try {
            mPlayer = DorviRaEngine.engine().audioEngine()
                    .createPlayer(new PlayListener(), getFormat(playFilename), playFilename);
        }
        catch(InvalidObjectException objEx) {
            objEx.printStackTrace();
            error(DorviRaAudioEngine.ERROR_AUDIO_LIBRARY_NOT_INITIALISED, "Could not create player");
            // Returning here leaves the player and camera preview unset, so a later doPrepare
            // returns false without touching the camera.
            return;
        }
        // The player's readiness arrives later through PlayListener.onPrepared.
        mPlayer.prepare();

		// Hold onto the cameraPreview
        mCameraPreview = preview;
	}

	@Override
    public synchronized boolean doPrepare() {
        boolean isPrepared = false;

        if (mCameraPreview != null) {
            try {
                final CamcorderProfile profile = DorviRaCamera.getCameraProfile(mCameraPreview.cameraId());
                if (profile != null) {
                    if (mRecordFormat == DorviRaAudioEngine.AudioFormat.UNKNOWN) {
                        // Choose recording format based on video quality we have chosen on device
                        mRecordFormat = DorviRaEngine.engine().desiredVideoRecordingFormat();
                    }

                    // Setup recording
                    mRecorder = new MediaRecorder();
                    mRecorder.setOnErrorListener(mRecorderListener);
                    mRecorder.setOnInfoListener(mRecorderListener);

                    // The camera must be unlocked and handed to the recorder before the sources
                    // are set; an unlock failure throws into the catch below.
                    mCameraPreview.unlockCamera();

                    mCameraPreview.setRecorder(mRecorder);

                    DorviRaLog.i(DorviRaEngine.LOG_RECORD, "Audio codec: " + profile.audioCodec);
                    // Sources must be set before setProfile, which applies the profile's formats,
                    // codecs, size and bit rates.
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    mRecorder.setProfile(profile);

                    String recordFile = createOutputFile();

                    // Set the filename
                    mRecorder.setOutputFile(recordFile);

                    // Rotation in degrees stored with the recording: 270 for the front camera, 90
                    // for any other.
                    if (mCameraPreview.isFrontFacingCamera()) {
                        mRecorder.setOrientationHint(270);
                    }
                    else {
                        mRecorder.setOrientationHint(90);
                    }

                    mRecorder.prepare();

                    mRecorderPrepared = true;
                    // This may report prepared() at once if the player finished preparing first.
                    callOnPreparedIfNeeded();

                    isPrepared = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // On failure the camera is released, the error is reported and the method returns
                // false.
                mCameraPreview.releaseCamera();

                error(DorviRaAudioEngine.ERROR_RECORDER_CANNOT_PREPARE, e.getMessage());
            }
        }

        return isPrepared;
	}

	@Override
    protected void doStart() {
        // The recorder starts first, so if it fails the player never starts, and doOnError locks
        // the camera again.
        try {
            DorviRaLog.i(DorviRaEngine.LOG_RECORD, "Recorder starting");
            mRecorder.start();
        }
        catch (Exception e) {
            e.printStackTrace();

            error(DorviRaAudioEngine.ERROR_RECORDER_CANNOT_START, e.getMessage());
            return;
        }

        DorviRaLog.i(DorviRaEngine.LOG_RECORD, "Player starting");
        mPlayer.start();
    }

	@Override
    protected void doStop() {
        // Only the player is stopped here; the recorder follows when the player reports onStopped.
        mPlayer.stop();
    }

	@Override
	protected synchronized void doRelease() {
        // Disconnect the camera
        if (mCameraPreview != null) {
            mCameraPreview.setRecorder(null);
        }

		// Release the player
        if (mPlayer != null) {
            mPlayer.release();
        }

		mPlayer = null;

        DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "About to release the recorder");

        // Release the recorder
        try {
            // A RuntimeException from release is swallowed and the field is cleared either way, so
            // a repeated release skips the recorder.
            if (mRecorder != null) {
                mRecorder.release();
            }
        } catch (RuntimeException e) {
        } finally {
            mRecorder = null;
        }

        DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "Released the recorder");
	}

	@Override
	public long doDuration()
    {
        // Duration and position come from the player, so they follow the backing track.
        return mPlayer.duration();
	}

	@Override
	protected long doPosition()
    {
        return mPlayer.position();
	}

	@Override
    public void doOnError(final int errorCode, final String error) {
        super.doOnError(errorCode, error);

        doRelease();

        // After a start failure the camera is still unlocked from prepare, so it is locked again
        // for the preview.
        if (errorCode == DorviRaAudioEngine.ERROR_RECORDER_CANNOT_START) {
            // If start failed then take the camera back
            mCameraPreview.lockCamera();
        }
        else if (errorCode == DorviRaAudioEngine.ERROR_RECORDER_CANNOT_STOP) {
            DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "Need to handle ERROR_RECORDER_CANNOT_STOP");
        }
        else {
            DorviRaLog.e(DorviRaEngine.LOG_MEDIA, "Recorder error " + errorCode + ": " + error);
        }

        // Every error is also sent as an analytics event with its code and message.
        Analytics.bundleScreenActionEvent(
                "Error",
                "Type", "Recorder",
                "Id", errorCode,
                "Message", error
        );
    }

	private void doStopRecorderIfNeeded() {
        DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "Stopping the recorder");
        // A failed stop is reported as ERROR_RECORDER_CANNOT_STOP and the reference is dropped, so
        // doRelease then skips this recorder.
        try {
            mRecorder.stop();
            DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "Stopped the recorder");
        } catch (Exception ex) {
            ex.printStackTrace();
            error(DorviRaAudioEngine.ERROR_RECORDER_CANNOT_STOP, ex.getMessage());
            mRecorder = null;
        }
	}

	protected synchronized void callOnPreparedIfNeeded()
    {
		// Only the later of doPrepare and PlayListener.onPrepared finds both flags true. Example:
		// the recorder is ready first, giving true and false, so nothing happens; when the player
		// is ready both are true, the player is moved to mStartTime and prepared() is reported.
		if (mRecorderPrepared && mPlayerPrepared) {
            mPlayer.setPosition(mStartTime);
			prepared();
		}
	}

	@Override
	public String toString() {
		return "Video Recorder";
	}

	@Override
	public boolean isRecording() {
        return false;
	}

    /**
     * Turns MediaRecorder callbacks into errors of this recorder, using the platform's code as the
     * error code.
     */
    private class RecorderListener implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
        @Override
        public void onError(final MediaRecorder mediaRecorder, final int what, final int extra) {
            DorviRaLog.i(DorviRaEngine.LOG_MEDIA, "Media recorder error " + what + " " + extra);

            error(what, "Media recorder error " + what + " " + extra);
        }

        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            DorviRaLog.i(DorviRaEngine.LOG_MEDIA, "Media recorder info " + what + " " + extra);

            // Unknown info, maximum duration and maximum file size are reported as errors; other
            // info codes are only logged.
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    error(what, "Media recorder info " + what + " " + extra);
                    break;
            }
        }
    }

    private class PlayListener implements DorviRaMediaObject.Listener {
        @Override
        public void onStopped(boolean completed) {
            // The recorder stops whenever the backing player stops, before stopped() passes on the
            // player's completed flag.
            doStopRecorderIfNeeded();
            stopped(completed);
        }

        @Override
        public void onStarted() {
            started();
        }

        @Override
        public void onError(int errorCode, String error) {
            RecorderNew.this.error(errorCode, error);
        }

        @Override
        public void onPrepared() {
            // The same lock as the outer synchronized methods, so setting the flag and checking
            // both flags cannot interleave with doPrepare.
            synchronized (RecorderNew.this) {
                mPlayerPrepared = true;

                callOnPreparedIfNeeded();
            }
        }
    }

    public interface RecorderNewListener extends DorviRaMediaObject.Listener {

	}

    /**
     * Make sure the directory of the recording exists and return the output file name.
     *
     * @return the recording file name including its format suffix
     */
    private String createOutputFile() {
        // The directory is the text before the last '/': "/a/b/take1" gives "/a/b". A name without
        // '/' makes substring throw, which doPrepare catches.
        String dir = mRecordFilename.substring(0, mRecordFilename.lastIndexOf("/"));

        File myFile = new File(dir);
        if (!myFile.exists()) {
            myFile.mkdirs();
        }

        // With the format set in doPrepare, "/a/b/take1" and MP4 give "/a/b/take1.mp4".
        return recordingFilename();
    }

    @Override
    public String recordingFilename() {
        return mRecordFilename + "." + mRecordFormat.suffix();
    }

    private static DorviRaAudioEngine.AudioFormat getFormat(String filename) {
        // The extension is the text after the last dot: "song.mp3" gives MP3, while a name with no
        // dot is looked up whole.
        return DorviRaAudioEngine.AudioFormat.find(filename.substring(filename.lastIndexOf(".") + 1));
    }
}
