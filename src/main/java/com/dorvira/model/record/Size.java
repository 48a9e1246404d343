package com.dorvira.model.record;

/**
 * Width and height of the camera preview holder, in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
