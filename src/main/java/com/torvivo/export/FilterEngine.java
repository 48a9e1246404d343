package com.torvivo.export;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.torvivo.MyFiltersShaderManager;
import com.torvivo.shaders.Shader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video through a filter: MediaExtractor -> MediaCodec decoder -> SurfaceTexture ->
 * Shader (+ overlay bitmap) -> encoder input Surface -> MediaCodec H.264 encoder -> MediaMuxer.
 * The audio track is copied unchanged. Everything runs synchronously on the calling (worker)
 * thread, in an EGL context of its own.
 */
public class FilterEngine {
    private static final String TAG = "FilterEngine";
    private static final String OUTPUT_MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_S = 1;

    public interface EncoderListener {
        /** Percent done, 0..100. */
        void onProgress(long percent);

        void onError(String message);
    }

    private final String mInputPath;
    private final String mOutputPath;
    private final String mThumbPath;
    private final int mShaderId;
    private final EncoderListener mListener;
    private final Bitmap mOverlay;

    private MediaExtractor mVideoExtractor;
    private MediaExtractor mAudioExtractor;
    private MediaCodec mDecoder;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private OffscreenGl mGl;
    private Shader mShader;

    private MediaFormat mAudioFormat;
    private ByteBuffer mAudioBuffer;
    private boolean mAudioDone;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    private ByteBuffer[] mEncoderOutputBuffers;
    private final MediaCodec.BufferInfo mEncoderInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mAudioInfo = new MediaCodec.BufferInfo();

    /**
     * @param thumbPath where to write a JPEG of the first filtered frame, or null
     * @param shaderId  id in the shared ShaderManagerBase registry; unknown ids give no filter
     * @param overlay   drawn over every frame (bottom-right), or null
     */
    public FilterEngine(String inputPath, String outputPath, String thumbPath, int shaderId,
                        EncoderListener listener, Bitmap overlay) {
        mInputPath = inputPath;
        mOutputPath = outputPath;
        mThumbPath = thumbPath;
        mShaderId = shaderId;
        mListener = listener;
        mOverlay = overlay;
    }

    /** Runs the whole export. Returns normally on success; otherwise reports and throws. */
    public void start() throws Throwable {
        try {
            transcode();
        } catch (Throwable t) {
            Log.e(TAG, "Export of " + mInputPath + " failed", t);
            mListener.onError(t.getMessage() != null ? t.getMessage() : t.toString());
            throw t;
        } finally {
            releaseAll();
        }
    }

    private void transcode() throws Exception {
        mVideoExtractor = new MediaExtractor();
        mVideoExtractor.setDataSource(mInputPath);
        int videoIndex = OffscreenGl.selectTrack(mVideoExtractor, "video/");
        if (videoIndex < 0) {
            throw new IllegalArgumentException("No video track in " + mInputPath);
        }
        mVideoExtractor.selectTrack(videoIndex);
        MediaFormat inputFormat = mVideoExtractor.getTrackFormat(videoIndex);
        long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION)
                ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
        int frameRate = DEFAULT_FRAME_RATE;
        try {
            if (inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                frameRate = Math.max(1, inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
            }
        } catch (ClassCastException e) {
            // Some extractors store the frame rate as a float; the default will do.
        }

        // The output is upright: swap the sizes for portrait recordings. Encoders want even sizes.
        int rotation = OffscreenGl.videoRotation(mInputPath);
        boolean swap = rotation == 90 || rotation == 270;
        int width = (swap ? inputFormat.getInteger(MediaFormat.KEY_HEIGHT) : inputFormat.getInteger(MediaFormat.KEY_WIDTH)) & ~1;
        int height = (swap ? inputFormat.getInteger(MediaFormat.KEY_WIDTH) : inputFormat.getInteger(MediaFormat.KEY_HEIGHT)) & ~1;

        setUpAudio();

        MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // About 0.15 bits per pixel, e.g. 4 Mbit/s for 720x1280 at 30 fps.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) (width * height * frameRate * 0.15f));
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_S);
        mEncoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
        mEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface encoderSurface = mEncoder.createInputSurface();
        mGl = new OffscreenGl(encoderSurface, width, height, rotation);
        // EGL holds its own reference to the window.
        encoderSurface.release();
        mEncoder.start();
        mEncoderOutputBuffers = mEncoder.getOutputBuffers();

        mShader = MyFiltersShaderManager.getInstance().createShader(mShaderId);
        mShader.init();
        mShader.onOutputSizeChanged(width, height);
        if (mOverlay != null) {
            mGl.setOverlay(mOverlay);
        }

        Surface decoderSurface = mGl.createDecoderSurface();
        OffscreenGl.clearRotation(inputFormat);
        mDecoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        mDecoder.configure(inputFormat, decoderSurface, null, 0);
        decoderSurface.release();
        mDecoder.start();

        mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        runCodecs(durationUs);

