// Stand-in for ExoPlayer r1's transfer listener type (ExoPlayer r1 is not served by any registry);
// the app passes null.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
