/*
 * Plays a list of URLs one after another in a square box with ExoPlayer, streaming each through
 * the app's caching HTTP proxy onto a SurfaceView. Playback needs both the surface and the URLs,
 * so whichever of surfaceCreated and setData comes last lets init build the renderers and start.
 * When a clip reaches the ended state, onPlayerStateChanged advances activeIndex and calls init
 * again, wrapping around the URL list. Video size events resize the SurfaceView to fit inside the
 * measured box, while stop, resume, togglePlay and release act on the one shared player.
 */
package com.dorvira.mark2.fragments.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.danikula.videocache.HttpProxyCacheServer;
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
import com.dorvira.mark2.R;
import com.dorvira.model.io.Analytics;

public class SplashVideoPlayer extends RelativeLayout
        implements MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, ExoPlayer.Listener {

    /**
     * Segments of 64 KiB; ten of them make the 655,360-byte buffer size passed to
     * ExtractorSampleSource.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 10;

    private String[] mVideoUrls;
    private long[] mRecordingIds;

    @BindView(R.id.video_view)
    SurfaceView videoView;
    private SurfaceHolder mSurface;
    private ExoPlayer player;
    /**
     * Only ever grows. URLs are read modulo their count so playback loops, but a Play event is
     * sent only while the index is below the number of recording ids: with 3 URLs and 3 ids, index
     * 4 plays URL 1 and sends no event.
     */
    private int activeIndex = 0;

    public SplashVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.splash_video_player, this, true);
        ButterKnife.bind(this);

        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Storing the holder before init is what lets isReady pass once URLs are also set.
                mSurface = surfaceHolder;
                init();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
    }

    public void setData(String[] urls, long[] ids) {
        mVideoUrls = urls;
        mRecordingIds = ids;
        init();
    }

    public void init() {
        // Until both the surface and the URLs exist, init does nothing, so the earlier of the two
        // calls is a no-op.
        if (isReady()) {
            if (activeIndex < mRecordingIds.length) {
                Analytics.sendScreenActionEvent("Play", "Recording ID", mRecordingIds[activeIndex]);
            }
            Handler mHandler = new Handler();

            // The player is created once and reused; the renderer count of 2 matches the video and
            // audio renderers later passed to prepare.
            if (player == null) {
                player = ExoPlayer.Factory.newInstance(2, 0, 5000);
                player.addListener(this);
            }

            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            Context context = MyApplication.getContext();
            String userAgent = getUserAgent(context);
            DataSource dataSource = new DefaultUriDataSource(context, null, userAgent);
            // The SampleSource for the media players, read through the caching proxy
            HttpProxyCacheServer proxy = MyApplication.getProxy();
            // Example: with 3 URLs and activeIndex 5, this plays mVideoUrls[2].
            String proxyUrl = proxy.getProxyUrl(mVideoUrls[activeIndex % mVideoUrls.length]);
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(proxyUrl), dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
            // Create the two media renderers
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mHandler, this, 50);
            final MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true, mHandler, this);
            // Set the renderers of the player
            player.prepare(videoRenderer, audioRenderer);
            // The surface is delivered to the video renderer after prepare; isReady guarantees
            // mSurface is not null here.
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface.getSurface());
            // Playback starts as soon as enough data is buffered, without a separate start call.
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Builds "package/version (Linux;Android release) " plus a fixed suffix, using "?" as the
     * version when the package info cannot be found.
     */
    public static String getUserAgent(Context context) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }

        return MyApplication.getInstance().getPackageName()
                + "/" + versionName
                + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "/1.5.8";
    }

    protected boolean isReady() {
        return (mSurface != null && mVideoUrls != null);
    }

    public void setVideoSize(int width, int height) {
        // Fits the video inside the box and keeps its aspect ratio. In a 400 by 400 box a 1280 by
        // 720 video has ratio 1.778, which is not below 1, so it becomes 400 wide and round(400 /
        // 1.778) = 225 tall.
        float videoRatio = (float) width / height;
        // set container size
        int videoW;
        int videoH;
        int containerW = getMeasuredWidth();
        int containerH = getMeasuredHeight();
        float containerRatio = (float) containerW / containerH;

        if (containerRatio > videoRatio) {
            videoH = containerH;
            videoW = Math.round(videoH * videoRatio);
        } else {
            videoW = containerW;
            videoH = Math.round(videoW / videoRatio);
        }

        RelativeLayout.LayoutParams rvp = (LayoutParams) videoView.getLayoutParams();
        rvp.width = videoW;
        rvp.height = videoH;

        videoView.setLayoutParams(rvp);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both specs become the smaller side with EXACTLY, so the box is always square: 1080 by
        // 1920 becomes 1080 by 1080.
        int smaller = MeasureSpec.makeMeasureSpec(Math.min(width, height), MeasureSpec.EXACTLY);
        super.onMeasure(smaller, smaller);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // ExoPlayer reports the decoded size here, which resizes the SurfaceView.
        this.setVideoSize(width, height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {

    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {

    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // activeIndex is advanced before init, so the re-prepare picks up the next URL; stop and
        // seekTo(0) reset the shared player before new renderers are attached.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            activeIndex++;
            player.stop();
            player.seekTo(0);
            init();
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    public void stop() {
        if (player != null) {
            // Only clears playWhenReady, so the player stays prepared and resume continues from
            // the same point.
            player.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void togglePlay() {
        if (player != null) {
            // The choice rests on the playWhenReady flag, not on whether frames are actually
            // playing.
            if (player.getPlayWhenReady()) {
                stop();
            } else {
                resume();
            }
        }
    }

    public void release() {
        if (player != null) {
            // Nulling the field makes stop, resume and togglePlay no-ops, and the next init
            // creates a new player.
            player.release();
        }
        player = null;
    }
}
