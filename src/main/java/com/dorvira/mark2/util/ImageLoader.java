/*
 * Decodes images on a pool of three background threads, keeps decoded bitmaps in a shared LRU
 * cache keyed by the URL string, and posts results back to the main thread. Each view's tag holds
 * the URL last requested for it, and a finished load is shown only if the tag still matches. This
 * keeps a reused view from showing an older image. Resource loads clear the tag, so pending URL
 * loads don't overwrite them.
 */
package com.dorvira.mark2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs, local files and drawables into ImageViews, off the main thread, cropped
 * to a circle when asked. A view shows only the image last asked for it.
 */
public class ImageLoader {
    /**
     * At most three decodes run at once, and further requests wait in the queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The capacity is 8 MiB, counted in bitmap bytes through sizeOf. For example, a 1000x1000
     * ARGB_8888 bitmap takes 4,000,000 bytes, so two fit in 8,388,608 and a third evicts the least
     * recently used.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void loadImage(Context context, ImageView view, int resId) {
        loadImage(context, view, resId, false);
    }

    public static void loadImage(Context context, ImageView view, int resId, boolean round) {
        // Clearing the tag makes any URL load still running for this view skip showing its result.
        view.setTag(null);
        if (round) {
            // Round resources are decoded on the calling thread and are not cached.
            show(context, view, BitmapFactory.decodeResource(context.getResources(), resId), true);
        } else {
            view.setImageResource(resId);
        }
    }

    public static void loadImage(Context context, ImageView view, String url) {
        loadImage(context, view, url, false);
    }

    /**
     * url is an http(s) or file URL, or a plain path of a local file. Nothing changes when it is
     * empty or can't be read.
     */
    public static void loadImage(final Context context, final ImageView view, final String url, final boolean round) {
        // The tag is set before the empty check, so even an empty URL stops an earlier pending
        // load from showing in this view.
        view.setTag(url);
        if (Util.isNull(url)) {
            return;
        }
        // A cache hit is shown at once on the calling thread. The round flag only affects display,
        // so one cached bitmap serves both round and square requests.
        Bitmap cached = sCache.get(url);
        if (cached != null) {
            show(context, view, cached, round);
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                // A failed decode caches nothing and leaves the view unchanged, so a later request
                // tries again.
                if (bitmap == null) {
                    return;
                }
                // The bitmap is cached even if the view has moved on, so the next request for this
                // URL is a hit.
                sCache.put(url, bitmap);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shown only if the view's tag is still this URL. A view given another
                        // image in the meantime keeps that image.
                        if (url.equals(view.getTag())) {
                            show(context, view, bitmap, round);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        if (!url.contains("://")) {
            return BitmapFactory.decodeFile(url);
        }
        if (url.startsWith("file://")) {
            return BitmapFactory.decodeFile(new File(url.substring("file://".length())).getPath());
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            DorviRaLog.e(DorviRaEngine.LOG_IO, "Can't load image " + url + ": " + e);
            return null;
        }
    }

    private static void show(Context context, ImageView view, Bitmap bitmap, boolean round) {
        // Guards against a null bitmap, for example when a resource can't be decoded.
        if (bitmap == null) {
            return;
        }
        if (round) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            view.setImageDrawable(drawable);
        } else {
            view.setImageBitmap(bitmap);
        }
    }
}
