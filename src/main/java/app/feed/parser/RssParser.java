package app.feed.parser;

import android.content.Context;

/**
 * Reads a document whose root is <rss>, its items being <item> elements.
 */
public class RssParser extends FeedParser {

    public RssParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "rss";
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected String namespace() {
        return "";
    }
}
