/* Stand-in for Fresco's drawee controller (not served by any registry here): one image request, whether a failed load keeps the shown image, and whether a newer controller cancelled it. */
package com.facebook.drawee.d;

import com.facebook.imagepipeline.request.ImageRequest;

public class a_2 {

    public final ImageRequest request;
    public final boolean retainOnFailure;
    public volatile boolean cancelled;

    public a_2(ImageRequest request, boolean retainOnFailure) {
        this.request = request;
        this.retainOnFailure = retainOnFailure;
    }
}
