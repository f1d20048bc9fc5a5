/*
 * Builds the shared objects once per process, and the screens reach them by casting
 * getApplicationContext(). The order matters. Gson parses the metadata first, because the settings
 * need its search mode. The store needs the settings and is seeded before the managers are
 * created. The download manager is initialised last, with the broadcast action MainActivity
 * listens for.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataStore;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.AppState;
import com.appyet.manager.ForumManager;
import com.appyet.manager.PlaybackController;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.UiHelper;
import com.appyet.metadata.MetadataHelper;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataSettings;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The application: reads assets/metadata.json, fills the store's modules and feeds from it on the
 * first run, and holds what the screens share.
 */
public class ApplicationContext extends Application {
    public DataStore dataStore;
    public SettingsManager settings;
    public MetadataSettings metadataSettings;
    public MetadataHelper metadataHelper;
    public SyncManager syncManager;
    public ForumManager forumManager;
    public UiHelper uiHelper;
    public PlaybackController playbackController;
    public Analytics analytics;
    public Analytics viewTracker;
    public AppState state;
    public RecyclerView.RecycledViewPool sharedRecycledPool;

    /**
     * volatile, so a write from any thread is seen by syncState on another.
     */
    public volatile boolean syncing;
    public Long currentPlayingId;
    public int currentPlayState;
    /**
     * Package-qualified action for download-change broadcasts; set in onCreate before
     * ExoDownLoadManger.init receives it.
     */
    public String downloadAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // try-with-resources closes the asset stream even when parsing fails.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadataSettings = new Gson().fromJson(reader, MetadataSettings.class);
        } catch (Exception ex) {
            // A missing or unreadable metadata file stops the app at start, since the settings and
            // store are built from it.
            throw new IllegalStateException("assets/metadata.json", ex);
        }
        settings = new SettingsManager(this, metadataSettings.MetadataSetting.SearchMode);
        dataStore = new DataStore(this, settings);
        // First-run check: getModules returns only enabled modules, and none is stored yet.
        if (dataStore.getModules().isEmpty()) {
            fillStore();
        }
        metadataHelper = new MetadataHelper(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumManager(this);
        uiHelper = new UiHelper(metadataSettings.MetadataSetting, settings);
        playbackController = new PlaybackController();
        analytics = new Analytics();
        // The same object as analytics, not a second instance.
        viewTracker = analytics;
        state = new AppState();
        sharedRecycledPool = new RecyclerView.RecycledViewPool();
        // For example, package "com.example" gives the action "com.example.DOWNLOAD_CHANGED".
        downloadAction = getPackageName() + ".DOWNLOAD_CHANGED";
        ExoDownLoadManger.init(this, downloadAction);
    }

    private void fillStore() {
        // Metadata ids become the rows' primary keys, so a feed's ModuleId points at the module
        // row with that Id.
        for (MetadataModule m : metadataSettings.MetadataModules) {
            Module module = new Module();
            module.setModuleId(m.Id);
            module.setGuid(m.Guid);
            module.setType(m.Type);
            module.setName(m.Name);
            module.setLayout(m.Layout);
            module.setJsonData(m.JsonData);
            dataStore.insertModule(module);
        }
        for (MetadataModuleFeed f : metadataSettings.MetadataModuleFeeds) {
            Feed feed = new Feed();
            feed.setFeedId(f.Id);
            feed.setModuleId(f.ModuleId);
            feed.setGuid(f.Guid);
            feed.setTitle(f.Title);
            feed.setLink(f.Link);
            // FeedType must be one of Feed.FeedTypeEnum's names; valueOf throws on any other
            // string, while null stays null.
            feed.setFeedType(f.FeedType == null ? null : Feed.FeedTypeEnum.valueOf(f.FeedType));
            dataStore.insertFeed(feed);
        }
    }

    /**
     * 0 when no sync runs.
     */
    public int syncState() {
        // 1 while the syncing flag is set; no other values are returned.
        return syncing ? 1 : 0;
    }

    /**
     * Drops the caches the app holds: the list views kept for reuse.
     */
    public void freeMemory() {
        sharedRecycledPool.clear();
    }

    /**
     * The screens start activities from here, outside an activity, which needs a new task.
     */
    @Override
    public void startActivity(Intent intent) {
        // addFlags changes the caller's intent itself, so the flag stays on it after the call.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
