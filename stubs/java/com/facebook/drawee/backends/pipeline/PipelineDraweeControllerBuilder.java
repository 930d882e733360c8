// Stand-in for Fresco's PipelineDraweeControllerBuilder: builds a controller naming the Uri and its listener.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;

public class PipelineDraweeControllerBuilder {
    private Uri uri;
    private ControllerListener listener;

    PipelineDraweeControllerBuilder() {
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener listener) {
        this.listener = listener;
        return this;
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Unlike in Fresco, where the controller drives the fetch, this one only carries the Uri and
     * listener to SimpleDraweeView.
     */
    public DraweeController build() {
        final Uri uri = this.uri;
        final ControllerListener listener = this.listener;
        return new DraweeController() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public ControllerListener getControllerListener() {
                return listener;
            }
        };
    }
}
