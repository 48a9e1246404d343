/*
 * Wraps an ExoPlayer that plays one URL onto a given surface and turns its callbacks into
 * PlaybackState changes and progress reports for a VideoPlaybackListener. The constructor builds
 * the whole pipeline and leaves the state at MPS_PREPARING. start() and pause() only toggle
 * play-when-ready, and the READY callback that follows moves the state to MPS_STARTED or
 * MPS_PAUSED. While started, a Timer thread polls position and buffered percentage every 200 ms.
 * destroy() must be the last call, since it releases the player and nulls both the player and
 * listener fields.
 */
package com.dorvira.mark2.fragments.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.dorvira.mark2.MyApplication;
import com.dorvira.model.io.Analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Video playback backed by Google's ExoPlayer, reporting state and progress to a
 * {@link VideoPlaybackListener}.
 */
class ExoVideoPlaybackManager implements MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, ExoPlayer.Listener
{
	// How often playback progress is reported
	private static final int PROGRESS_UPDATE_INTERVAL = 200;

	public ExoVideoPlaybackManager(VideoPlaybackListener listener, SurfaceHolder s, String url)
	{
		mListener = listener;
		// The Handler is bound to the calling thread's looper, so renderer events arrive on that
		// thread and the constructor must run on a looper thread.
		mHandler = new Handler();

		// Two renderers, matching the video and audio renderers passed to prepare() below.
		player = ExoPlayer.Factory.newInstance(2, 0, 5000);
		player.addListener(this);

		int BUFFER_SEGMENT_SIZE = 64 * 1024;
		// The total buffer is 256 segments of 64 KiB, or 16 MiB, and is passed to the sample
		// source as its limit.
		int BUFFER_SEGMENT_COUNT = 256;
		Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

		Context context = MyApplication.getContext();
		String userAgent = getUserAgent(context);
		DataSource dataSource = new DefaultUriDataSource(context, null, userAgent);
		// One sample source feeds both renderers, which take the video and audio tracks from the
		// same stream.
		sampleSource = new ExtractorSampleSource(Uri.parse(url), dataSource,
				allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
		MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
				sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
				5000, mHandler, this, 50);
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
				MediaCodecSelector.DEFAULT, null, true, mHandler, this);
		player.prepare(videoRenderer, audioRenderer);

		// The surface is sent as a message after prepare(), and the video renderer needs it to
		// show frames.
		player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, s.getSurface());

		// mState starts as null, so this first call always notifies the listener.
		setState(PlaybackState.MPS_PREPARING);
	}

	/**
	 * Builds a string of the form package/versionName (Linux;Android release) /1.5.8, and uses '?'
	 * as the version when the package lookup fails.
	 */
	public static String getUserAgent(Context context)
	{
		String versionName;
		try
		{
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			versionName = "?";
		}
		return MyApplication.getInstance().getPackageName() + "/" + versionName + " (Linux;Android "
				+ Build.VERSION.RELEASE
				+ ") "
				+ "/1.5.8";
	}

	private ExoPlayer player;
	private VideoPlaybackListener mListener;

	private PlaybackState mState;
	ExtractorSampleSource sampleSource;
	Handler mHandler;

	private Timer mProgressTimer = null;

	private void startProgress()
	{
		// Only one timer exists at a time, so repeated READY callbacks do not stack timers.
		if (mProgressTimer == null)
		{
			mProgressTimer = new Timer();
			TimerTask mProgressTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// The fields are read once into locals because destroy() can null them from
					// another thread between the check and the calls below.
					ExoPlayer p = player;
					VideoPlaybackListener l = mListener;
					if (p == null || l == null)
					{
						return;
					}
					l.onProgress(p.getCurrentPosition());
					l.onBufferUpdate(p.getBufferedPercentage());
				}
			};
			// There is no initial delay, then a tick every 200 ms, or five a second; the ticks run
			// on the Timer's own thread, not the UI thread.
			mProgressTimer.schedule(mProgressTimerTask, 0, PROGRESS_UPDATE_INTERVAL);
		}
	}

	private void stopProgress()
	{
		if (mProgressTimer != null)
		{
			mProgressTimer.cancel();
			// The field is cleared so a later startProgress() builds a new Timer, because a
			// cancelled Timer cannot be scheduled again.
			mProgressTimer = null;
		}
	}

	public PlaybackState getState()
	{
		return mState;
	}

	private void setState(PlaybackState state)
	{
		setState(state, null);
	}

	private void setState(PlaybackState state, String data)
	{
		// Repeated states are dropped, so the listener sees each transition once.
		if (state != mState)
		{
			mState = state;
			if (mListener != null)
			{
				mListener.onPlaybackStateChanged(mState, data);
			}
		}
	}

	@Override
	public void onDroppedFrames(int count, long elapsed)
	{}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
			float pixelWidthHeightRatio)
	{
		if (mListener != null)
		{
			mListener.setVideoSize(width, height);
		}
	}

	@Override
	public void onDrawnToSurface(Surface surface)
	{}

	@Override
	public void onDecoderInitializationError(
			MediaCodecTrackRenderer.DecoderInitializationException e)
	{}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e)
	{}

	@Override
	public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
			long initializationDurationMs)
	{}

	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e)
	{}

	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e)
	{}

	@Override
	public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
	{}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
	{
		// READY maps to STARTED or PAUSED depending on play-when-ready; every state other than
		// READY and ENDED is ignored.
		if (playbackState == ExoPlayer.STATE_READY)
		{
			if (playWhenReady)
			{
				setState(PlaybackState.MPS_STARTED);
				startProgress();
			}
			else
			{
				setState(PlaybackState.MPS_PAUSED);
				stopProgress();
			}
			mListener.setDuration(player.getDuration());
		}
		else if (playbackState == ExoPlayer.STATE_ENDED)
		{
			stopProgress();
			// The listener sees FINISHED and then IDLE. If it destroys this manager while handling
			// FINISHED, mListener is null by then, and IDLE only updates mState.
			setState(PlaybackState.MPS_FINISHED);
			setState(PlaybackState.MPS_IDLE);
		}

	}

	/**
	 * Stops progress reporting and releases the player.
	 */
	public void destroy()
	{
		// The timer stops first so no tick reads a released player, and the listener is removed
		// before release so no more callbacks arrive.
		stopProgress();
		player.removeListener(this);
		player.release();
		player = null;
		mListener = null;
	}

	public void start()
	{
		// Playback begins only when the player reports READY and onPlayerStateChanged moves to
		// MPS_STARTED.
		player.setPlayWhenReady(true);
	}

	public void pause()
	{
		player.setPlayWhenReady(false);
	}

	@Override
	public void onPlayerError(ExoPlaybackException error)
	{
		// The error goes to analytics, but the listener gets a fixed message instead of the
		// exception text.
		Analytics.bundleScreenActionEvent("Error", "Type", "Playback", "Message", error.getMessage());
		stopProgress();
		setState(PlaybackState.MPS_ERROR, "Playback error");
	}

	@Override
	public void onPlayWhenReadyCommitted()
	{}

	public long getCurrentPosition()
	{
		return player.getCurrentPosition();
	}

}
