/* Stand-in for Fresco's image request (not served by any registry here): the image to load, a URI or a resource id. */
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {

    public final Uri uri;
    public final int resId;

    ImageRequest(Uri uri, int resId) {
        this.uri = uri;
        this.resId = resId;
    }
}
