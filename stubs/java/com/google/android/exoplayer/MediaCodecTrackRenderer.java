// Stand-in for ExoPlayer r1's MediaCodec renderer base (ExoPlayer r1 is not served by any registry):
// holds its sample source, handler and listener; decodes nothing, so no event is ever raised.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public static class DecoderInitializationException extends Exception {
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                long initializationDurationMs);
    }

    private final SampleSource source;
    private final Handler eventHandler;
    private final EventListener eventListener;

    MediaCodecTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
