package com.torvivo.shaders;

/**
 * Applies a posterize effect to the image.
 */
public class DorviRaShader7 extends PosterizeShader {
}
