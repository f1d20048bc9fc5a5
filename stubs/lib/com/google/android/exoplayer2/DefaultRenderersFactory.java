/* Stand-in for ExoPlayer's DefaultRenderersFactory (not served by any registry here): playing
 * media is a device's work and no player is rebuilt, so it only carries the context it is given. */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
