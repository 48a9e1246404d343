// Stand-in for ExoPlayer r1's DRM session manager type (ExoPlayer r1 is not served by any registry);
// the app passes null, as it plays no protected content.
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
