package com.torvivo.shaders;

/**
 * Applies a sketch filter to the image.
 */ 
public class SketchShader extends TextureSampling3x3Shader {

    /**
     * Uses the 3x3 sampling vertex shader with the default line size of 3.
     */
    public SketchShader() {
        super(getFragmentShader("sketch"));
    }
}
