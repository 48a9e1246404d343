package com.torvivo.shaders;

/**
 * Converts the image to grayscale.
 */
public class GrayscaleShader extends Shader {

    /**
     * Fragment source comes from the grayscale asset. This shader adds no uniforms of its own.
     */
    public GrayscaleShader() {
        super(null, getFragmentShader("grayscale"));
    }
}
