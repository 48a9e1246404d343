package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * Adds a constant to every color channel. -1 gives black, 0 leaves the image unchanged and 1
 * gives white.
 */
public class BrightnessShader extends Shader {

    /** Visible but mild lightening, so the filter is noticeable when picked from the list. */
    private static final float DEFAULT_BRIGHTNESS = 0.2f;

    public BrightnessShader() {
        super(null, getFragmentShader("brightness"));
    }

    @Override
    public void init() {
        super.init();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "brightness"), DEFAULT_BRIGHTNESS);
    }
}
