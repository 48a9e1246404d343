/*
 * Holds a recorded take for a track and hands it off for upload. pressUpload runs doMixAndUpload,
 * which builds an UploadListener from the engine's upload settings and passes it to the app
 * engine's uploadRecording. The listener is a ServiceConnection: once the upload service binds, it
 * passes itself to the binder's uploadRecording. It then tracks whether the file upload has
 * finished and whether the details have been set, and canUploadDetails becomes true only when both
 * have happened. stateError builds a MixRecordingStateError for this engine.
 */
package com.dorvira.model.audio.mix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.audio.base.PlaybackEngineBase;
import com.dorvira.model.audio.base.PlaybackStateBase;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.UploadRecordingService;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class MixRecordingEngine extends PlaybackEngineBase {
    protected final String mRecordingFilename;
    protected final boolean mHeadsetUsed;
    protected boolean mProcessed = false;
    protected boolean mIsRecordingPublic = true;
    protected long mBattleId;
    protected String mThumbFilename = null;
    private String mCaption;

    /**
     * The null check runs only after the base constructor and the field assignments, so a null
     * filename throws IllegalArgumentException at that point.
     */
    MixRecordingEngine(Activity activity, Track track, String audioFilename, boolean headsetUsed, long battleId) {
        super(activity, track);
        mHeadsetUsed = headsetUsed;
        mRecordingFilename = audioFilename;
        mBattleId = battleId;
        if (mRecordingFilename == null)
            throw new IllegalArgumentException("Recording filename cannot be null");
    }

    @NotNull
    Track track() {
        // mData is the object handed to super, and this class's constructor passes a Track there.
        return (Track) mData;
    }

    public final void pressUpload() {
        doMixAndUpload();
    }

    /**
     * The track id, filename, headset flag, visibility and processed flag are copied into the
     * listener now. The thumbnail name, battle id and caption are engine fields that the listener
     * reads when it uses them.
     */
    void doMixAndUpload() {
        final UploadListener listener =
                new UploadListener(track().id(), mRecordingFilename, mThumbFilename, mHeadsetUsed,
                        mIsRecordingPublic, mBattleId, mProcessed);
        DorviRaEngine.engine().uploadRecording(listener);
    }

    @Override
    @NotNull
    public PlaybackStateBase stateError(int errorCode, String errorString) {
        return new MixRecordingStateError(this, errorCode, errorString);
    }

    @NotNull
    @Override
    public String toString() {
        return "DorviRa Mix Song";
    }


    public final void setCaption(String caption) {
        mCaption = caption;
    }

    public final void setProcessed(boolean procesed) {
        mProcessed = procesed;
    }

    /**
     * This is a non-static inner class, so it reads the enclosing engine's mThumbFilename,
     * mBattleId and mCaption.
     */
    public class UploadListener implements ServiceConnection {
        private final String mRecordingFilename;
        private final long mTrackId;
        private final boolean mProcessed;
        private UploadRecordingService.UploadBinder mBinder;
        private boolean mPostToFacebook;
        private boolean mPostToTwitter;
        private boolean mPublic;
        private boolean mHasDetails = false;
        private boolean mUploaded = false;
        private final boolean mHeadsetUsed;

        public UploadListener(long trackId, String audioFilename, String thumbFilename,
                              boolean headsetUsed, boolean isPublic, long battleId, boolean processed) {
            mTrackId = trackId;
            mRecordingFilename = audioFilename;
            // The listener declares no field of this name, so this writes the enclosing engine's
            // mThumbFilename, and likewise mBattleId below.
            mThumbFilename = thumbFilename;
            mHeadsetUsed = headsetUsed;
            mPublic = isPublic;
            mBattleId = battleId;
            mProcessed = processed;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the bound service returns an UploadBinder; any other binder throws
            // ClassCastException here.
            mBinder = (UploadRecordingService.UploadBinder) iBinder;
            mBinder.uploadRecording(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBinder = null;
        }

        public long trackId() {
            return mTrackId;
        }

        public String recordingFilename() {
            return mRecordingFilename;
        }

        public String thumbnailFilename() {
            return mThumbFilename;
        }

        public String caption() {
            return mCaption;
        }


        /**
         * Replaces the visibility given at construction and marks the details as ready, which is
         * half of what canUploadDetails needs.
         */
        public void setDetails(boolean isPublic, boolean postToFacebook, boolean postToTwitter) {
            mPublic = isPublic;
            mPostToFacebook = postToFacebook;
            mPostToTwitter = postToTwitter;
            mHasDetails = true;
        }

        /**
         * The order does not matter: finishedUpload followed by setDetails gives true, and so does
         * the reverse order.
         */
        public boolean canUploadDetails() {
            return mUploaded && mHasDetails;
        }

        public void finishedUpload() {
            mUploaded = true;
        }

        public boolean hasUploaded() {
            return mUploaded;
        }

        /**
         * Only the file's base name is sent, so "/a/b/take.mp4" becomes "take.mp4". A
         * BadLoginException is printed and nothing is sent. Errors from the returned stream go to
         * the engine's error catcher.
         */
        public void sendDetails() {
            try {
                UserManager.loggedInUser().uploadRecordingDetails(mTrackId,
                        new File(mRecordingFilename).getName(),
                        mHeadsetUsed, mPublic, mBattleId, mCaption, mProcessed, mPostToFacebook, mPostToTwitter)
                        .subscribe(DorviRaEngine.errorCatcher());
            } catch (BadLoginException e) {
                e.printStackTrace();
            }
        }

    }

}
