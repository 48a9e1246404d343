/*
 * A layout that plays one media path through a MediaPlayer drawn by a VideoSurfaceView, with taps
 * on the root view toggling play and pause. The constructor reads the cropToSquare attribute,
 * passes itself to the hosting BaseActivity's addListener, inflates its layout and binds the
 * views. setData stores the path and calls init, which replaces any earlier surface view and
 * player, sizes the holder and restores the idle overlay through reset. reset also runs when the
 * view detaches and on every onActivityPaused call, and the player is released when the hosting
 * activity is destroyed.
 */
package com.dorvira.mark2.fragments.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torvivo.videosurfaceview.VideoSurfaceView;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.layout.ProgressBarView;

import java.io.IOException;

public class PSVideoPlayerFiltered extends RelativeLayout
        implements Application.ActivityLifecycleCallbacks {

    private String mVideoUrl;
    /**
     * Width-to-height ratio of the container: a width of 400 gives a height of round(400 / 1.33) =
     * 301.
     */
    private float containerRatio = 1.33f;
    /**
     * Stays 0 until setVideoSize first runs and sets it to 1; onMeasure applies the square crop
     * only once it is above 0.
     */
    private float videoRatio;
    private boolean cropToSquare = false;

    @BindView(R.id.tap_to_play)
    View tapToPlayText;
    @BindView(R.id.loading_animation)
    ProgressBar loadingAnimation;
    @BindView(R.id.video_holder)
    ViewGroup videoHolder;
    @BindView(R.id.progressBar)
    ProgressBarView progressBar;

    private MediaPlayer mMediaPlayer;
    VideoSurfaceView videoView;

    @OnClick(R.id.root_view)
    protected void videoClick() {
        togglePlay();
    }

    public PSVideoPlayerFiltered(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSVideoPlayerFiltered(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PSVideoPlayer);
        cropToSquare = a.getBoolean(R.styleable.PSVideoPlayer_cropToSquare, false);
        a.recycle();

        ((BaseActivity) getContext()).addListener(this);

        LayoutInflater.from(context).inflate(R.layout.video_player_filtered, this, true);
        ButterKnife.bind(this);
    }

    public void setData(String recordingFilename, String stillUrl) {
        mVideoUrl = recordingFilename;
        init();
    }

    protected void init() {
        // Dropping the earlier surface view and releasing the earlier player keeps repeated
        // setData calls from stacking surface views or leaving an old player unreleased.
        if (videoView != null) {
            videoHolder.removeView(videoView);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mVideoUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }

        videoView = new VideoSurfaceView(getContext(), mMediaPlayer);
        videoHolder.addView(videoView);

        // Sizing reads getMeasuredWidth, so if init runs before the first measure pass the holder
        // is set to 0 by 0.
        setVideoSize(videoHolder);
        reset();
    }

    private void togglePlay() {
        // The tap-to-play hint follows the player: shown after a pause, hidden after a start.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            tapToPlayText.setVisibility(VISIBLE);
            return;
        }
        mMediaPlayer.start();
        tapToPlayText.setVisibility(GONE);
    }

    public void reset() {
        // reset does not pause the player; it clears the keep-screen-on flag on the window of
        // MyApplication.getActivity() and restores the idle overlay.
        MyApplication.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingAnimation.setVisibility(GONE);
        tapToPlayText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    public void setVideoSize(View v) {
        // Worked case: videoRatio 1 and a measured width of 400 give containerH 301; since 1.33 >
        // 1, the holder becomes 301 by 301.
        if (videoRatio == 0) {
            videoRatio = 1.00f;
        }

        // set container size
        int videoW;
        int videoH;
        int containerW = getMeasuredWidth();
        int containerH = Math.round(containerW / containerRatio);

        if (containerRatio > videoRatio) {
            videoH = containerH;
            videoW = Math.round(videoH * videoRatio);
        } else {
            videoW = containerW;
            videoH = Math.round(videoW / videoRatio);
        }

        RelativeLayout.LayoutParams rvp = (LayoutParams) v.getLayoutParams();
        rvp.width = videoW;
        rvp.height = videoH;

        v.setLayoutParams(rvp);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the height spec is replaced. With cropToSquare and videoRatio 1, width 400 gives
        // height 301, then width 301 and height round(301 / 1) = 301, while the width spec passes
        // through unchanged.
        int height = Math.round(width / containerRatio);

        if (cropToSquare && videoRatio > 0) {
            width = height;
            height = Math.round(width / videoRatio);
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        reset();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check limits release to the activity this view lives in; nulling the field
        // lets a later init create a fresh player.
        if (activity == getContext() && mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    public void setFilter(int id) {
        // Must follow setData, since videoView is only created in init.
        videoView.setFilter(id);
    }
}
