// Stand-in for Fresco's SimpleDraweeView: an ImageView showing its hierarchy, which loads the
// controller's Uri (http(s) over the network, file/content through the ContentResolver) off the
// main thread and sets the decoded image on the main thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    // Decoded images by Uri, so rebinding a row does not fetch again (Fresco's memory cache).
    private static final LruCache<Uri, Bitmap> cache = new LruCache<Uri, Bitmap>(16 * 1024 * 1024) {
        // The cap is a fixed 16 MiB of bitmap bytes, not sized from the heap as Fresco's memory
        // cache is.
        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private GenericDraweeHierarchy hierarchy;
    // The newest load; an older one that finishes later is dropped.
    private Object request;

    public SimpleDraweeView(Context context) {
        super(context);
        setHierarchy(new GenericDraweeHierarchy());
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHierarchy(new GenericDraweeHierarchy());
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHierarchy(new GenericDraweeHierarchy());
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setHierarchy(new GenericDraweeHierarchy());
    }

    public SimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
        setHierarchy(hierarchy);
    }

    private void setHierarchy(GenericDraweeHierarchy hierarchy) {
        this.hierarchy = hierarchy;
        setImageDrawable(hierarchy.getTopLevelDrawable());
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).build());
    }

    public void setController(DraweeController controller) {
        final Object request = new Object();
        this.request = request;
        final Uri uri = controller.getUri();
        final ControllerListener listener = controller.getControllerListener();
        final String id = String.valueOf(uri);
        Bitmap cached = uri == null ? null : cache.get(uri);
        if (cached != null) {
            hierarchy.setImage(new BitmapDrawable(getResources(), cached), 1f, true);
            if (listener != null) {
                // Unlike Fresco, which passes an ImageInfo, imageInfo and animatable are always
                // null here, and onIntermediateImageSet is never called.
                listener.onFinalImageSet(id, null, null);
            }
            return;
        }
        hierarchy.reset();
        if (uri == null) {
            return;
        }
        final Context context = getContext();
        // Each uncached load gets its own thread, and only the in-memory cache is kept, with no
        // disk cache as in Fresco.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = decode(context, uri);
                    cache.put(uri, bitmap);
                } catch (Throwable e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (SimpleDraweeView.this.request != request) {
                            return;
                        }
                        if (result != null) {
                            hierarchy.setImage(new BitmapDrawable(getResources(), result), 1f, true);
                            if (listener != null) {
                                listener.onFinalImageSet(id, null, null);
                            }
                        } else if (listener != null) {
                            listener.onFailure(id, failure);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in = "http".equals(scheme) || "https".equals(scheme)
                ? new URL(uri.toString()).openStream()
                : context.getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
