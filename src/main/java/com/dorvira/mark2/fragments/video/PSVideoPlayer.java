/*
 * A RelativeLayout that shows a still image and an optional view count, and plays video through an
 * ExoVideoPlaybackManager on its SurfaceView. Setup needs data from setData() and a created
 * surface, in either order, and init() runs once both exist. A click creates the manager lazily
 * and starts it. The manager's state callbacks then decide which overlays are visible, and its
 * progress callbacks update the bar on the UI thread. reset() is the one teardown path, and for
 * recordings it reports how many seconds were played.
 */
package com.dorvira.mark2.fragments.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Events;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.layout.ProgressBarView;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingBean;
import com.dorvira.model.io.Analytics;
import com.squareup.otto.Subscribe;

import rx.Observer;

/**
 * Video player view backed by ExoPlayer, used for recordings and catalog items.
 * <p/>
 * The hosting view sets the data via setData(); once the surface is ready the player is reset and
 * the still image is loaded. Playback starts when the user clicks on the player view, pauses on a
 * further click and is reset when playback completes or the hosting activity is paused.
 * <p/>
 * Duplicated play prevention: starting playback posts a PlaybackStartingEvent, and every other
 * registered instance resets itself. reset() releases the ExoPlayer resources and reports the
 * play duration for recordings that were played.
 */

