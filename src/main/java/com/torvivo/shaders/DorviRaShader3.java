package com.torvivo.shaders;

import android.graphics.PointF;

/**
 * Applies a light gray vignette around the image center.
 */
public class DorviRaShader3 extends VignetteShader {

    public DorviRaShader3() {
        // Center (0.5, 0.5) and color 0.9 in each channel. The two trailing floats go to
        // VignetteShader unchanged.
        super(new PointF(0.5f, 0.5f),
                new float[] { 0.9f, 0.9f, 0.9f },
                0.2f,
                0.75f
        );
    }
}
