/*
 * Bulge filter driven by four uniforms. The values are kept in fields so the constructor can take
 * them before a GL program exists. init looks up the uniform locations and then pushes all four
 * stored values. After that, each setter updates both its field and its uniform.
 */
package com.torvivo.shaders;

import android.graphics.PointF;
import android.opengl.GLES20;

public class BulgeShader extends Shader {

    private int mRadiusLocation;
    private float mRadius;
    private int mScaleLocation;
    private float mScale;
    private PointF mCenter;
    private int mCenterLocation;
    /**
     * Stays at 1: its setter is private, and only init calls it, with this value.
     */
    private float mAspectRatio = 1;
    private int mAspectRatioLocation;

    public BulgeShader(float radius, float scale, PointF center) {
        super(null, getFragmentShader("bulge"));
        mRadius = radius;
        mScale = scale;
        mCenter = center;
    }

    public BulgeShader() {
        this(0.25f, 0.5f, new PointF(0.5f, 0.5f));
    }

    @Override
    public void init() {
        super.init();

        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");

        // Must follow the lookups above; before them every location field still holds its default
        // of 0.
        setRadius(mRadius);
        setScale(mScale);
        setCenter(mCenter);
        setAspectRatio(mAspectRatio);
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, radius);
    }

    public void setScale(float scale) {
        mScale = scale;
        setFloat(mScaleLocation, scale);
    }

    public void setCenter(PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }
}
