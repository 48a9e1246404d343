package com.torvivo.shaders;

/**
 * Inverts the colors of the image.
 */
public class InvertShader extends Shader {

    /**
     * Fragment source comes from the invert asset. This shader adds no uniforms of its own.
     */
    public InvertShader() {
        super(null, getFragmentShader("invert"));
    }
}
