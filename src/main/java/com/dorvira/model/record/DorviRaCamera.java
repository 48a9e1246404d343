package com.dorvira.model.record;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.ViewGroup;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import java.util.List;

/**
 * Holds the active camera and its preview; preview errors reach the listener with code 0.
 */
public class DorviRaCamera implements CameraPreview.CameraPreviewListener {
    private ViewGroup mPreviewParent;
    private List<Camera.Size> mSupportedPreviewSizes;
    private int mNumCamerasFailed = 0;
    private Camera activeCamera;
    private int activeCameraIndex; // Camera used by Camera API
    private Camera.Size mPreviewSize;
    private CameraPreview mPreview;

    private DorviRaCameraListener mListener;

	public DorviRaCamera(DorviRaCameraListener listener) {
        mListener = listener;
	}

    /**
     * Order matters: the old preview and camera go first, so the other camera can be opened and a
     * new preview built on it.
     */
    public void toggleCamera() {
        // Destroy previous camera objects
        if (mPreview != null) {
            mPreview.destroy();
        }
        mPreview = null;

        if (activeCamera != null) {
            activeCamera.release();
        }

        // Toggle between the two cameras
        if (activeCameraIndex != CameraUtil.getFrontFacingCameraIndex()) {
            activeCameraIndex = CameraUtil.getFrontFacingCameraIndex();
        } else {
            activeCameraIndex = CameraUtil.getBackFacingCameraIndex();
        }

        // Init the new camera
        Size previewHolderSize = initCamera(activeCameraIndex,
                mPreviewParent.getMeasuredWidth(),
                mPreviewParent.getMeasuredHeight());

        if (mPreview == null) {
            createPreview(mPreviewParent, previewHolderSize);
        }
        mPreview.requestLayout();
    }

    public void release() {
        mPreview = null;
        mPreviewParent = null;
    }

    public void stopPreview() {
        if (activeCamera != null) {
            activeCamera.stopPreview();
            mPreview.destroy();
            CameraUtil.releaseCamera(activeCamera);
            activeCamera = null;
        }
    }

    /**
     * Initialize camera instance with the camera id given (or create an instance of the other camera if the
     * given one doesn't work)
     *
     * @param cameraId     Index of the camera to open
     * @return the size of the preview holder, or null if no camera could be opened
     */
    private Size initCamera(int cameraId, int parentWidth, int parentHeight) {
        // Try to get a camera instance
        activeCamera = CameraUtil.getCameraInstance(cameraId);
        Size previewHolderSize;
        if (activeCamera == null)
        {
            // The first failure tries the other camera through toggleCamera, which calls back
            // here; a second consecutive failure reports the error and ends the recursion. Success
            // resets the count.
            mNumCamerasFailed++;
            if (mNumCamerasFailed == 2) {
                mNumCamerasFailed = 0;
                mListener.onCameraError(0, "Camera not available");
            }
            else {
                toggleCamera();
            }

            previewHolderSize = null;
        }
        else
        {
            mNumCamerasFailed = 0;

            // Choose the optimal supported preview size for the recording profile
            mSupportedPreviewSizes = activeCamera.getParameters().getSupportedPreviewSizes();

            // Portrait is fixed, so the holder size always swaps the camera's width and height.
            boolean portrait = true;
            if (mSupportedPreviewSizes != null) {
                CamcorderProfile usedProfile = getCameraProfile(cameraId);
                // Height over width of the recording frame, e.g. 720 / 1280 = 0.5625 for 720p.
                double preferredRatio = ((double) usedProfile.videoFrameHeight / usedProfile.videoFrameWidth);

                mPreviewSize = CameraUtil.getOptimalPreviewSize(mSupportedPreviewSizes, parentWidth, parentHeight, portrait, preferredRatio);
            }

            // In portrait the preview width and height are swapped
            int previewHolderWidth;
            // Camera sizes are landscape; in portrait a 1280x720 size becomes a 720x1280 holder.
            if(portrait) {
            	previewHolderWidth = mPreviewSize.height;
            } else {
                previewHolderWidth = mPreviewSize.width;
            }

            int previewHolderHeight;
            if(portrait) {
            	previewHolderHeight = mPreviewSize.width;
            } else {
                previewHolderHeight = mPreviewSize.height;
            }

            DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">> Original preview size: " + previewHolderWidth + "x" + previewHolderHeight);

            float ratio = (float) previewHolderWidth / previewHolderHeight;
            // The parent must already be measured; a zero height makes this ratio infinite or NaN.
            float parentRatio = (float) parentWidth / parentHeight;
            DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">> ratio: " + ratio + ", parentRatio: " + parentRatio);

