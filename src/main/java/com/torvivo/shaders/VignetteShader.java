package com.torvivo.shaders;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * Fades the image towards a color with the distance from a center (texture coordinates): fully
 * visible within {@code start}, fully the vignette color from {@code end} on.
 */
public class VignetteShader extends Shader {

    private final PointF mCenter;
    private final float[] mColor;
    private final float mStart;
    private final float mEnd;

    public VignetteShader(PointF center, float[] color, float start, float end) {
        super(null, getFragmentShader("vignette"));
        mCenter = center;
        mColor = color;
        mStart = start;
        mEnd = end;
    }

    @Override
    public void init() {
        super.init();
        int program = getProgram();
        setPoint(GLES20.glGetUniformLocation(program, "vignetteCenter"), mCenter);
        setFloatVec3(GLES20.glGetUniformLocation(program, "vignetteColor"), mColor);
        setFloat(GLES20.glGetUniformLocation(program, "vignetteStart"), mStart);
        setFloat(GLES20.glGetUniformLocation(program, "vignetteEnd"), mEnd);
    }
}
