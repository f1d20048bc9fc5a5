/*
 * FeedItem holds one article of a feed together with its enclosure, its read, star and deleted
 * marks and the list's view state. compare and applyChange work as a pair over the same five
 * fields (read, star, deleted, enclosure position and title): compare says whether a fresh copy
 * differs in any of them, and applyChange copies exactly those five into this item. Every other
 * field is a plain property behind an accessor.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An article of a feed. The public fields are the list's view state: the download's state
 * (-2 unknown, -1 none, else the download's state) and percentage, and the playing markers.
 */
public class FeedItem {
    public enum FlagEnum {
        None
    }

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    /**
     * Boxed, so it can be null; compare uses Objects.equals, so two null positions count as equal.
     */
    private Integer enclosureCurrentPosition;
    private Uri mediaUrl;
    /**
     * Starts as an empty list rather than null, so reading it needs no null check until
     * setImageLinks replaces it.
     */
    private List<String> imageLinks = new ArrayList<>();
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Starts as None; setFlag is the only way it changes.
     */
    private FlagEnum flag = FlagEnum.None;

    /**
     * Starts at -2, so an item not yet matched to a download reads as unknown rather than as
     * having none.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * True when the stored fields that can change while the item is listed are the same.
     */
    public boolean compare(FeedItem other, Context context) {
        // The other fields are not checked: two items that differ only in description or pubDate
        // compare true. Passing null for other throws a NullPointerException.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(title, other.title);
    }

    /**
     * Copies the same five fields compare checks, so after a.applyChange(b), a.compare(b, context)
     * is true while b is unchanged. Identity, feed, links and enclosure data are left alone.
     */
    public void applyChange(FeedItem changed) {
        isRead = changed.isRead;
        isStar = changed.isStar;
        isDeleted = changed.isDeleted;
        enclosureCurrentPosition = changed.enclosureCurrentPosition;
        title = changed.title;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public List<String> getImageLinks() {
        return imageLinks;
    }

    public void setImageLinks(List<String> imageLinks) {
        this.imageLinks = imageLinks;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
