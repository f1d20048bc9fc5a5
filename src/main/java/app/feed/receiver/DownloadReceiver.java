/*
 * Forwards every broadcast it receives, whatever its action, to the listener given at
 * construction, with no filtering of its own.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the download tracker's broadcast to its listener.
 */
public class DownloadReceiver extends BroadcastReceiver {
    public DownloadListener listener;

    public DownloadReceiver(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNewIntent(intent);
    }
}
