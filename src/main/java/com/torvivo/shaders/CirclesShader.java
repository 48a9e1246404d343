/*
 * Filter using the "circles" fragment source; init adds nothing beyond the base setup.
 */
package com.torvivo.shaders;

public class CirclesShader extends Shader {

    public CirclesShader() {
        super(null, getFragmentShader("circles"));
    }

    @Override
    public void init() {
        super.init();
    }
}
