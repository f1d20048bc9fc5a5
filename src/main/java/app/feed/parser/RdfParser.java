package app.feed.parser;

import android.content.Context;

/**
 * Reads a document whose root is <RDF>, its items being <item> elements.
 */
public class RdfParser extends FeedParser {

    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "RDF";
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected String namespace() {
        return RSS1;
    }
}
