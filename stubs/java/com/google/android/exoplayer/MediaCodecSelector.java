// Stand-in for ExoPlayer r1's codec selector (ExoPlayer r1 is not served by any registry): only the
// DEFAULT instance the app passes to the renderers; nothing is decoded, so it selects nothing.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
