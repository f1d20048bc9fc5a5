package app.feed.parser;

import android.content.Context;

/**
 * Reads a document whose root is <feed>, its items being <entry> elements.
 */
public class AtomParser extends FeedParser {

    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "feed";
    }

    @Override
    protected String itemTag() {
        return "entry";
    }

    @Override
    protected String namespace() {
        return ATOM;
    }
}
