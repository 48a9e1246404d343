package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * Reduces every color channel to a few levels.
 */
public class PosterizeShader extends Shader {

    private static final float DEFAULT_COLOR_LEVELS = 6f;

    public PosterizeShader() {
        super(null, getFragmentShader("posterize"));
    }

    @Override
    public void init() {
        super.init();
        setFloat(GLES20.glGetUniformLocation(getProgram(), "colorLevels"), DEFAULT_COLOR_LEVELS);
    }
}
