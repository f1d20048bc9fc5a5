package app.feed.receiver;

import android.content.Intent;

/**
 * Takes the download tracker's broadcasts.
 */
public interface DownloadListener {
    void onNewIntent(Intent intent);
}
