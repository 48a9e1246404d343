/*
 * Base for filters that sample a 3x3 neighbourhood, feeding the shader the texel step sizes
 * texelWidth and texelHeight. By default each step is the line size divided by the output size,
 * recomputed whenever the output size changes. Setting either step directly pins both against
 * later size changes.
 */
package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * Class for fragment shaders that want to sample from texels surrounding the base texture
 * coordinate.
 */
public class TextureSampling3x3Shader extends Shader {

    private int mUniformTexelWidthLocation;
    private int mUniformTexelHeightLocation;
    private float mTexelWidth;
    private float mTexelHeight;
    private boolean mHasOverriddenImageSizeFactor = false;
    private float mLineSize = 3.0f;

    public TextureSampling3x3Shader(String fragmentShader) {
        super(getVertexShader("texturesampling3x3"),
                fragmentShader);
    }

    @Override
    public void init() {
        super.init();

        mUniformTexelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        mUniformTexelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        // Seeds a 720×720 output size so the default line size of 3 yields non-zero steps of 3 /
        // 720 ≈ 0.00417 before any real size is reported.
        onOutputSizeChanged(720, 720);

        if (mTexelWidth != 0) {
            updateTexelValues();
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (!mHasOverriddenImageSizeFactor) {
            setLineSize(mLineSize);
        }
    }

    public void setTexelWidth(final float texelWidth) {
        mHasOverriddenImageSizeFactor = true;
        mTexelWidth = texelWidth;
        setFloat(mUniformTexelWidthLocation, mTexelWidth);
    }

    public void setTexelHeight(final float texelHeight) {
        mHasOverriddenImageSizeFactor = true;
        mTexelHeight = texelHeight;
        setFloat(mUniformTexelHeightLocation, mTexelHeight);
    }

    public void setLineSize(final float size) {
        mLineSize = size;
        // The output width and height must be non-zero; for example, DorviRaShader2's line size 4
        // at 720 gives 4 / 720 ≈ 0.00556.
        mTexelWidth = size / getOutputWidth();
        mTexelHeight = size / getOutputHeight();
        updateTexelValues();
    }

    private void updateTexelValues() {
        setFloat(mUniformTexelWidthLocation, mTexelWidth);
        setFloat(mUniformTexelHeightLocation, mTexelHeight);
    }
}
