package com.appyet.metadata;

import java.util.List;

/**
 * The app's settings file, assets/metadata.json: its modules, their feeds and queries, and the
 * global flags.
 */
public class MetadataSettings {
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;
}
