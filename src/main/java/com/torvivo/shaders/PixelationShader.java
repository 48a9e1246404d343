package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * Snaps texture coordinates to blocks of {@code pixel} output pixels.
 */
public class PixelationShader extends Shader {

    // -1 until init: GL ignores uniforms at location -1, so setters called earlier are harmless
    // and init sends the stored values again.
    private int mImageWidthFactorLocation = -1;
    private int mImageHeightFactorLocation = -1;
    private int mPixelLocation = -1;
    private float mPixel = 8f;

    public PixelationShader() {
        super(null, getFragmentShader("pixelation"));
    }

    @Override
    public void init() {
        super.init();
        mImageWidthFactorLocation = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        mImageHeightFactorLocation = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
        mPixelLocation = GLES20.glGetUniformLocation(getProgram(), "pixel");
        setPixel(mPixel);
        updateImageFactors();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateImageFactors();
    }

    /** Block size in output pixels. */
    public void setPixel(float pixel) {
        mPixel = pixel;
        setFloat(mPixelLocation, mPixel);
    }

    private void updateImageFactors() {
        // Until the real size is known, assume 720x720 like TextureSampling3x3Shader does.
        int width = getOutputWidth() > 0 ? getOutputWidth() : 720;
        int height = getOutputHeight() > 0 ? getOutputHeight() : 720;
        setFloat(mImageWidthFactorLocation, 1f / width);
        setFloat(mImageHeightFactorLocation, 1f / height);
    }
}
