/*
 * Pixelation filter that fixes its pixel setting at 10 after base initialization.
 */
package com.torvivo.shaders;

/**
 * Pixelates the image.
 */

public class DorviRaShader1 extends PixelationShader {

    @Override
    public void init() {
        super.init();
        setPixel(10f);
    }
}
