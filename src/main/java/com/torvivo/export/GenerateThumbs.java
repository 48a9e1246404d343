/*
 * Decodes only the first video frame of a file into a texture held by OffscreenGl, then redraws
 * that same frame once for each shader the manager registers, saving each result as a JPEG and
 * passing its path to the listener. The thumbnail size comes from the video's upright dimensions,
 * capped at 240 pixels wide. The extractor, the GL object and a decoder writing into a surface
 * taken from that GL object are set up in that order, and the finally block releases whichever of
 * them exist. An exception from one shader is reported and skipped; other failures are reported
 * and rethrown.
 */
package com.torvivo.export;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.torvivo.ShaderManagerBase;
import com.torvivo.shaders.Shader;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Renders the first frame of a video through every shader of a manager and writes one small
 * JPEG per shader. Runs synchronously on the calling (worker) thread, in an offscreen EGL
 * pbuffer context of its own.
 */
public class GenerateThumbs {
    private static final String TAG = "GenerateThumbs";
    private static final int THUMB_WIDTH = 240;
    private static final int JPEG_QUALITY = 85;
    private static final long TIMEOUT_US = 10000;
    /**
     * Caps the total wall time of decodeFirstFrame, while TIMEOUT_US caps each single dequeue call
     * inside it.
     */
    private static final long DECODE_TIMEOUT_MS = 10000;

    public interface GenerateThumbsListener {
        /** A thumbnail (or, before throwing, the whole run) failed. */
        void onError(String message);

        /** filePath is a plain absolute path of the JPEG. */
        void onThumbCreated(int shaderId, String filePath);
    }

    private final String mInputPath;
    private final ShaderManagerBase mManager;
    private final GenerateThumbsListener mListener;

    public GenerateThumbs(String inputVideoPath, ShaderManagerBase manager, GenerateThumbsListener listener) {
        mInputPath = inputVideoPath;
        mManager = manager;
        mListener = listener;
    }

    /**
     * Decodes one frame, then draws it through each registered shader in turn. Per-shader
     * failures are reported through onError and skipped; anything else is reported and thrown.
     */
    public void testExtractDecodeEditEncodeMuxAudioVideo() throws Throwable {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        OffscreenGl gl = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(mInputPath);
            int track = OffscreenGl.selectTrack(extractor, "video/");
            if (track < 0) {
                throw new IllegalArgumentException("No video track in " + mInputPath);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);

            // Thumbnails are upright and keep the video's aspect ratio.
            int rotation = OffscreenGl.videoRotation(mInputPath);
            boolean swap = rotation == 90 || rotation == 270;
            int videoWidth = format.getInteger(swap ? MediaFormat.KEY_HEIGHT : MediaFormat.KEY_WIDTH);
            int videoHeight = format.getInteger(swap ? MediaFormat.KEY_WIDTH : MediaFormat.KEY_HEIGHT);
            int width = Math.min(THUMB_WIDTH, videoWidth);
            // Height keeps the aspect ratio. For example, a 1920x1080 track with rotation 90 is
            // swapped to 1080 wide and 1920 high, so width = 240 and height = round(240 * 1920 /
            // 1080) = 427. The max(1, ...) keeps very wide videos from getting a zero height.
            int height = Math.max(1, Math.round((float) width * videoHeight / videoWidth));

            // The rotation is read from the file and handed to OffscreenGl here; clearRotation
            // then removes it from the format before the decoder is configured.
            gl = new OffscreenGl(null, width, height, rotation);
            Surface surface = gl.createDecoderSurface();
            OffscreenGl.clearRotation(format);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            surface.release();
            decoder.start();
            // This must finish before the loop, because every shader draws the same texture and it
            // is filled only once.
            decodeFirstFrame(extractor, decoder, gl);

            File dir = thumbDirectory();
            // Only the last extension is removed, so "clip.v1.mp4" becomes "clip.v1" and its
            // thumbnails become names like "clip.v1_filter7.jpg".
            String baseName = new File(mInputPath).getName().replaceFirst("\\.[^.]*$", "");
            // Positions 0 to numShaders()-1 are mapped to ids, and files are named by id, not by
            // position.
            for (int i = 0; i < mManager.numShaders(); i++) {
                int shaderId = mManager.getShaderIdAt(i);
                // Starts as null so the finally block releases only a shader that createShader
                // actually returned.
                Shader shader = null;
                try {
                    shader = mManager.createShader(shaderId);
                    shader.init();
                    shader.onOutputSizeChanged(width, height);
                    gl.drawFrame(shader);
                    String path = new File(dir, baseName + "_filter" + shaderId + ".jpg").getAbsolutePath();
                    gl.saveFrame(path, JPEG_QUALITY);
                    mListener.onThumbCreated(shaderId, path);
                } catch (Exception e) {
                    Log.w(TAG, "Thumbnail for shader " + shaderId + " failed", e);
                    // The loop carries on, so one run can report several onError calls mixed with
                    // onThumbCreated calls.
                    mListener.onError("Thumbnail for shader " + shaderId + " failed: " + e);
                } finally {
                    if (shader != null) {
                        shader.release();
                    }
                }
            }
        } catch (Throwable t) {
            // Falls back to toString() when the throwable has no message, for example a bare
            // NullPointerException.
            mListener.onError(t.getMessage() != null ? t.getMessage() : t.toString());
            throw t;
        } finally {
            if (decoder != null) {
                try {
                    // stop() throws if the decoder was never started, for example when configure
                    // failed; catching it lets release() still run.
                    decoder.stop();
                } catch (RuntimeException ignored) {
                    // Not started.
                }
                decoder.release();
            }
            // The decoder is released before the GL object whose surface it renders into.
            if (gl != null) {
                gl.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /** Feeds the decoder from the start (a key frame) until its first frame is in the texture. */
    private static void decodeFirstFrame(MediaExtractor extractor, MediaCodec decoder, OffscreenGl gl)
            throws InterruptedException {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        long deadline = System.currentTimeMillis() + DECODE_TIMEOUT_MS;
        // Each pass feeds at most one sample, then polls the output once. The first non-empty
        // output is rendered, and awaitNewImage waits until it reaches the texture.
        while (System.currentTimeMillis() < deadline) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(inputBuffers[index], 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                // Empty output buffers, such as a bare end-of-stream marker, are released without
                // rendering.
                boolean render = info.size != 0;
                decoder.releaseOutputBuffer(index, render);
                if (render) {
                    gl.awaitNewImage();
                    return;
                }
                // End of stream with nothing rendered leaves the loop early and reaches the throw
                // below.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        // Reached both when the deadline passes and when the stream ends without a frame.
        throw new IllegalStateException("Could not decode a frame");
    }

    /** Next to the video when that directory is writable, otherwise the app's temp (cache) dir. */
    private File thumbDirectory() {
        // getAbsoluteFile gives a bare name like "clip.mp4" a parent, the working directory; the
        // parent can still be null at the file system root.
        File dir = new File(mInputPath).getAbsoluteFile().getParentFile();
        if (dir == null || !dir.canWrite()) {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        return dir;
    }
}
