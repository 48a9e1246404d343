package com.torvivo.shaders;

/**
 * Applies the circles effect.
 */
public class DorviRaShader5 extends CirclesShader {
}
