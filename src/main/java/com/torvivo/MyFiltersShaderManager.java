/*
 * Registers the app's nine filters with the shared registry and exposes it as a lazily created
 * singleton. Registration order fixes the index order that the filter button cycles through.
 * Because ids 0 to 8 are added in order here, an index equals its id.
 */
package com.torvivo;

import android.content.Context;

import com.torvivo.shaders.BrightnessShader;
import com.torvivo.shaders.BulgeShader;
import com.torvivo.shaders.DefaultShader;
import com.torvivo.shaders.EmbossShader;
import com.torvivo.shaders.GrayscaleShader;
import com.torvivo.shaders.InvertShader;
import com.torvivo.shaders.LaplacianShader;
import com.torvivo.shaders.SketchShader;
import com.torvivo.shaders.ToonShader;

public class MyFiltersShaderManager extends ShaderManagerBase {

    @Override
    public void init(Context context) {
        super.init(context);
        // super.init must run first so that loadFromAssets has a context; these name strings are
        // what getShaderName returns for the filter label.
        addShader(DEFAULT, "DEFAULT", DefaultShader.class);
        addShader(BRIGHTNESS, "Brightness", BrightnessShader.class);
        addShader(INVERT, "Invert", InvertShader.class);
        addShader(BULGE, "Bulge", BulgeShader.class);
        addShader(LAPLACIAN, "Laplacian", LaplacianShader.class);
        addShader(TOON, "Toon", ToonShader.class);
        addShader(EMBOSS, "Emboss", EmbossShader.class);
        addShader(GRAYSCALE, "Grayscale", GrayscaleShader.class);
        addShader(SKETCH, "Sketch", SketchShader.class);
    }

    private static MyFiltersShaderManager instance;

    public static MyFiltersShaderManager getInstance() {
        // Created on the first call and reused afterwards; init still has to be called separately.
        if (instance == null)
            instance = new MyFiltersShaderManager();

        return instance;
    }

    public static int DEFAULT = 0;
    public static int BRIGHTNESS = 1;
    public static int INVERT = 2;
    public static int BULGE = 3;
    public static int LAPLACIAN = 4;
    public static int TOON = 5;
    public static int EMBOSS = 6;
    public static int GRAYSCALE = 7;
    public static int SKETCH = 8;
}
