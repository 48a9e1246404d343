package com.torvivo.shaders;

/**
 * Applies the toon effect.
 */
public class DorviRaShader4 extends ToonShader {
}