        if (!mMuxerStarted) {
            throw new IllegalStateException("No video frame was encoded from " + mInputPath);
        }
        copyAudioUpTo(Long.MAX_VALUE);
        mMuxer.stop();
        mMuxerStarted = false;
        mListener.onProgress(100);
    }

    private void setUpAudio() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        mAudioExtractor = extractor;
        extractor.setDataSource(mInputPath);
        int audioIndex = OffscreenGl.selectTrack(extractor, "audio/");
        if (audioIndex < 0) {
            return;
        }
        extractor.selectTrack(audioIndex);
        mAudioFormat = extractor.getTrackFormat(audioIndex);
        int maxSize = mAudioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? mAudioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
        mAudioBuffer = ByteBuffer.allocateDirect(Math.max(maxSize, 256 * 1024));
    }

    /** Feeds the decoder, renders each decoded frame into the encoder and drains the encoder. */
    private void runCodecs(long durationUs) throws Exception {
        ByteBuffer[] decoderInputBuffers = mDecoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        boolean thumbWritten = mThumbPath == null;
        long lastPercent = -1;

        while (!encoderDone) {
            if (!inputDone) {
                int index = mDecoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = mVideoExtractor.readSampleData(decoderInputBuffers[index], 0);
                    if (size < 0) {
                        mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        mDecoder.queueInputBuffer(index, 0, size, mVideoExtractor.getSampleTime(), 0);
                        mVideoExtractor.advance();
                    }
                }
            }
            // Negative (INFO_*) results need no handling: decoded frames go to the SurfaceTexture.
            int index = decoderDone ? -1 : mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                boolean render = info.size != 0;
                mDecoder.releaseOutputBuffer(index, render);
                if (render) {
                    mGl.awaitNewImage();
                    mGl.drawFrame(mShader);
                    if (!thumbWritten) {
                        // Filtered, but without the overlay.
                        mGl.saveFrame(mThumbPath, 90);
                        thumbWritten = true;
                    }
                    mGl.drawOverlay();
                    mGl.setPresentationTime(info.presentationTimeUs * 1000);
                    mGl.swapBuffers();

                    long percent = durationUs > 0
                            ? Math.max(0, Math.min(99, info.presentationTimeUs * 100 / durationUs)) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mListener.onProgress(percent);
                    }
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mEncoder.signalEndOfInputStream();
                    decoderDone = true;
                }
            }
            // Only wait for the encoder once nothing else is left to do.
            encoderDone = drainEncoder(decoderDone ? TIMEOUT_US : 0);
        }
    }

    /** Writes all available encoder output; returns true once the encoder reached end of stream. */
    private boolean drainEncoder(long timeoutUs) {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mEncoderInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format carries the SPS/PPS; all tracks must be added before start().
                mVideoTrack = mMuxer.addTrack(mEncoder.getOutputFormat());
                if (mAudioFormat != null) {
                    mAudioTrack = mMuxer.addTrack(mAudioFormat);
                }
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                boolean endOfStream = (mEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec config data already went to the muxer with the output format.
                boolean config = (mEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (mEncoderInfo.size != 0 && !config) {
                    if (!mMuxerStarted) {
                        throw new IllegalStateException("Encoder output before its format");
                    }
                    ByteBuffer data = mEncoderOutputBuffers[index];
                    ((Buffer) data).position(mEncoderInfo.offset);
                    ((Buffer) data).limit(mEncoderInfo.offset + mEncoderInfo.size);
                    mMuxer.writeSampleData(mVideoTrack, data, mEncoderInfo);
                    // Interleave the audio with the video written so far.
                    copyAudioUpTo(mEncoderInfo.presentationTimeUs);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if (endOfStream) {
                    return true;
                }
            }
        }
    }

    /** Copies audio samples up to the given time unchanged into the muxer. */
    private void copyAudioUpTo(long timeUs) {
        if (mAudioFormat == null || mAudioDone || !mMuxerStarted) {
            return;
        }
        while (true) {
            long sampleTime = mAudioExtractor.getSampleTime();
            if (sampleTime < 0) {
                mAudioDone = true;
                return;
            }
            if (sampleTime > timeUs) {
                return;
            }
            int size = mAudioExtractor.readSampleData(mAudioBuffer, 0);
            if (size < 0) {
                mAudioDone = true;
                return;
            }
            // Keep the key-frame marks of the source (BUFFER_FLAG_SYNC_FRAME is the API 18 name).
            int flags = (mAudioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
            mAudioInfo.set(0, size, sampleTime, flags);
            mMuxer.writeSampleData(mAudioTrack, mAudioBuffer, mAudioInfo);
            mAudioExtractor.advance();
        }
    }

    /** Releases everything in reverse order; failures here must not hide the real result. */
    private void releaseAll() {
        releaseCodec(mDecoder);
        releaseCodec(mEncoder);
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Stopping the muxer", e);
            }
            mMuxer.release();
        }
        if (mShader != null) {
            mShader.release();
        }
        if (mGl != null) {
            mGl.release();
        }
        if (mVideoExtractor != null) {
            mVideoExtractor.release();
        }
        if (mAudioExtractor != null) {
            mAudioExtractor.release();
        }
        mDecoder = null;
        mEncoder = null;
        mMuxer = null;
        mShader = null;
        mGl = null;
        mVideoExtractor = null;
        mAudioExtractor = null;
    }

    private static void releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (RuntimeException e) {
            // Not started (the export failed early) or already in an error state.
        }
        codec.release();
    }
}
