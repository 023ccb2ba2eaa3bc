/*
 * Stand-in for Play services' ImageManager (no registry serves Play services here). It does the
 * real work: loadImage shows the default resource at once, then reads the picture at the Uri
 * (http, content or file) on a worker thread and shows it when it decodes. A later load into the
 * same view wins over an earlier one.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageManager {
    private static final Map<ImageView, Uri> sPending = new WeakHashMap<>();
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(final ImageView view, final Uri uri, int defaultResId) {
        view.setImageResource(defaultResId);
        synchronized (sPending) {
            sPending.put(view, uri);
        }
        if (uri == null) {
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = open(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                // the default stays
            }
            final Bitmap loaded = bitmap;
            if (loaded != null) {
                mMainHandler.post(() -> {
                    synchronized (sPending) {
                        if (sPending.get(view) == uri) {
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no picture at " + uri);
        }
        return in;
    }
}
