package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as last loaded, with each feed's settings-file entry, and the items of FeedQuery
 * modules.
 */
public class MetadataHelper {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds;

    public ApplicationContext appContext;

    public MetadataHelper(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The items matching the query that the settings file gives the module, tied to it by Guid.
     */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        String query = getQuery(module);
        return query == null ? null : appContext.dataStore.getFeedItemsByQuery(query, limit, offset);
    }

    private String getQuery(Module module) {
        MetadataSettings settings = appContext.metadataSettings;
        for (MetadataModule metadataModule : settings.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : settings.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        return sql.Query;
                    }
                }
            }
        }
        return null;
    }
}
