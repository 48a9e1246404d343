/*
 * GLSurfaceView that draws a MediaPlayer's video through a VideoRenderNew renderer using OpenGL ES
 * 2, and lets callers swap the renderer's fragment shader by id.
 */
package com.torvivo.videosurfaceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

@SuppressLint("ViewConstructor")
public class VideoSurfaceView extends GLSurfaceView
{
	
    VideoRenderNew mRenderer;
    private MediaPlayer mMediaPlayer = null;

    public VideoSurfaceView(Context context, MediaPlayer mp) {
        super(context);

        // Must come before setRenderer, since GLSurfaceView rejects a client-version change once a
        // renderer is set.
        setEGLContextClientVersion(2);
        
        mMediaPlayer = mp;

        mRenderer = new VideoRenderNew(context, mMediaPlayer);
        setRenderer(mRenderer);
    }

	public void setFilter(int shaderId) {
		mRenderer.changeFragmentShader(shaderId);
	}
}
