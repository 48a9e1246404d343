package com.dorvira.model.record;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import java.util.List;

/**
 * Helpers around android.hardware.Camera for DorviRaCamera and CameraPreview.
 */
public class CameraUtil {

    /**
     * Opens the camera with the given index, or returns null when it can't be opened.
     */
    public static Camera getCameraInstance(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            DorviRaLog.e(DorviRaEngine.LOG_RECORD, "Camera " + cameraId + " not available: " + e.getMessage());
            return null;
        }
    }

    public static int getFrontFacingCameraIndex() {
        return getCameraIndex(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackFacingCameraIndex() {
        return getCameraIndex(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The first camera facing that way; 0 when there is none, so a device with one camera uses it.
     */
    private static int getCameraIndex(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    public static void releaseCamera(Camera camera) {
        if (camera != null) {
            camera.release();
        }
    }

    /**
     * Picks the supported size whose height/width ratio is closest to preferredRatio, and among
     * those the one whose long side is closest to the parent's long side. Camera sizes are
     * landscape, so in portrait the parent's height is compared with the size's width.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int parentWidth, int parentHeight,
                                                    boolean portrait, double preferredRatio) {
        int target = portrait ? Math.max(parentHeight, parentWidth) : parentWidth;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestSizeDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.height / size.width - preferredRatio);
            int sizeDiff = Math.abs(size.width - target);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && sizeDiff < bestSizeDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestSizeDiff = sizeDiff;
            }
        }
        return best;
    }

    /**
     * Turns the preview to match the display's rotation (the recipe from Camera's documentation);
     * the front camera's image is mirrored.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