            // Fit the preview holder inside the parent, keeping the aspect ratio
            if (parentRatio < ratio) {
                previewHolderWidth  = parentWidth;
                previewHolderHeight = (int)Math.floor(previewHolderWidth / ratio);
            }
            else {
                previewHolderHeight = parentHeight;
                previewHolderWidth = (int)Math.floor(previewHolderHeight * ratio);
            }

            DorviRaLog.e(DorviRaEngine.LOG_RECORD, ">> New preview size: " + previewHolderWidth + "x" + previewHolderHeight);

            // Report any potential flash devices back to the Activity
            mListener.onFlashAvailableChanged(hasFlash());

            previewHolderSize = new Size(previewHolderWidth, previewHolderHeight);
        }

        return previewHolderSize;
    }

    /**
     * Entry point; starts with the front camera and needs the parent already measured.
     */
    public void setPreviewSurface(ViewGroup previewSurface)
    {
        mPreviewParent = previewSurface;
        mPreview = null;

        // Start with the front facing camera
        activeCameraIndex = CameraUtil.getFrontFacingCameraIndex();

        // Try and init this camera
        Size previewHolderSize = initCamera(activeCameraIndex, mPreviewParent.getMeasuredWidth(), mPreviewParent.getMeasuredHeight());

        if (mPreview == null) {
            createPreview(mPreviewParent, previewHolderSize);
        }
    }

    public void createPreview(ViewGroup previewSurface, Size previewHolderSize) {
        mPreview = new CameraPreview(previewSurface.getContext(),
                previewSurface,
                activeCamera,
                activeCameraIndex,
                previewHolderSize,
                mPreviewSize,
                this);
    }

    public boolean isFrontFacing() {
        return activeCameraIndex == CameraUtil.getFrontFacingCameraIndex();
    }

    /**
     * Flash counts as available only when torch mode is supported. Needs an open camera.
     */
    public boolean hasFlash() {
        Camera.Parameters params = activeCamera.getParameters();

        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null) {
            return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else {
            return false;
        }
    }

    /**
     * Toggles between torch and off; any mode other than torch turns torch on.
     */
    public void switchFlash() {
        if (hasFlash()) {
            // Toggle flash on/off
            Camera.Parameters params = activeCamera.getParameters();
            boolean flashOn = (params.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH));
            params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            activeCamera.setParameters(params);
        }
    }

    public CameraPreview getPreview() {
        return mPreview;
    }

    @Override
    public void previewError(String errMsg) {
        mListener.onCameraError(0, errMsg);
    }

    public interface DorviRaCameraListener {
        void onCameraError(int errorCode, String errMsg);
        void onFlashAvailableChanged(boolean isAvailable);
    }

    /**
     * Get the appropriate profile for the camera we are using
     *
     * @param cameraId     Index of the camera
     * @return the profile to record with
     */
    public static CamcorderProfile getCameraProfile(int cameraId) {
        // Qualities stay in ascending order, since the fallback below walks down the array.
        int[] qualities = new int[]{
                CamcorderProfile.QUALITY_QCIF,
                CamcorderProfile.QUALITY_QVGA,
                CamcorderProfile.QUALITY_CIF,
                CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_1080P
        };

        // Find the desired quality in the list
        int desiredQualityIdx = qualities.length - 1;
        // If the desired quality is not in the list the index ends at -1, the next loop is
        // skipped, and CamcorderProfile.QUALITY_LOW is used.
        while (desiredQualityIdx >= 0 && qualities[desiredQualityIdx] != DorviRaEngine.engine().desiredVideoQuality()) {
            desiredQualityIdx--;
        }

        // Use the first quality the camera supports, falling back to lower ones
        int desiredQuality = CamcorderProfile.QUALITY_LOW;
        // Example: desired 1080p unsupported but 720p supported gives 720p.
        while (desiredQualityIdx >= 0) {
            if (CamcorderProfile.hasProfile(cameraId, qualities[desiredQualityIdx])) {
                desiredQuality = qualities[desiredQualityIdx];
                break;
            }

            desiredQualityIdx--;
        }

        DorviRaLog.v(DorviRaEngine.LOG_MEDIA, "Desired quality: " + DorviRaEngine.engine().desiredVideoQuality() + ", using quality: " + desiredQuality);

        // Init the profile to the chosen quality
        CamcorderProfile profile = CamcorderProfile.get(cameraId, desiredQuality);
        DorviRaLog.e(DorviRaEngine.LOG_RECORD, ":::: Profile videoFrame: " + profile.videoFrameWidth + "x" + profile.videoFrameHeight);

        return profile;
    }
}
