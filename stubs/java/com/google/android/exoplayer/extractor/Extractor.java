// Stand-in for ExoPlayer r1's container extractor type (ExoPlayer r1 is not served by any registry);
// nothing is extracted.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
