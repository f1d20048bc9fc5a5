/* Stand-in for Fresco's DraweeController (not served by any registry here): one image request, whether a failed load keeps the shown image, and whether a newer controller cancelled it. */
package com.facebook.drawee.interfaces;

import com.facebook.imagepipeline.request.ImageRequest;

public class DraweeController {

    public final ImageRequest request;
    public final boolean retainOnFailure;
    public volatile boolean cancelled;

    public DraweeController(ImageRequest request, boolean retainOnFailure) {
        this.request = request;
        this.retainOnFailure = retainOnFailure;
    }
}