public class PSVideoPlayer extends RelativeLayout
		implements Application.ActivityLifecycleCallbacks, VideoPlaybackListener
{
	/**
	 * Set by either setData(); together with viewsInitialised it gates init().
	 */
	private boolean hasData = false;

	@BindView(R.id.tap_to_play)
	View tapToPlayText;

	@BindView(R.id.overlays)
	View overlays;

	@BindView(R.id.loading_animation)
	ProgressBar loadingAnimation;

	@BindView(R.id.video_view)
	SurfaceView videoView;

	@BindView(R.id.video_still)
	ImageView videoStill;

	@BindView(R.id.progressBar)
	ProgressBarView progressBar;

	@BindView(R.id.error_text)
	TextView errorText;

	@BindView(R.id.view_counter)
	TextView mViewCountText;

	@BindView(R.id.view_counter_icon)
	View mViewCountIcon;

	/**
	 * Becomes true only in surfaceCreated, after mSurface has been stored.
	 */
	private boolean viewsInitialised = false;

	/**
	 * A value of 0 marks URL-based data, and plays are reported only for positive ids.
	 */
	private long recordingId = 0;
	/**
	 * The video's width divided by its height. It stays 0 until the first size report, which keeps
	 * onMeasure off the crop branch.
	 */
	private float mVideoRatio;

	/**
	 * The view's width-to-height ratio: a width of 1080 gives a height of round(1080 / 1.33) =
	 * 812.
	 */
	private float containerRatio = 1.33f;
	private boolean cropToSquare = false;

	private String mVideoUrl;
	private String mStillUrl;

	private SurfaceHolder mSurface;

	/**
	 * A value of -1 means no counter; reset() hides it and play() leaves it at -1.
	 */
	private int mViewCount = -1;
	/**
	 * Set on MPS_STARTED and cleared once reset() has reported the played duration.
	 */
	private boolean reportPlay = false;

	private ExoVideoPlaybackManager playbackManager;

	/**
	 * Tracks the event bus registration so register and unregister each happen once per play.
	 */
	private boolean registeredForPlayEvents = false;

	public PSVideoPlayer(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PSVideoPlayer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PSVideoPlayer);

		cropToSquare = a.getBoolean(R.styleable.PSVideoPlayer_cropToSquare, false);
		a.recycle();

		((BaseActivity) getContext()).addListener(this);

		LayoutInflater.from(context).inflate(R.layout.video_player, this, true);

		// Binding must follow inflate, because the views it looks up come from that layout.
		ButterKnife.bind(this);

		videoView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder)
			{
				// The holder is kept for the manager, which sends its surface to the video
				// renderer.
				mSurface = surfaceHolder;
				viewsInitialised = true;
				// This covers the case where setData() ran before the surface existed.
				init();
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
			{

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder)
			{

			}
		});

	}

	/**
	 * Sets the recording to play. Once the view is ready the player is reset and the still image
	 * is loaded.
	 * 
	 * @param userId
	 *            ID of the user who created the recording
	 * @param recordingId
	 *            The recording id
	 * @param viewCount
	 *            initial view count
	 */
	public void setData(long userId, long recordingId, int viewCount)
	{
		mVideoUrl = MyApplication.getRecordingVideoUrl(userId, recordingId);
		mStillUrl = MyApplication.getRecordingStillUrl(userId, recordingId);
		mViewCount = viewCount;
		this.recordingId = recordingId;
		hasData = true;
		// This does nothing until the surface exists; surfaceCreated makes the same call later.
		init();
	}

	/**
	 * Sets the video to play. Once the view is ready the player is reset and the still image is
	 * loaded.
	 *
	 * @param videoUrl
	 *            The video url
	 * @param stillUrl
	 *            The still image url
	 */
	public void setData(String videoUrl, String stillUrl)
	{
		mVideoUrl = videoUrl;
		mStillUrl = stillUrl;
		mViewCount = -1;
		this.recordingId = 0;
		hasData = true;
		init();
	}

	@SuppressWarnings("deprecation")
	protected void init()
	{
		// reset() runs first so any earlier manager is released before the new still loads.
		if (isReady())
		{
			reset();
			preload();
			loadImage(mStillUrl);
		}
	}

	protected void play()
	{
		// Tell other player instances to stop
		Events.PlaybackStartingEvent ev = new Events.PlaybackStartingEvent(this);
		// Other instances reset on this event, and playbackStarting ignores events naming this
		// player, so this instance is unaffected even when it is already registered.
		Util.postEvent(ev);

		if (mViewCount >= 0) mViewCount++;
		updateViewCounter();

		if (!registeredForPlayEvents)
		{
			// Watch for playback events from other instances
			DorviRaEngine.engine().eventBus().register(this);
			registeredForPlayEvents = true;
		}

		// The manager is created lazily so a paused player resumes on the same one; reset() nulls
		// it, so the next play builds a new one.
		if (playbackManager == null)
		{
			createPlaybackManager();
		}

		playbackManager.start();
	}

	private void createPlaybackManager()
	{
		playbackManager = new ExoVideoPlaybackManager(this, mSurface, mVideoUrl);
	}

	private void updateViewCounter()
	{
		mViewCountText.setText(mViewCount + "");
	}

	@OnClick(R.id.video_view)
	protected void videoClick()
	{
		// Only a started player pauses. In every other state, including preparing, paused and
		// error, a click calls play().
		if (playbackManager != null && playbackManager.getState() == PlaybackState.MPS_STARTED)
		{
			playbackManager.pause();
		}
		else
		{
			// Any id that is not positive is logged as 0.
			Analytics.bundleScreenActionEvent("Play", "Recording ID", (recordingId > 0) ? recordingId
					: 0);
			tapToPlayText.setVisibility(GONE);
			play();
		}
	}

	protected boolean isReady()
	{
		return viewsInitialised && hasData;
	}

	@SuppressWarnings("deprecation")

	/**
	 * Reset the (resettable) player offering a place for after playback cleanup or prior to reuse
	 */
	public void reset()
	{
		// Undoes the keep-screen-on flag set on MPS_STARTED.
		MyApplication.getActivity().getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (registeredForPlayEvents)
		{
			DorviRaEngine.engine().eventBus().unregister(this);
			registeredForPlayEvents = false;
		}
		loadingAnimation.setVisibility(GONE);
		tapToPlayText.setVisibility(VISIBLE);
		videoStill.setVisibility(VISIBLE);
		progressBar.setVisibility(GONE);
		// A negative count (the default -1, also set by the URL-based setData) hides the counter.
		mViewCountText.setVisibility(((mViewCount >= 0) ? VISIBLE : GONE));
		mViewCountIcon.setVisibility(((mViewCount >= 0) ? VISIBLE : GONE));
		updateViewCounter();
		hideError();

		if (playbackManager != null)
		{
			if (reportPlay)
			{
				// The position is in milliseconds, so 12345 ms becomes 12 seconds. It must be read
				// before destroy() releases the player.
				int duration = (int) Math.floor(playbackManager.getCurrentPosition() / 1000);
				if (recordingId > 0) notifyPlay(duration);
				reportPlay = false;
			}
			playbackManager.destroy();
			playbackManager = null;
		}
	}

	/**
	 * An empty hook, called after reset, on MPS_IDLE, and when another instance starts playing.
	 */
	protected void preload()
	{}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Releases the player when the view leaves its window.
		reset();
	}

	private void notifyPlay(int duration)
	{
		// The observer ignores both the result and any error, so reporting does not touch the UI.
		ObservableHelper.call(new Recording(new RecordingBean(recordingId)).notifyPlay(duration),
				MyApplication.getActivity()).subscribe(new Observer<String>()
		{
			@Override
			public void onCompleted()
			{

			}

			@Override
			public void onError(Throwable throwable)
			{

			}

			@Override
			public void onNext(String s)
			{

			}
		});
	}

	@Override
	public void onBufferUpdate(final int bufferedPercent)
	{
		// This is called from the manager's Timer thread, so the update is posted to the UI
		// thread.
		MyApplication.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setBuffered(bufferedPercent);
			}
		});
	}

	@Override
	public void onProgress(final long progress)
	{
		// Same thread hop as onBufferUpdate; progress is the position in milliseconds.
		MyApplication.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setProgress(progress);
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPlaybackStateChanged(PlaybackState newState, String data)
	{
		switch (newState)
		{
			case MPS_STARTED:
				// Keeps the screen on while playing; reset() clears the flag.
				MyApplication.getActivity().getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				loadingAnimation.setVisibility(GONE);
				progressBar.setVisibility(VISIBLE);
				tapToPlayText.setVisibility(GONE);
				videoView.setVisibility(VISIBLE);
				videoStill.setVisibility(GONE);
				// Tells reset() to report the played duration.
				reportPlay = true;
				break;
			case MPS_PREPARING:
				tapToPlayText.setVisibility(GONE);
				loadingAnimation.setVisibility(VISIBLE);
				videoStill.setVisibility(VISIBLE);
				break;
			// The video and the progress bar stay visible; only the tap hint comes back.
			case MPS_PAUSED:
				tapToPlayText.setVisibility(VISIBLE);
				loadingAnimation.setVisibility(GONE);
				break;
			case MPS_ERROR:
				loadingAnimation.setVisibility(GONE);
				progressBar.setVisibility(VISIBLE);
				tapToPlayText.setVisibility(GONE);
				videoView.setVisibility(VISIBLE);
				videoStill.setVisibility(GONE);
				showError(data);
				break;
			case MPS_FINISHED:
				// Releases the manager from inside its own state callback, so the IDLE state that
				// follows reaches no listener.
				reset();
				break;
			case MPS_IDLE:
				preload();
				break;
			default:
				break;
		}
	}

	@Override
	public void setDuration(long duration)
	{
		// The duration is in milliseconds, the same unit as onProgress, so the bar's maximum
		// matches the positions.
		progressBar.setMax(duration);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setVideoSize(int width, int height)
	{
		mVideoRatio = width / (float) height;
		int containerW = getMeasuredWidth();
		int containerH = Math.round(containerW / containerRatio);

		int videoW, videoH;

		// Crop mode fits the video's width to the container height. With containerH 812 and a 2:1
		// video, videoW is 812 and videoH is 406, and the view gets a 406 px bottom margin.
		if (cropToSquare)
		{
			videoW = containerH;
			videoH = Math.round(videoW / mVideoRatio);
			LayoutParams layoutParams = (LayoutParams) getLayoutParams();
			int heightDiff = containerH - videoH;
			layoutParams.setMargins(0, 0, 0, heightDiff);
			setLayoutParams(layoutParams);
			LayoutParams overlaysLayoutParams = (LayoutParams) overlays.getLayoutParams();
			overlaysLayoutParams.height = containerH;
			setLayoutParams(layoutParams);
		}
		else if (containerRatio > mVideoRatio)
		{// Scale down to match height
			// A video narrower than 1.33, for example 1:2, fills the height: 812 high and
			// round(812 * 0.5) = 406 wide.
			videoH = containerH;
			videoW = Math.round(videoH * mVideoRatio);
		}
		else
		{// Scale down to match width
			// A wider video, for example 2:1, fills the width: at 1080 wide it is 1080 / 2 = 540
			// high.
			videoW = containerW;
			videoH = Math.round(videoW / mVideoRatio);
		}

		LayoutParams videoLayoutParams = (LayoutParams) videoView.getLayoutParams();
		videoLayoutParams.width = videoW;
		videoLayoutParams.height = videoH;
		videoView.setLayoutParams(videoLayoutParams);

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height always follows the width and is made EXACTLY below, so the height offered by
		// the parent is ignored.
		int height = Math.round(width / containerRatio);

		// Once the video size is known, crop mode makes the view as wide as it would have been
		// tall, then sets the height from the video ratio. For a 2:1 video, a width of 1080 gives
		// 812, and the view becomes 812 by 406.
		if (cropToSquare && mVideoRatio > 0)
		{
			width = height;
			height = Math.round(width / mVideoRatio);
		}
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void showError(final String error)
	{
		MyApplication.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null message falls back to the unknown_error string.
				errorText
						.setText(error == null ? MyApplication.getActivity().getString(R.string.unknown_error)
								: error);
				errorText.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void hideError()
	{
		MyApplication.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				errorText.setVisibility(View.GONE);
				// The text is cleared too, so no old message stays in the view.
				errorText.setText("");
			}
		});
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{

	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		// Release the player when the hosting activity is paused
		reset();
	}

	@Override
	public void onActivityStopped(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}

	@Subscribe
	public void playbackStarting(Events.PlaybackStartingEvent ev)
	{
		// An instance ignores its own event, and any other instance is torn down, which also
		// unregisters it until its next play.
		if (ev.player != this)
		{
			reset();
			preload();
		}
	}

	public void loadImage(final String imageUrl)
	{
		// Overwrites the still URL, so a later init() reloads this image.
		mStillUrl = imageUrl;
		ImageLoader.loadImage(getContext(), videoStill, mStillUrl);
	}

}
