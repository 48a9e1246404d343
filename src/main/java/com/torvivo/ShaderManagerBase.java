/*
 * Shared registry that maps integer shader ids to display names and Shader classes. It keeps them
 * in three static lists that addShader holds position-aligned. A lookup by id finds the id's first
 * position with indexOf and reads the other lists at that position. The static context set by init
 * is needed by loadFromAssets.
 */
package com.torvivo;

import android.content.Context;

import com.torvivo.shaders.DefaultShader;
import com.torvivo.shaders.Shader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class ShaderManagerBase {
    private static Context mContext;

    private static ArrayList<Integer> shaderList = new ArrayList<>();

    private static ArrayList<String> nameList = new ArrayList<>();

    private static ArrayList<Class<? extends Shader>> classList = new ArrayList<>();

    public void init(Context context) {
        mContext = context;
    }

    public String getShaderName(int shaderId) {
        // An unregistered id gives indexOf -1, and get(-1) throws.
        return nameList.get(shaderList.indexOf(shaderId));
    }

    public static String loadFromAssets(String shaderLib) {
        try {
            // Reads "<name>.glsl" from assets and ends every line with a newline. An IOException
            // yields an empty string, and init must have run so that mContext is set.
            InputStream inputStream = mContext.getAssets().open(shaderLib + ".glsl");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            String line;
            while (null != (line = reader.readLine())) {
                result.append(line).append("\n");
            }
            reader.close();
            inputStream.close();
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public Shader createShader(int shaderId) {
        try {
            // newInstance needs a public no-argument constructor; any failure, including an
            // unregistered id, falls back to a DefaultShader.
            return classList.get(shaderList.indexOf(shaderId)).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return new DefaultShader();
        }
    }

    protected void addShader(int id, String name, Class<? extends Shader> shaderClass) {
        shaderList.add(id);
        nameList.add(name);
        classList.add(shaderClass);
    }

    public int numShaders() {
        return shaderList.size();
    }

    public Integer getShaderIdAt(int index) {
        return shaderList.get(index);
    }
}
