// Stand-in for ExoPlayer r1's buffer allocator type (ExoPlayer r1 is not served by any registry).
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
