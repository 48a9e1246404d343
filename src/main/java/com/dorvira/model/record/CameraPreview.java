/*
 * A TextureView that adds itself to its parent and shows the live picture of the camera it is
 * given. When the view's surface texture appears or changes size, refreshPreview stops the
 * preview, applies the chosen camera size, resizes this view to the camera's aspect ratio and
 * restarts the preview on that texture. The same camera is lent to a MediaRecorder through
 * setRecorder, unlocked for recording and locked back afterwards, and refreshPreview failures go
 * to the CameraPreviewListener.
 */
package com.dorvira.model.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.ViewGroup;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.media.video.interfaces.DorviRaPreview;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, DorviRaPreview
{
    private SurfaceTexture mSurfaceTexture;
    private Camera.Size mCameraSize;
    private CameraPreviewListener mListener;
    private Camera mCamera;
    private int mCameraId;

    public CameraPreview(Context context, ViewGroup parent, Camera camera, int cameraId,
                         Size previewHolderSize, Camera.Size cameraSize, CameraPreviewListener listener) {
        super(context);

        mCameraSize = cameraSize;
        mCamera = camera;
        mCameraId = cameraId;
        mListener = listener;

        setSurfaceTextureListener(this);

        parent.addView(this);
    }

    /**
     * Apply the camera size to the preview and adjust the height of this TextureView to match its
     * aspect ratio, then restart the preview.
     */
    public void refreshPreview()
    {
        // Nothing can be shown until onSurfaceTextureAvailable has stored the texture, so earlier
        // calls do nothing.
        if (mSurfaceTexture != null) {
            // stop preview before making changes
            try {
                // The Camera API only allows the preview size to change while the preview is
                // stopped.
                mCamera.stopPreview();

                // set preview size
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(mCameraSize.width, mCameraSize.height);

                // Hint that the camera will be used for video recording
                parameters.setRecordingHint(true);

                // Set the parameters
                mCamera.setParameters(parameters);

                DorviRaLog.e(DorviRaEngine.LOG_RECORD, ":::: Set preview size to " + mCameraSize.width + "x" + mCameraSize.height);

                DorviRaLog.e(DorviRaEngine.LOG_RECORD, ":::: " + parameters.flatten().replace(';', '\n'));

                // Match the display orientation
                CameraUtil.setCameraDisplayOrientation((Activity)(getContext()), mCameraId, mCamera);

                // Update the view to match aspect ratio
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.getLayoutParams();

                // Width fills the parent and the height uses the camera size swapped, as the
                // landscape frame is shown in portrait: camera 640x480 with a parent 1080 wide
                // gives 1080*640/480 = 1440, using integer division.
                params.width = ((ViewGroup) getParent()).getMeasuredWidth();
                int width = mCameraSize.width;
                params.height = ((ViewGroup)getParent()).getMeasuredWidth() * width / mCameraSize.height;

                // A negative top margin shifts the taller view up by half its overflow to keep it
                // centred: 1440 by 1080 gives -(360)/2 = -180.
                params.topMargin = -(params.height - params.width) / 2;

                this.setLayoutParams(params);

                // start preview with new settings
                mCamera.setPreviewTexture(mSurfaceTexture);
                mCamera.startPreview();
            } catch (Exception e) {
                // Any failure, including a context that is not an Activity, is logged and reported
                // to the listener instead of being thrown.
                DorviRaLog.e(DorviRaEngine.LOG_RECORD, "Error starting camera preview: " + e.getMessage());
                mListener.previewError(e.getMessage());
            }
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setRecorder(MediaRecorder recorder) {
        // A null recorder is ignored, so the camera stays as it is.
        if (recorder != null) {
            recorder.setCamera(mCamera);
        }
    }

    @Override
    public void release() {}

    public void releaseCamera() {
        mCamera.release();
    }

    public int cameraId() {
        return mCameraId;
    }

    public void lockCamera() {
        DorviRaLog.v(DorviRaEngine.LOG_RECORD, "Locking camera");

        try {
            // Takes the camera back from a MediaRecorder; failures are only logged, so the caller
            // gets no signal.
            mCamera.lock();
        }
        catch(Exception ex) {
            DorviRaLog.e(DorviRaEngine.LOG_RECORD, "Error locking camera: " + ex);
            ex.printStackTrace();
        }
    }

    public void unlockCamera() {
        DorviRaLog.v(DorviRaEngine.LOG_RECORD, "Unlocking camera");

        try {
            // The preview is stopped and the camera unlocked so a MediaRecorder can take it over;
            // unlike lockCamera, a failure is rethrown so the caller's prepare fails.
            mCamera.stopPreview();
            mCamera.unlock();
        }
        catch(Exception ex) {
            DorviRaLog.e(DorviRaEngine.LOG_RECORD, "Error unlocking camera: " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    public boolean isFrontFacingCamera() {
        // RecorderNew uses this to choose the orientation hint of the recording.
        return mCameraId == CameraUtil.getFrontFacingCameraIndex();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        // Kept so that later refreshes, including size changes, attach the preview to this
        // texture.
        mSurfaceTexture = surfaceTexture;

        refreshPreview();
    }

    public void destroy() {
        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        refreshPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The camera's life is tied to the surface: it is stopped and released here, and the field
        // is cleared so this runs only once.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Returning true lets the TextureView release the SurfaceTexture itself after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Receives refreshPreview failures as a message.
     */
    interface CameraPreviewListener
    {
        void previewError(String errMsg);
    }
}
