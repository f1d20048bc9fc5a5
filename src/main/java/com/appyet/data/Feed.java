/*
 * Feed holds one parsed feed of a module: its identity, title, link, image link, document type,
 * the hash of the last document read and the items read from it. Nothing here parses, compares or
 * stores; every field is only set and read through accessors by other code.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module. feedItems holds what a parser read; contentHash the last document read, so
 * an unchanged feed is told apart.
 */
public class Feed {
    /**
     * The three document formats a feed can be read as; feedType holds one of them, or null until
     * set.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    private String contentHash;
    /**
     * The list is held by reference: setFeedItems keeps the list given, and getFeedItems returns
     * that same list, so a change through either one is seen by both.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
