package com.torvivo.shaders;

/**
 * Converts the image to grayscale.
 */
public class DorviRaShader6 extends GrayscaleShader {
}
