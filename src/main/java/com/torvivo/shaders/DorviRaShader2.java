package com.torvivo.shaders;

/**
 * Applies a sketch filter to the image with a line size of 4.
 */
public class DorviRaShader2 extends SketchShader {

    @Override
    public void init() {
        super.init();
        // Replaces the default line size of 3 and recomputes texel steps from the output size.
        setLineSize(4.f);
    }
}
