/*
 * DownloadTracker keeps a map from media Uri to Download and runs each download on one background
 * thread, streaming the HTTP body into a file named by the request id. Callers change state
 * through download, pause, resume and remove; the worker checks state between reads, so a pause or
 * remove ends a running copy at its next chunk. Every state change goes through setState, which
 * broadcasts the download action. A SharedPreferences index of Uri to id lets the constructor
 * bring back finished downloads whose files still exist.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.feed.common.Logger;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media over HTTP into the app's files, one Download per media Uri with its state and
 * progress. Each change of state is broadcast with the app's download action. Finished downloads
 * are remembered across starts.
 */
public class DownloadTracker {
    public final Context context;
    public final String downloadAction;
    /**
     * Insertion-ordered, so getDownloads lists downloads in the order they were first added. Reads
     * and writes of the map hold the tracker's lock.
     */
    public final Map<Uri, Download> downloads = new LinkedHashMap<>();
    /**
     * Key is the media Uri as a string, value is the request id; download adds an entry and remove
     * deletes it.
     */
    public final SharedPreferences index;
    public final File folder;
    /**
     * One worker thread, so downloads run one at a time in the order they were started; a queued
     * download waits behind the running one.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DownloadTracker(Context context, String downloadAction) {
        this.context = context;
        this.downloadAction = downloadAction;
        folder = new File(context.getFilesDir(), "downloads");
        folder.mkdirs();
        index = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        // Only entries whose file is still in the folder are restored, all as COMPLETED; an entry
        // whose file is gone is skipped but stays in the index.
        for (Map.Entry<String, ?> entry : index.getAll().entrySet()) {
            DownloadRequest request = new DownloadRequest((String) entry.getValue(), Uri.parse(entry.getKey()));
            if (getFile(request).exists()) {
                downloads.put(request.uri, new Download(request, Download.STATE_COMPLETED));
            }
        }
    }

    public synchronized Download getDownload(Uri uri) {
        // A null Uri gives null without touching the map.
        return uri == null ? null : downloads.get(uri);
    }

    public synchronized Map<Uri, Download> getDownloads() {
        // Returns a copy, so callers can iterate it without holding the lock while downloads are
        // added or removed.
        return new LinkedHashMap<>(downloads);
    }

    public File getFile(DownloadRequest request) {
        // The file is named by the request id alone, so two requests with the same id share one
        // file.
        return new File(folder, request.id);
    }

    /**
     * Starts downloading uri, saved under the request id. Media is only saved here, so neither the
     * fragment manager (for a track choice) nor the renderers are needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, DefaultRenderersFactory renderersFactory) {
        Download download = new Download(new DownloadRequest(id, uri), Download.STATE_QUEUED);
        synchronized (this) {
            // Putting the same Uri again replaces the earlier Download; a worker still running the
            // old one sees at its end that it is no longer the map's value and deletes its file.
            downloads.put(uri, download);
        }
        index.edit().putString(uri.toString(), id).apply();
        Logger.debug("download " + title + " (" + extension + ")");
        start(download);
    }

    public void pause(Uri uri) {
        Download download = getDownload(uri);
        // Only the state changes here; a running copy notices it at its next read and stops,
        // keeping the partial file.
        if (download != null && (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED)) {
            setState(download, Download.STATE_STOPPED);
        }
    }

    public void resume(Uri uri) {
        Download download = getDownload(uri);
        if (download != null && (download.state == Download.STATE_STOPPED || download.state == Download.STATE_FAILED)) {
            // State goes back to QUEUED before start because run returns at once for any other
            // state; the copy then starts over from byte 0.
            setState(download, Download.STATE_QUEUED);
            start(download);
        }
    }

    public void remove(Uri uri) {
        Download download;
        synchronized (this) {
            download = downloads.remove(uri);
        }
        if (download != null) {
            index.edit().remove(uri.toString()).apply();
            // Setting STOPPED makes a running copy leave its loop; the file is deleted here and,
            // for a copy still running, again by run once it sees the download gone from the map.
            setState(download, Download.STATE_STOPPED);
            getFile(download.request).delete();
        }
    }

    public synchronized boolean isDownloading() {
        for (Download download : downloads.values()) {
            if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED) {
                return true;
            }
        }
        return false;
    }

    private void start(Download download) {
        executor.execute(() -> run(download));
    }

    /**
     * Fetches the file from the start; it stops when the download is paused or removed. A removed
     * download leaves no file, even one the copy opened after remove() ran.
     */
    private void run(Download download) {
        // A download paused or removed while it waited in the queue is no longer QUEUED and is
        // skipped.
        if (download.state != Download.STATE_QUEUED) {
            return;
        }
        download.bytesDownloaded = 0;
        setState(download, Download.STATE_DOWNLOADING);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.uri.toString()).openConnection();
            // Without a length from the server this is -1, so progress can only be shown when it
            // is positive.
            download.contentLength = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(getFile(download.request))) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream; the loop ends there.
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so a chunk read after a pause or remove is not
                    // written or counted.
                    if (download.state != Download.STATE_DOWNLOADING) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    download.bytesDownloaded += n;
                }
            }
            // Compared by identity: removed, or replaced by a new download for the same Uri, both
            // mean this file must go.
            if (getDownload(download.request.uri) != download) {
                getFile(download.request).delete();
            } else if (download.state == Download.STATE_DOWNLOADING) {
                setState(download, Download.STATE_COMPLETED);
            }
        } catch (Exception ex) {
            Logger.error(ex);
            // A paused or removed download that then hits an error keeps its state instead of
            // turning FAILED.
            if (download.state == Download.STATE_DOWNLOADING) {
                setState(download, Download.STATE_FAILED);
            }
        }
    }

    private void setState(Download download, int state) {
        download.state = state;
        // The broadcast carries no extras, so receivers read state from the tracker; setPackage
        // keeps it inside the app.
        context.sendBroadcast(new Intent(downloadAction).setPackage(context.getPackageName()));
    }
}
