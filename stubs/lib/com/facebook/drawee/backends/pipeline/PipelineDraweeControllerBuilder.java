/* Stand-in for Fresco's PipelineDraweeControllerBuilder (not served by any registry here): collects a request and builds its controller, cancelling the view's previous one. */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {

    private ImageRequest request;
    private boolean retainOnFailure;
    private DraweeController oldController;

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest request) {
        this.request = request;
        return this;
    }

    public PipelineDraweeControllerBuilder setRetainImageOnFailure(boolean retainOnFailure) {
        this.retainOnFailure = retainOnFailure;
        return this;
    }

    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) {
        this.oldController = oldController;
        return this;
    }

    public DraweeController build() {
        if (oldController != null) {
            // The library tries to reuse the old controller. This stub always builds a new one and
            // marks the old one cancelled.
            oldController.cancelled = true;
        }
        return new DraweeController(request, retainOnFailure);
    }
}
