// Stand-in for ExoPlayer r1's Uri data source (ExoPlayer r1 is not served by any registry): keeps
// its user agent; opens nothing.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {
    private final String userAgent;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.userAgent = userAgent;
    }
}
