package com.appyet.metadata;

/**
 * A FeedQuery module's query: a WHERE clause over the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
