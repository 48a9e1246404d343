package com.torvivo.shaders;

import android.opengl.GLES20;

/**
 * This delegates to a convolution matrix to determine the pixel surrounding the area under test.
 * Uniformly, a convolution matrix is a 3x3 float array.
 * The center element of the matrix corresponds to the current pixel, and the surround elements are
 * the pixels around it in a 3x3 square.
 */
public class Convolution3x3Shader extends TextureSampling3x3Shader {

    private float[] mConvolutionKernel;

    private int mUniformConvolutionMatrix;

    public Convolution3x3Shader() {
        // The default is the identity kernel: only the center weight is 1, so each pixel is passed
        // through unchanged.
        this(new float[]{
                0f, 0f, 0f,
                0f, 1f, 0f,
                0f, 0f, 0f
        });
    }

    public Convolution3x3Shader(float[] convolutionKernel) {
        super(getFragmentShader("convolution3x3"));
        mConvolutionKernel = convolutionKernel;
    }

    @Override
    public void init() {
        super.init();

        // The lookup must come after super.init builds the program. The stored kernel is sent
        // right after.
        mUniformConvolutionMatrix = GLES20.glGetUniformLocation(getProgram(), "convolutionMatrix");

        setConvolutionKernel(mConvolutionKernel);
    }

    /**
     * Expects nine values. They are kept so init can send them again to a rebuilt program.
     */
    public void setConvolutionKernel(float[] convolutionKernel) {
        mConvolutionKernel = convolutionKernel;
        setUniformMatrix3f(mUniformConvolutionMatrix, mConvolutionKernel);
    }
}
