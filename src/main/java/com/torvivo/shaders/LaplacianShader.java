/*
 * Laplacian filter: init looks up the "convolutionMatrix" uniform after the base class sets texel
 * sizes, then uploads a fixed kernel that outside code cannot change.
 */
package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * Applies a Laplacian filter to the image.
 */
public class LaplacianShader extends TextureSampling3x3Shader {

    private float[] mConvolutionKernel;

    private int mUniformConvolutionMatrix;

    public LaplacianShader() {
        // The weights sum to zero: corners 4 × 0.5, edges 4 × 1, centre -6.
        this(new float[]{
                .5f, 1f, .5f,
                1f, -6f, 1f,
                .5f, 1f, .5f
        });
    }

    private LaplacianShader(float[] convolutionKernel) {
        super(getFragmentShader("laplacian"));
        mConvolutionKernel = convolutionKernel;
    }

    @Override
    public void init() {
        super.init();

        mUniformConvolutionMatrix = GLES20.glGetUniformLocation(getProgram(), "convolutionMatrix");

        setConvolutionKernel(mConvolutionKernel);
    }

    private void setConvolutionKernel(float[] convolutionKernel) {
        mConvolutionKernel = convolutionKernel;
        setUniformMatrix3f(mUniformConvolutionMatrix, mConvolutionKernel);
    }
}
