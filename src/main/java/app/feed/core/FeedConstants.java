/*
 * Enum constants that name the kinds of feed list display and screen.
 */
package app.feed.core;

public class FeedConstants {

    public enum DisplayType {
        All, Module, Media, FeedGroup, FeedQuery, Search, Preview, Download
    }

    public enum ScreenType {
        FeedArticleView
    }
}
