/* Stand-in for ExoPlayer's Download (not served by any registry here): one download's request,
 * state and progress, kept by the app's DownloadTracker. */
package com.google.android.exoplayer2.offline;

public class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    public volatile int state;
    public volatile long contentLength = -1;
    public volatile long bytesDownloaded;

    public Download(DownloadRequest request, int state) {
        this.request = request;
        this.state = state;
    }

    public float getPercentDownloaded() {
        if (state == STATE_COMPLETED) {
            return 100f;
        }
        return contentLength > 0 ? bytesDownloaded * 100f / contentLength : 0f;
    }
}
