// Replacement for danikula videocache's caching proxy (not served by any registry): no cache and no
// proxy; getProxyUrl hands back the URL unchanged, so media is read straight from its source.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
