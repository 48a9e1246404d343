// Stand-in for ExoPlayer r1's sample source type (ExoPlayer r1 is not served by any registry).
package com.google.android.exoplayer;

public interface SampleSource {
}
