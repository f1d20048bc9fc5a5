/* Stand-in for Fresco's ImageRequestBuilder (not served by any registry here): makes a request for a URI or a resource id. */
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {

    private final Uri uri;
    private final int resId;

    private ImageRequestBuilder(Uri uri, int resId) {
        this.uri = uri;
        this.resId = resId;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri, 0);
    }

    public static ImageRequestBuilder newBuilderWithResourceId(int resId) {
        return new ImageRequestBuilder(null, resId);
    }

    public ImageRequest build() {
        return new ImageRequest(uri, resId);
    }
}
