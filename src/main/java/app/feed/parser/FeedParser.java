/*
 * Downloads a feed's link into memory, checks the root element and compares a hash of the bytes
 * with the feed's stored hash. It then walks the document with a namespace-aware pull parser,
 * starting a new FeedItem at each item element and passing every other start tag inside it to
 * readField. readField maps an element to a field by its local name when it is in the subclass's
 * namespace, and by namespace plus name otherwise. The text and child helpers consume an element
 * up to its end tag. The feed object is updated in place and returned in the result.
 */
package app.feed.parser;

import android.content.Context;
import android.util.Xml;

import app.feed.common.Logger;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link over HTTP and reads its items. Each subclass knows one kind of document
 * by its root element and item element; another kind gives Failed, and a document the feed read
 * before gives NoChange. Only the kind's own elements fill an item's fields, with Dublin Core in
 * RSS 1.0, content:encoded and itunes:duration; other namespaces' elements are skipped.
 */
public abstract class FeedParser {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Tried in order: an RFC 822 style date with a numeric offset, then ISO 8601 with an offset,
     * first without and then with milliseconds.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    public Context context;

    public FeedParser(Context context) {
        this.context = context;
    }

    protected abstract String rootTag();

    protected abstract String itemTag();

    /** The namespace of the kind's own elements. */
    protected abstract String namespace();

    public ParseResult parse(Feed feed) {
        try {
            byte[] body = fetch(feed.getLink());
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new ByteArrayInputStream(body), null);
            // nextTag skips the prolog and whitespace. Any other first element ends the parse as
            // Failed before the hash is touched.
            if (p.nextTag() != XmlPullParser.START_TAG || !p.getName().equals(rootTag())) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            String hash = String.valueOf(Arrays.hashCode(body));
            if (hash.equals(feed.getContentHash())) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            // The new hash is set before the items are read, so if reading then throws, the feed
            // keeps this hash while the result is Failed.
            feed.setContentHash(hash);
            List<FeedItem> items = new ArrayList<>();
            FeedItem item = null;
            for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
                if (t == XmlPullParser.START_TAG) {
                    if (p.getName().equals(itemTag())) {
                        item = new FeedItem();
                    } else if (item != null) {
                        // readField consumes some elements through their end tag, so the loop's
                        // next event comes after them. Elements it does not consume are walked by
                        // this loop, and their children reach readField in turn.
                        readField(p, item);
                    }
                } else if (t == XmlPullParser.END_TAG && item != null && p.getName().equals(itemTag())) {
                    // An item with no guid or id takes its link, or failing that its title, as its
                    // guid; both can be null.
                    if (item.getGuid() == null) {
                        item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
                    }
                    items.add(item);
                    // Clearing item means tags after this end tag are ignored until the next item
                    // starts.
                    item = null;
                }
            }
            feed.setFeedItems(items);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (Exception ex) {
            Logger.error(ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    private void readField(XmlPullParser p, FeedItem item) throws Exception {
        String ns = p.getNamespace();
        // In RSS 1.0, Dublin Core elements count as the kind's own, so dc:date and dc:creator
        // reach the plain date and creator cases. Elements in other namespaces are keyed as
        // namespace plus local name, so only content:encoded and itunes:duration match among them.
        boolean own = ns.equals(namespace()) || ns.equals(DC) && namespace().equals(RSS1);
        switch (own ? p.getName() : ns + p.getName()) {
            case "title":
                item.setTitle(text(p));
                break;
            case "link": {
                String href = p.getAttributeValue(null, "href");
                String rel = p.getAttributeValue(null, "rel");
                // A link without href is RSS style, and its text is the URL. With href, as in
                // Atom, rel decides: enclosure gives the media link and type, no rel or alternate
                // gives the item link, and any other rel is ignored.
                if (href == null) {
                    item.setLink(text(p));
                } else if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(href);
                    item.setEnclosureType(p.getAttributeValue(null, "type"));
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            }
            case "enclosure":
                item.setEnclosureLink(p.getAttributeValue(null, "url"));
                item.setEnclosureType(p.getAttributeValue(null, "type"));
                break;
            case "description":
            case "summary":
                // description and summary fill the field only when it is empty, while content
                // replaces it, so full content wins over a summary in either order.
                if (item.getDescription() == null) {
                    item.setDescription(text(p));
                }
                break;
            case CONTENT + "encoded":
            case "content":
                item.setDescription(text(p));
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                // The first date that parses wins. A value matching no format leaves the date
                // null, so a later date element can still fill it.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(text(p)));
                }
                break;
            case "author":
            case "creator":
                // An Atom author holds a name child; authors in other namespaces are plain text.
                item.setAuthor(ns.equals(ATOM) ? child(p, "name") : text(p));
                break;
            case "guid":
            case "id":
                item.setGuid(text(p));
                break;
            case ITUNES + "duration":
                item.setEnclosureDuration(parseDuration(text(p)));
                break;
            default:
                break;
        }
    }

    /**
     * The element's text, nested elements' text included, trimmed.
     */
    private static String text(XmlPullParser p) throws Exception {
        StringBuilder sb = new StringBuilder();
        // depth counts elements opened since the current start tag, so the loop stops on its
        // matching end tag; for example, <title>A<b>B</b></title> gives AB.
        for (int depth = 1; depth > 0; ) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                depth++;
            } else if (t == XmlPullParser.END_TAG) {
                depth--;
            } else if (t == XmlPullParser.TEXT) {
                sb.append(p.getText());
            }
        }
        return sb.toString().trim();
    }

    /**
     * The text of the element's child of that name; the other children are skipped.
     */
    private static String child(XmlPullParser p, String name) throws Exception {
        String value = null;
        for (int depth = 1; depth > 0; ) {
            int t = p.next();
            // Only a direct child with that name is read. text(p) consumes it through its end tag,
            // so depth stays 1, and if the name repeats, the last one wins.
            if (t == XmlPullParser.START_TAG && depth == 1 && p.getName().equals(name)) {
                value = text(p);
            } else if (t == XmlPullParser.START_TAG) {
                depth++;
            } else if (t == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return value;
    }

    private static Date parseDate(String value) {
        for (String format : DATE_FORMATS) {
            try {
                // A new format is built for each try, with Locale.US so that English day and month
                // names parse whatever the device locale is.
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (Exception ignored) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Seconds, written as seconds or as [hh:]mm:ss.
     */
    private static Integer parseDuration(String value) {
        try {
            int seconds = 0;
            // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 = 3723,
            // and "95" gives 95.
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            // A part that is not a whole number, such as "1.5" or an empty part, makes the whole
            // duration null.
            return null;
        }
    }

    private static byte[] fetch(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read gives no more bytes.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // disconnect runs after the stream is closed, on success and on failure alike.
            connection.disconnect();
        }
    }
}
