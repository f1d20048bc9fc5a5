/*
 * Robolectric tests of syncing, feed parsing, feed-link previews, search, and the events that do
 * or don't reload the list in MainActivity. A sync starts with a pull gesture on the list's
 * swipe-refresh view. endSync waits for app.syncing to clear, passes the MainActivity intent the
 * sync started back through newIntent, and waits for the list to reload. The parser test reads
 * each parser's own sample file from the test server twice, then gives RssParser the other kinds.
 * Other tests open link intents as previews that store nothing, run searches that save a
 * suggestion and stack a results list, and check which panel, visibility, memory and intent events
 * rebuild the list.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;

import app.feed.core.FeedConstants;
import app.feed.list.FeedArticleListFragment;
import app.feed.parser.AtomParser;
import app.feed.parser.FeedParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FeedSyncTest extends FeedTest {

    /**
     * Sends a down at y 10, moves at 100 and 200 and an up at 400, all at x 50 and 20 ms apart,
     * then idles the looper so the work the gesture posted runs.
     */
    private void pull(View view) {
        long now = SystemClock.uptimeMillis();
        float[] ys = {10, 100, 200, 400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, 50, ys[i], 0));
        }
        idle();
    }

    /**
     * The intent MainActivity receives when a sync ends is checked to target MainActivity and is
     * delivered with newIntent before waiting for the list to reload.
     */
    private void endSync() {
        waitFor(() -> !app.syncing);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.newIntent(intent);
        waitFor(() -> list().loadTask == null);
    }

    @Test
    public void pullToRefreshSyncsAndTheListShowsTheNewItems() {
        FeedArticleListFragment list = open("Feed", 1);
        pull(list.swipeRefresh);
        endSync();
        // Module 1's sync stores the three news items and lists them newest first.
        assertEquals(Arrays.asList("Android phones get a new update", "Weather: a sunny week ahead", "City council meets today"), withoutPlaceholders());
        assertEquals(3, app.dataStore.getAllFeedItems(100, 0).size());

        list = open("FeedGroup", 3);
        pull(list.swipeRefresh);
        // Pulling to refresh in the group list shows a Sync started toast; after that sync the
        // list shows four items and the store holds eight.
        assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
        endSync();
        assertEquals(4, withoutPlaceholders().size());
        assertEquals(8, app.dataStore.getAllFeedItems(100, 0).size());

        // Clearing every feed's ContentHash makes the next sync read the feeds again, and the
        // count staying at 8 shows that items read again are not stored twice.
        app.dataStore.getWritableDatabase().execSQL("UPDATE Feed SET ContentHash = NULL");
        pull(list.swipeRefresh);
        endSync();
        assertEquals(8, app.dataStore.getAllFeedItems(100, 0).size());
    }

    @Test
    public void parsersReadTheirOwnKindOnly() throws Exception {
        // Dates are compared in UTC, to the minute.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Columns: parser, file, title, link path, description, date, author, and enclosure path
        // or null. Paths are prefixed with the server base, and the expected news description
        // carries that base in its img src.
        Object[][] cases = {
                {new RssParser(app), "podcast.rss", "Episode 1: A tone", "/podcast/1", "Forty seconds of a 440 Hz tone.", "2026-12-15 10:00", null, "/feeds/episode.wav"},
                {new RssParser(app), "news.rss", "Android phones get a new update", "/news/1", "<p>The update brings a new look.</p><img src=\"" + server.getBase() + "/feeds/avatar.png\"/>", "2026-12-14 09:00", "desk@example.com (News desk)", null},
                {new AtomParser(app), "tech.atom", "Android tablets return", "/tech/1", "Tablets are back.", "2026-12-15 12:00", "Tech writer", null},
                {new RdfParser(app), "science.rdf", "A comet passes by", "/science/1", "Visible at night.", "2026-12-13 20:00", "Science desk", null}};
        for (Object[] c : cases) {
            Feed feed = new Feed();
            feed.setLink(server.getBase() + "/feeds/" + c[1]);
            ParseResult result = ((FeedParser) c[0]).parse(feed);
            assertEquals(ParseResult.Status.Success, result.getStatus());
            FeedItem item = feed.getFeedItems().get(0);
            assertEquals(c[2], item.getTitle());
            assertEquals(server.getBase() + c[3], item.getLink());
            assertEquals(c[4], item.getDescription());
            assertEquals(c[5], iso.format(item.getPubDate()));
            assertEquals(c[6], item.getAuthor());
            assertEquals(c[7] == null ? null : server.getBase() + c[7], item.getEnclosureLink());
            // Parsing the same Feed object a second time must report NoChange.
            assertEquals(ParseResult.Status.NoChange, ((FeedParser) c[0]).parse(feed).getStatus());
        }
        // RssParser must fail on Atom, RDF and HTML documents.
        for (String other : new String[]{"tech.atom", "science.rdf", "page.html"}) {
            Feed feed = new Feed();
            feed.setLink(server.getBase() + "/feeds/" + other);
            assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed).getStatus());
        }
    }

    /**
     * Builds a VIEW intent for a file on the test server.
     */
    private Intent view(String file) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBase() + "/feeds/" + file));
    }

    @Test
    public void aFeedLinkHandedToTheAppOpensItsPreviewWithNothingStored() {
        // Starting from an HTML link opens an empty Preview list; back then shows module 1, titled
        // News.
        controller = Robolectric.buildActivity(MainActivity.class, view("page.html")).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, waitForList().emptyView.getVisibility());
        assertEquals(FeedConstants.DisplayType.Preview, list().displayType);
        activity.onBackPressed();
        waitForList();
        assertEquals(1L, (long) list().moduleId);
        assertEquals("News", activity.getTitle().toString());
        // A browsable VIEW intent with the RSS MIME type resolves to MainActivity.
        Intent link = view("news.rss").setDataAndType(view("news.rss").getData(), "application/rss+xml").addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        String[][] cases = {{"news.rss", "Android phones get a new update"}, {"tech.atom", "Android tablets return"}, {"science.rdf", "A comet passes by"}};
        // Each kind of feed opens as a Preview whose first item, in slot 1, is the feed's first
        // title, with the link as the activity title.
        for (String[] c : cases) {
            controller.newIntent(view(c[0]));
            waitFor(() -> list().displayType == FeedConstants.DisplayType.Preview && list().feedAdapter != null && list().loadTask == null);
            assertEquals(c[1], titles().get(1));
            assertEquals(view(c[0]).getDataString(), activity.getTitle().toString());
        }
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Read filters, search, mark-all, delete-all and sort are hidden in a preview.
        for (int id : new int[]{R.id.menu_show_read, R.id.menu_hide_read, R.id.menu_search, R.id.menu_mark_all_read, R.id.menu_delete_all, R.id.menu_sortby}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Refreshing a preview neither starts a sync nor stores any item.
        list().onRefresh();
        assertFalse(app.syncing);
        assertEquals(0, app.dataStore.getAllFeedItems(100, 0).size());
    }

    @Test
    public void searchSavesTheQueryAndOpensTheResultsOnTheBackStack() {
        insert(1, "Android ", 2);
        insert(1, "Weather ", 1);
        FeedArticleListFragment list = open("Feed", 1);
        activity.invalidateOptionsMenu();
        idle();
        // The search menu item is visible, while the app-bar search view stays hidden under the
        // default search mode.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());

        // Submitting a query places a new results list in the content frame, with the matches
        // newest first.
        list.searchView.setQuery("Android", true);
        waitFor(() -> list() != list && list().feedAdapter != null && list().loadTask == null);
        assertEquals(Arrays.asList("Android 2", "Android 1"), withoutPlaceholders());
        Uri suggestions = Uri.parse("content://net.i_Favorites.TVnews.suggestion.provider/search_suggest_query");
        Cursor[] saved = new Cursor[1];
        // The one-element array lets the lambda keep the cursor for the adapter used later; the
        // wait ends once the provider returns exactly one saved suggestion.
        waitFor(() -> (saved[0] = app.getContentResolver().query(suggestions, null, " ?", new String[]{""}, null)).getCount() == 1);

        // Back returns to the same list instance, so results lists go on the back stack.
        activity.onBackPressed();
        idle();
        assertSame(list, list());

        // Clicking suggestion 0 opens another results list for the saved term Android.
        list.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, saved[0], new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        list.onSuggestionClick(0);
        waitFor(() -> list() != list && list().feedAdapter != null);
        assertEquals("Android", list().searchTerm);

        activity.onBackPressed();
        // SearchMode 2 is applied by reloading settings and then pausing and resuming; the app-bar
        // search view then shows, and clicking it expands the list's search menu item.
        app.settings.prefs.edit().putInt("SearchMode", 2).commit();
        app.settings.reload();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_search).getVisibility());
        idle();
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());

        find(activity.findViewById(R.id.bottom_bar), "All").performClick();
        waitFor(() -> list().displayType == FeedConstants.DisplayType.All && list().loadTask == null);
        FeedArticleListFragment all = list();
        // Searching from the All list matches only Weather 1 among the stored items.
        all.searchView.setQuery("Weather", true);
        waitFor(() -> list() != all && list().feedAdapter != null && list().loadTask == null);
        assertEquals(Arrays.asList("Weather 1"), withoutPlaceholders());
    }

    @Test
    public void panelLowMemoryAndIntentsReloadOnlyWhatTheyShould() {
        insert(1, "News ", 1);
        FeedArticleListFragment list = open("Feed", 1);
        View row = itemViews().get(1);
        insert(1, "Late ", 1);
        // An invisible list does not reload on onNewIntent, so the newly stored Late 1 stays
        // hidden.
        list.getView().setVisibility(View.INVISIBLE);
        list.onNewIntent(null);
        waitFor(() -> list.loadTask == null);
        assertFalse(titles().contains("Late 1"));
        list.getView().setVisibility(View.VISIBLE);

        // Expanding and then collapsing the panel reloads the visible list, which brings in Late
        // 1.
        activity.panelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        activity.panelBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        waitFor(() -> list.loadTask == null && titles().contains("Late 1"));

        open("Download", 5);
        // After a low-memory call while the Download module is open, returning to Feed builds a
        // new view for News 1 instead of reusing the old one.
        activity.onLowMemory();
        open("Feed", 1);
        assertNotSame(row, itemViews().get(titles().indexOf("News 1")));
    }
}
