package net.i_Favorites.TVnews;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.feed.list.FeedArticleListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Feed lists opened from MainActivity, over items put in the store through its own insert call.
 */
public abstract class FeedTest extends AppTest {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /**
     * Stores count items in the feed, titled prefix + i, item i newer than item i - 1.
     */
    public List<FeedItem> insert(long feedId, String prefix, int count) {
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        List<FeedItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(prefix + i);
            item.setTitle(prefix + i);
            item.setPubDate(new Date(1_000_000_000_000L + feedId * 1000 + i * 3_600_000L));
            items.add(item);
        }
        app.dataStore.insertFeedItems(feed, items);
        return items;
    }

    /**
     * Stores an item of the podcast feed whose enclosure is the stand-in server's episode.
     */
    public FeedItem episode(int duration) {
        FeedItem item = new FeedItem();
        item.setGuid("episode");
        item.setTitle("Episode");
        item.setEnclosureLink(server.getBase() + "/feeds/episode.wav");
        item.setMediaUrl(Uri.parse(item.getEnclosureLink()));
        item.setEnclosureDuration(duration);
        Feed feed = new Feed();
        feed.setFeedId(2L);
        app.dataStore.insertFeedItems(feed, Collections.singletonList(item));
        return item;
    }

    /**
     * Long-presses the row and returns the rows of the sheet it opens (none when it opens none).
     */
    public List<String> sheet(int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        itemViews().get(position).performLongClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        if (sheet != before) {
            ViewGroup menu = (ViewGroup) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
            for (int i = 0; i < menu.getChildCount(); i++) {
                rows.add(((TextView) menu.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    /**
     * Starts MainActivity, opens the module and waits for its list to load.
     */
    public FeedArticleListFragment open(String type, long moduleId) {
        if (controller == null) {
            controller = startMain();
            activity = controller.get();
        }
        activity.openModule(type, moduleId, "", false, false);
        return waitForList();
    }

    public FeedArticleListFragment waitForList() {
        waitFor(() -> list() != null && list().feedAdapter != null && list().loadTask == null);
        return list();
    }

    public FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * The shown text view (or button) with that text under root, the one drawn last, or null.
     */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the row or button with that text in the dialog shown last.
     */
    public static void clickInDialog(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        idle();
    }

    /**
     * The views the list shows, in adapter order, read off its rows.
     */
    public List<View> itemViews() {
        List<View> views = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list().recyclerView.getChildAt(0);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                views.add(row.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * The titles of the items the list shows, without the header and placeholder slots.
     */
    public List<String> withoutPlaceholders() {
        List<String> titles = new ArrayList<>(titles().subList(1, titles().size()));
        titles.removeIf(title -> title == null);
        return titles;
    }

    /**
     * The adapter's entries: titles, and null for the header and placeholder slots.
     */
    public List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list().feedAdapter.getItems()) {
            titles.add(item == null ? null : item.getTitle());
        }
        return titles;
    }
}
