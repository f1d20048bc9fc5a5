/* Stand-in for Fresco's SimpleDraweeView (not served by any registry here): an ImageView that loads its controller's image, a resource at once or an http(s) URI in the background. */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    private DraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraweeController getController() {
        return controller;
    }

    public void setController(DraweeController controller) {
        this.controller = controller;
        if (controller == null) {
            return;
        }
        ImageRequest request = controller.request;
        if (request.resId != 0) {
            super.setImageResource(request.resId);
            return;
        }
        String scheme = request.uri == null ? null : request.uri.getScheme();
        // This stub treats a null URI, or any scheme but http and https, as a failed load. Fresco
        // also loads file, content and asset URIs.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            show(controller, null);
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                // Each load opens a new connection with no cache, unlike Fresco's memory and disk
                // caches.
                HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                Log.w("SimpleDraweeView", "Image load failed: " + request.uri, ex);
            }
            Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> show(controller, loaded));
        }).start();
    }

    /* An image set directly replaces the controller, so a pending load no longer lands here. */
    @Override
    public void setImageResource(int resId) {
        controller = null;
        super.setImageResource(resId);
    }

    private void show(DraweeController loadedBy, Bitmap bitmap) {
        if (loadedBy != controller || loadedBy.cancelled) {
            return;
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else if (!loadedBy.retainOnFailure) {
            setImageDrawable(null);
        }
    }
}
