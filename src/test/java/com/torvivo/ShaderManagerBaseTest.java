/*
 * Checks the shader registry in DorviRaShaderManager and the GLSL sources that
 * ShaderManagerBase.loadFromAssets reads. The first test covers the count, a name and a class by
 * id, and the DefaultShader given for an id with no shader. The second test requires each listed
 * source to have a main function and a declaration for each uniform named with it.
 */
package com.torvivo;

import com.dorvira.AppTest;
import com.dorvira.mark2.util.DorviRaShaderManager;
import com.torvivo.shaders.DefaultShader;
import com.torvivo.shaders.DorviRaShader8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShaderManagerBaseTest extends AppTest {

    @Test
    public void shadersAreFoundByIdAndAnUnknownIdGetsTheDefault() {
        DorviRaShaderManager shaders = DorviRaShaderManager.getInstance();
        assertEquals(9, shaders.numShaders());
        assertEquals("Toonz", shaders.getShaderName(8));
        assertTrue(shaders.createShader(8) instanceof DorviRaShader8);
        assertTrue(shaders.createShader(42) instanceof DefaultShader);
    }

    @Test
    public void eachShaderNameHasItsSourceWithTheUniformsItsClassSets() {
        // Each row is an asset name followed by the uniforms expected in it.
        String[][] sources = {
                {"brightness", "brightness"}, {"bulge", "center", "radius", "scale", "aspectRatio"},
                {"circles"}, {"convolution3x3", "convolutionMatrix"}, {"grayscale"}, {"invert"},
                {"laplacian", "convolutionMatrix"}, {"pixelation", "imageWidthFactor", "imageHeightFactor", "pixel"},
                {"posterize", "colorLevels"}, {"sketch"}, {"toon", "threshold", "quantizationLevels"},
                {"vignette", "vignetteCenter", "vignetteColor", "vignetteStart", "vignetteEnd"},
                {"texturesampling3x3", "texelWidth", "texelHeight"}};
        for (String[] shader : sources) {
            String source = ShaderManagerBase.loadFromAssets(shader[0]);
            assertTrue(shader[0], source.contains("void main()"));
            for (int i = 1; i < shader.length; i++) {
                // (?s) lets .* span newlines. The pattern wants one space between type and name
                // and the semicolon right after the name, as in "uniform vec2 center;".
                assertTrue(shader[0] + " " + shader[i], source.matches("(?s).*uniform \\w+ " + shader[i] + ";.*"));
            }
        }
    }
}
