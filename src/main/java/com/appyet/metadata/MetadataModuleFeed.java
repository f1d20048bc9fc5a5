/*
 * A feed entry of the settings file: title, link, type and delete flag.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String FeedType;
    public boolean IsAllowDelete;
}
