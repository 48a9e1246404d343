package com.torvivo.videosurfaceview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.torvivo.MyFiltersShaderManager;
import com.torvivo.shaders.DefaultShader;
import com.torvivo.shaders.Shader;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays a MediaPlayer into a SurfaceTexture and draws every frame through the current Shader.
 * The player only needs a data source: this renderer gives it the Surface and prepares it once
 * the GL surface exists.
 */
public class VideoRenderNew implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoRenderNew";
    private static final int NO_SHADER = Integer.MIN_VALUE;

    private final MediaPlayer mMediaPlayer;
    private final float[] mSTMatrix = new float[16];

    // Guarded by this: written by the UI thread / SurfaceTexture callback, read on the GL thread.
    private boolean mFrameAvailable;
    private int mPendingShaderId = NO_SHADER;

    // GL thread only.
    private SurfaceTexture mSurfaceTexture;
    private int mTextureId;
    private Shader mShader;
    private int mShaderId = MyFiltersShaderManager.DEFAULT;
    private int mWidth;
    private int mHeight;
    private boolean mPrepared;

    /**
     * The context is not needed: shader sources are read through the registry's own context.
     */
    public VideoRenderNew(Context context, MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        Matrix.setIdentityM(mSTMatrix, 0);
    }

    /**
     * Called on the UI thread. The shader is built on the GL thread before the next frame; ids
     * are resolved through the registry shared by all ShaderManagerBase instances.
     */
    public void changeFragmentShader(int shaderId) {
        synchronized (this) {
            mPendingShaderId = shaderId;
        }
    }

    /** Also called again after the EGL context was lost, so all GL objects are rebuilt here. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        synchronized (this) {
            mFrameAvailable = false;
        }

        Surface surface = new Surface(mSurfaceTexture);
        mMediaPlayer.setSurface(surface);
        // The player keeps its own reference to the surface.
        surface.release();

        // A previous shader's program died with the previous context: build the current one anew.
        mShader = null;
        setShader(mShaderId);

        if (!mPrepared) {
            try {
                mMediaPlayer.prepare();
                mPrepared = true;
            } catch (IOException | IllegalStateException e) {
                // E.g. setDataSource failed earlier; the view then stays black.
                Log.e(TAG, "Cannot prepare the media player", e);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (mShader != null) {
            mShader.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int pendingShaderId;
        boolean frameAvailable;
        synchronized (this) {
            pendingShaderId = mPendingShaderId;
            mPendingShaderId = NO_SHADER;
            frameAvailable = mFrameAvailable;
            mFrameAvailable = false;
        }
        if (pendingShaderId != NO_SHADER) {
            setShader(pendingShaderId);
        }
        if (frameAvailable) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mShader.draw(mTextureId, mSTMatrix);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The view renders continuously, so the flag is enough to pick the frame up.
        synchronized (this) {
            mFrameAvailable = true;
        }
    }

    /** GL thread: builds the shader for shaderId and replaces the current one. */
    private void setShader(int shaderId) {
        Shader shader = MyFiltersShaderManager.getInstance().createShader(shaderId);
        try {
            shader.init();
        } catch (RuntimeException e) {
            Log.e(TAG, "Shader " + shaderId + " failed, using the default one", e);
            shader = new DefaultShader();
            shader.init();
        }
        if (mWidth > 0 && mHeight > 0) {
            shader.onOutputSizeChanged(mWidth, mHeight);
        }
        if (mShader != null) {
            mShader.release();
        }
        mShader = shader;
        mShaderId = shaderId;
    }
}
