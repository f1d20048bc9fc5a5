package com.appyet.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.feed.common.Logger;
import app.feed.parser.AtomParser;
import app.feed.parser.FeedParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches feeds and stores their new items, one sync at a time, off the main thread. When a sync
 * ends, MainActivity gets an intent, so the list it shows reloads.
 */
public class SyncManager {
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public ApplicationContext appContext;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    private void sync(Long moduleId, boolean notify) {
        appContext.syncing = true;
        executor.execute(() -> {
            List<Feed> feeds = moduleId == null ? appContext.dataStore.getFeeds() : appContext.dataStore.getFeedsByModule(moduleId);
            for (Feed feed : feeds) {
                syncFeed(feed);
            }
            mainHandler.post(() -> {
                appContext.syncing = false;
                if (notify) {
                    appContext.startActivity(new Intent(appContext, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            });
        });
    }

    /**
     * Parses the feed with its own kind's parser, or tries each kind as a preview does, and stores
     * the items it did not hold yet.
     */
    public void syncFeed(Feed feed) {
        try {
            FeedParser[] parsers = {new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)};
            Feed.FeedTypeEnum[] types = Feed.FeedTypeEnum.values();
            for (int i = 0; i < parsers.length; i++) {
                if (feed.getFeedType() != null && feed.getFeedType() != types[i]) {
                    continue;
                }
                ParseResult result = parsers[i].parse(feed);
                if (result.getStatus() == ParseResult.Status.Success) {
                    for (FeedItem item : feed.getFeedItems()) {
                        prepareFeedItem(feed, item);
                    }
                    prepareFeedItems(feed.getFeedItems(), true);
                    appContext.dataStore.updateContentHash(feed);
                }
                if (result.getStatus() != ParseResult.Status.Failed) {
                    return;
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Fills the item's derived fields: its feed, its media URL from the enclosure, and the images
     * of its content.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setMediaUrl(item.getEnclosureLink() == null ? null : Uri.parse(item.getEnclosureLink()));
        if (item.getDescription() != null) {
            Matcher m = IMAGE.matcher(item.getDescription());
            while (m.find()) {
                item.getImageLinks().add(m.group(1));
            }
        }
        if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
            item.getImageLinks().add(0, item.getEnclosureLink());
        }
    }

    /**
     * The batch step: each item with media takes its download's state from the tracker, and the
     * items of one feed are stored when save is true.
     */
    public void prepareFeedItems(List<FeedItem> items, boolean save) {
        for (FeedItem item : items) {
            if (item.getMediaUrl() != null) {
                Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
                item.DownloadState = download == null ? -1 : download.state;
                item.PercentDownloaded = download == null ? 0 : download.getPercentDownloaded();
            }
        }
        if (save && !items.isEmpty()) {
            appContext.dataStore.insertFeedItems(items.get(0).getFeed(), items);
        }
    }
}
