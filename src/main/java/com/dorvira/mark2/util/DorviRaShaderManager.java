/*
 * Registers the app's selectable shaders with the base shader manager, pairing each integer id
 * with a display label and a shader class. The ids 0 to 8 are exposed as static fields so callers
 * can refer to a shader without using its label. The single lazily created instance must have init
 * called with a Context before the shaders are registered.
 */
package com.dorvira.mark2.util;

import android.content.Context;

import com.torvivo.ShaderManagerBase;
import com.torvivo.shaders.DefaultShader;
import com.torvivo.shaders.DorviRaShader1;
import com.torvivo.shaders.DorviRaShader2;
import com.torvivo.shaders.DorviRaShader3;
import com.torvivo.shaders.DorviRaShader4;
import com.torvivo.shaders.DorviRaShader5;
import com.torvivo.shaders.DorviRaShader6;
import com.torvivo.shaders.DorviRaShader7;
import com.torvivo.shaders.DorviRaShader8;

/**
 * Class to manage the app's shaders.
 *
 */
public class DorviRaShaderManager extends ShaderManagerBase {

    private static DorviRaShaderManager instance;

    public static DorviRaShaderManager getInstance() {
        if (instance == null) {
            instance = new DorviRaShaderManager();
        }
        return instance;
    }

    /**
     * These ids are the keys passed to addShader in init, so any new shader needs a unique value
     * here and a matching registration below.
     */
    public static int
            DEFAULT = 0,
            DORVIRA1 = 1,
            DORVIRA2 = 2,
            DORVIRA3 = 3,
            DORVIRA4 = 4,
            DORVIRA5 = 5,
            DORVIRA6 = 6,
            DORVIRA7 = 7,
            DORVIRA8 = 8;


    @Override
    public void init(Context c) {
        // The base initialisation runs before any addShader call, so the registrations are made on
        // a base that has already been set up.
        super.init(c);
        addShader(DEFAULT, "Basic", DefaultShader.class);
        addShader(DORVIRA1, "Funky", DorviRaShader1.class);
        addShader(DORVIRA2, "NoChill", DorviRaShader2.class);
        addShader(DORVIRA3, "MicFresh", DorviRaShader3.class);
        addShader(DORVIRA4, "Dope", DorviRaShader4.class);
        addShader(DORVIRA5, "Hypeman", DorviRaShader5.class);
        addShader(DORVIRA6, "Freestyle", DorviRaShader6.class);
        addShader(DORVIRA7, "Graffiti", DorviRaShader7.class);
        addShader(DORVIRA8, "Toonz", DorviRaShader8.class);
    }

}
