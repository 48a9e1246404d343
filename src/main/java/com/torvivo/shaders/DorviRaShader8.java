package com.torvivo.shaders;

/**
 * Inverts the colors of the image.
 */
public class DorviRaShader8 extends InvertShader {
}
