/*
 * ExoDownLoadManger holds one process-wide instance that owns the DownloadTracker; init must run
 * before getSingle is used.
 */
package com.appyet.exoplayer;

import android.content.Context;

/**
 * The app's download manager singleton, created by the application at start.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public DownloadTracker tracker;

    private ExoDownLoadManger(Context context, String downloadAction) {
        tracker = new DownloadTracker(context, downloadAction);
    }

    public static void init(Context context, String downloadAction) {
        // Each call builds a new tracker, replacing the previous instance and its download map.
        single = new ExoDownLoadManger(context, downloadAction);
    }

    public static ExoDownLoadManger getSingle() {
        // Null until init has run.
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
