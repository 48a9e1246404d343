package com.torvivo.shaders;

/**
 * Shader that does not modify the texture, just renders it.
 */
public class DefaultShader extends Shader {
}
