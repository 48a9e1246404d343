/*
 * Checks CameraUtil's choice of preview size and its lookup of front and back camera indexes,
 * using Robolectric's shadow camera. The sizes are made through Camera.open(), since Camera.Size
 * is an inner class that needs a camera instance. Both size cases pass a 720x1280 portrait screen;
 * the recording ratio is 0.5625 (720/1280) in one and 0.75 (480/640) in the other.
 */
package com.dorvira.model.record;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    @Test
    public void thePreviewSizeClosestInShapeThenInSizeToTheScreen() {
        Camera camera = Camera.open();
        Camera.Size wide720 = camera.new Size(1280, 720);
        Camera.Size wide1080 = camera.new Size(1920, 1080);
        Camera.Size square = camera.new Size(480, 480);
        Camera.Size standard = camera.new Size(640, 480);
        // A 720x1280 portrait screen and a 16:9 recording: the 16:9 size nearest the screen.
        assertEquals(wide720, CameraUtil.getOptimalPreviewSize(Arrays.asList(square, wide1080, standard, wide720),
                720, 1280, true, 0.5625));
        // A 4:3 recording takes the 4:3 size even when others are nearer the screen's size.
        assertEquals(standard, CameraUtil.getOptimalPreviewSize(Arrays.asList(wide720, standard, square),
                720, 1280, true, 0.75));
    }

    @Test
    public void frontAndBackCamerasByFacing() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Front is registered at index 0 and back at 1, so each lookup must return the index whose
        // facing matches.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        assertEquals(0, CameraUtil.getFrontFacingCameraIndex());
        assertEquals(1, CameraUtil.getBackFacingCameraIndex());
    }
}
