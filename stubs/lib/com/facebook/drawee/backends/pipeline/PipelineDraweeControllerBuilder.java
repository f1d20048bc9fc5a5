/* Stand-in for Fresco's PipelineDraweeControllerBuilder (not served by any registry here): collects a request and builds its controller, cancelling the view's previous one. */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;
import com.facebook.drawee.d.a_2;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {

    private ImageRequest request;
    private boolean retainOnFailure;
    private a_2 oldController;

    public PipelineDraweeControllerBuilder a(Uri uri) {
        request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    public PipelineDraweeControllerBuilder D(ImageRequest request) {
        this.request = request;
        return this;
    }

    public PipelineDraweeControllerBuilder y(boolean retainOnFailure) {
        this.retainOnFailure = retainOnFailure;
        return this;
    }

    public PipelineDraweeControllerBuilder setOldController(a_2 oldController) {
        this.oldController = oldController;
        return this;
    }

    public a_2 build() {
        if (oldController != null) {
            oldController.cancelled = true;
        }
        return new a_2(request, retainOnFailure);
    }
}
