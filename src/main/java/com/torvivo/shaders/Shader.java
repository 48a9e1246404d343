package com.torvivo.shaders;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.torvivo.ShaderManagerBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of every video filter: a GLES 2.0 program that draws a SurfaceTexture (external OES
 * texture) onto a full-screen quad.
 * <p>
 * Names shared by all GLSL sources: attributes {@code position} and {@code inputTextureCoordinate},
 * uniform {@code uSTMatrix} (the SurfaceTexture transform, applied in the vertex shader), varying
 * {@code textureCoordinate} and sampler {@code inputImageTexture} (a samplerExternalOES).
 * <p>
 * Constructors only keep the sources, so shaders can be created on any thread. {@link #init()}
 * and {@link #draw(int, float[])} must run on a thread with a current GL context. Uniform setters
 * may be called from anywhere: the glUniform call is queued and runs in the next draw, after
 * glUseProgram.
 */
public class Shader {
    private static final String TAG = "Shader";

    protected static final String DEFAULT_VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n" +
            "}\n";

    protected static final String DEFAULT_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /** Triangle strip covering the viewport, with texture coordinates 0..1. */
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEXCOORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String mVertexSource;
    private final String mFragmentSource;
    private final FloatBuffer mPositions = floatBuffer(QUAD_POSITIONS);
    private final FloatBuffer mTexCoords = floatBuffer(QUAD_TEXCOORDS);
    private final LinkedList<Runnable> mPendingUniforms = new LinkedList<>();

    private int mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mSTMatrixLocation;
    private int mSamplerLocation;
    private int mOutputWidth;
    private int mOutputHeight;

    /** Pass-through shader. */
    public Shader() {
        this(null, null);
    }

    /** A null or empty source stands for the default (pass-through) one. */
    public Shader(String vertexShader, String fragmentShader) {
        mVertexSource = isEmpty(vertexShader) ? DEFAULT_VERTEX_SHADER : vertexShader;
        mFragmentSource = isEmpty(fragmentShader) ? DEFAULT_FRAGMENT_SHADER : fragmentShader;
    }

    /** Source of assets/&lt;name&gt;.glsl, or the default fragment shader if it can't be read. */
    protected static String getFragmentShader(String name) {
        String source = loadAsset(name);
        return isEmpty(source) ? DEFAULT_FRAGMENT_SHADER : source;
    }

    /** Source of assets/&lt;name&gt;.glsl, or the default vertex shader if it can't be read. */
    protected static String getVertexShader(String name) {
        String source = loadAsset(name);
        return isEmpty(source) ? DEFAULT_VERTEX_SHADER : source;
    }

    private static String loadAsset(String name) {
        try {
            return ShaderManagerBase.loadFromAssets(name);
        } catch (RuntimeException e) {
            // No manager has been initialised yet, so there is no Context to read assets with.
            Log.w(TAG, "Cannot load shader asset " + name, e);
            return "";
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Compiles and links the program (GL thread) and leaves it in use, so subclasses can look up
     * their uniform locations right after calling super. Throws RuntimeException on GL errors.
     */
    public void init() {
        release();
        mProgram = createProgram(mVertexSource, mFragmentSource);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mSTMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
        mSamplerLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        GLES20.glUseProgram(mProgram);
    }

    public int getProgram() {
        return mProgram;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    /**
     * Draws the external texture over the current viewport. stMatrix is the SurfaceTexture
     * transform (possibly combined with a rotation), applied to the texture coordinates.
     */
    public void draw(int oesTextureId, float[] stMatrix) {
        if (mProgram == 0) {
            throw new IllegalStateException("draw() before init()");
        }
        GLES20.glUseProgram(mProgram);
        runPendingUniforms();

        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mPositions);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glUniformMatrix4fv(mSTMatrixLocation, 1, false, stMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniform1i(mSamplerLocation, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /** Deletes the program (GL thread). The shader can be init()ed again afterwards. */
    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        final float x = point.x;
        final float y = point.y;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2f(location, x, y);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] values) {
        final float[] copy = values.clone();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, copy, 0);
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        final float[] copy = matrix.clone();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix3fv(location, 1, false, copy, 0);
            }
        });
    }

    private void runOnDraw(Runnable r) {
        synchronized (mPendingUniforms) {
            mPendingUniforms.addLast(r);
        }
    }

    private void runPendingUniforms() {
        synchronized (mPendingUniforms) {
            while (!mPendingUniforms.isEmpty()) {
                mPendingUniforms.removeFirst().run();
            }
        }
    }

    /** Compiles and links a program; throws RuntimeException with the info log on failure. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment;
        try {
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vertex);
            throw e;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw new RuntimeException("glCreateProgram failed: 0x"
                    + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Once linked (or not), the shader objects are no longer needed.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed: 0x"
                    + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // Cast so the call links against Buffer.position on every Android version.
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
