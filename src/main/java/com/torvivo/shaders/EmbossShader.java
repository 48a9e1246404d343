/*
 * Emboss filter built on the 3x3 convolution shader; init swaps the base class's identity kernel
 * for one scaled by mIntensity.
 */
package com.torvivo.shaders;

/**
 * Applies an emboss effect to the image.
 */
public class EmbossShader extends Convolution3x3Shader {

    private float mIntensity;

    public EmbossShader() {
        this(1.f);
    }

    public EmbossShader(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void init() {
        super.init();
        setIntensity(mIntensity);
    }

    public void setIntensity(float intensity) {
        mIntensity = intensity;
        // Intensity 1 gives rows -2,-1,0 / -1,1,1 / 0,1,2; the centre is always 1, so intensity 0
        // gives the identity.
        setConvolutionKernel(new float[]{
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity
        });
    }

    public float getIntensity() {
        return mIntensity;
    }
}
