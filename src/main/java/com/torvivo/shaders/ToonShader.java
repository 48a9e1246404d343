/*
 * Cartoon-style filter shader built on the 3x3 texture-sampling base with the "toon" fragment
 * source. The threshold and quantization-level values are kept in fields, so values set before
 * init are applied once init has found their uniform locations.
 */
package com.torvivo.shaders;

import android.opengl.GLES20;

public class ToonShader extends TextureSampling3x3Shader {
	
	int mThresholdLocation;
	int mQuantizationLevelsLocation;
	
	float mThreshold;
	float mQuantizationLevels;
	
	public ToonShader() {
		// Defaults to a threshold of 0.2 and 10 quantization levels.
		this(0.2f, 10f);
	}
	
	public ToonShader(float threshold, float quantizationLevels) {
		super(getFragmentShader("toon"));
		mThreshold = threshold;
		mQuantizationLevels = quantizationLevels;
	}
	
	/**
	 * super.init() must come first, because the uniform lookups need the program it sets up.
	 */
	@Override public void init() {
		super.init();
		
		mThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "threshold");
		mQuantizationLevelsLocation = GLES20.glGetUniformLocation(getProgram(), "quantizationLevels");
		
		setThreshold(mThreshold);
		setQuantizationLevels(mQuantizationLevels);
	}
	
	/**
	 * Stores the value and writes it to the threshold uniform.
	 */
	public void setThreshold(float threshold) {
		mThreshold = threshold;
		setFloat(mThresholdLocation, mThreshold);
	}
	
	public void setQuantizationLevels(float quantizationLevels) {
		mQuantizationLevels = quantizationLevels;
		setFloat(mQuantizationLevelsLocation, mQuantizationLevels);
	}
}
