/*
 * Pairs a parse status with the feed object that was passed in; on Success, that feed carries the
 * new items and content hash.
 */
package app.feed.parser;

import com.appyet.data.Feed;

/**
 * A parser's outcome and the feed it read into.
 */
public class ParseResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
