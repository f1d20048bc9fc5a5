/*
 * Exercises the article list's per-item and menu actions against the real store and views. Each
 * test inserts items, opens a module by type and id, acts through a sheet, dialog or menu item,
 * then checks stored flags and what the list shows. Store changes are awaited with waitFor on a
 * freshly read item, since the results land later on the main looper; idle() then runs the posted
 * redraw before views are inspected.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.feed.core.FeedConstants;
import app.feed.list.FeedArticleListFragment;

import com.appyet.activity.ArticleActivity;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest extends FeedTest {

    /**
     * Reads the item back from the store, so assertions see its saved flags rather than the test's
     * own copy; get(0) fails once the store stops returning the item, as happens after its module
     * is unsubscribed.
     */
    private FeedItem stored(FeedItem item) {
        return app.dataStore.refreshFeedItems(Collections.singletonList(item)).get(0);
    }

    private String unreadCount() {
        return ((TextView) activity.findViewById(R.id.unread_count)).getText().toString();
    }

    @Test
    public void longPressOpensTheSheetWithTheItemsTheRulesLeave() {
        // With two news items, only position 1 offers actions here. The sheet's entries depend on
        // the module type: FeedGroup swaps Delete for Go to channel, and media adds Played and
        // Download.
        insert(1, "News ", 2);
        open("Feed", 1);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Delete"), sheet(1));
        assertEquals(Collections.emptyList(), sheet(0));
        assertEquals(Collections.emptyList(), sheet(2));

        insert(4, "Science ", 1);
        open("FeedGroup", 3);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Go to channel"), sheet(1));

        episode(37);
        open("Media", 2);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Download"), sheet(1));
    }

    @Test
    public void togglesChangeTheStoreAndRedrawTheRow() {
        // Read toggle: once the store shows the item read, idle() lets the badge drop to 0 and the
        // title take the footer color of read rows.
        FeedItem item = insert(1, "News ", 1).get(0);
        open("Feed", 1);
        assertEquals("1", unreadCount());

        sheet(1);
        clickInDialog("Read / unread");
        waitFor(() -> stored(item).getIsRead());
        idle();
        assertEquals("0", unreadCount());
        assertEquals(activity.getColor(R.color.theme_light_footer), ((TextView) itemViews().get(1).findViewById(R.id.title)).getCurrentTextColor());

        // commit() writes at once and reload() copies the value into the cached field, so the star
        // toggle that follows also marks the item unread and the badge returns to 1.
        app.settings.prefs.edit().putBoolean("UnreadOnStar", true).commit();
        app.settings.reload();
        sheet(1);
        clickInDialog("Star / unstar");
        waitFor(() -> stored(item).getIsStar() && !stored(item).getIsRead());
        idle();
        assertEquals("1", unreadCount());
        assertEquals(View.VISIBLE, itemViews().get(1).findViewById(R.id.star).getVisibility());

        // Marking the episode played keeps its saved position of 37, and marking it unplayed
        // resets that position to 0.
        FeedItem episode = episode(37);
        open("Media", 2);
        sheet(1);
        clickInDialog("Played / not played");
        waitFor(() -> stored(episode).getIsRead());
        assertEquals(37, (int) stored(episode).getEnclosureCurrentPosition());
        sheet(1);
        clickInDialog("Played / not played");
        waitFor(() -> !stored(episode).getIsRead());
        assertEquals(0, (int) stored(episode).getEnclosureCurrentPosition());
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        // get(1) is the second inserted item. Deleting it flags it in the store, drops it from the
        // adapter and shows a "1 deleted" snackbar, whose Undo clears the flag and reloads the
        // list.
        FeedItem item = insert(1, "News ", 2).get(1);
        FeedArticleListFragment list = open("Feed", 1);
        sheet(1);
        clickInDialog("Delete");
        waitFor(() -> stored(item).getIsDeleted());
        idle();
        assertFalse(list.feedAdapter.getItems().contains(item));
        View coordinator = activity.findViewById(R.id.main_coordinator_layout);
        assertNotNull(find(coordinator, "1 deleted"));

        find(coordinator, "Undo").performClick();
        waitFor(() -> !stored(item).getIsDeleted());
        waitFor(() -> titles().contains("News 2") && list.loadTask == null);

        // In a FeedGroup module, deleteItem removes only the row; the stored item keeps IsDeleted
        // false.
        FeedItem kept = insert(4, "Science ", 1).get(0);
        open("FeedGroup", 3).deleteItem(titles().indexOf("Science 1"));
        waitFor(() -> !titles().contains("Science 1"));
        assertFalse(stored(kept).getIsDeleted());
    }

    @Test
    public void deleteAllAndDeleteAllReadKeepStarredAndProtectedItems() {
        // Index 0 is starred, index 1 read and index 2 neither. Delete-all-read takes only index
        // 1; delete-all then takes index 2 but spares the starred item, and Undo restores index 2.
        List<FeedItem> news = insert(1, "News ", 3);
        app.dataStore.updateIsStar(news.get(0).getFeedItemId(), true);
        app.dataStore.updateIsRead(news.get(1), true);
        FeedArticleListFragment list = open("Feed", 1);
        View coordinator = activity.findViewById(R.id.main_coordinator_layout);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
        idle();
        clickInDialog("YES");
        waitFor(() -> find(coordinator, "1 deleted") != null);
        assertTrue(stored(news.get(1)).getIsDeleted());
        assertFalse(stored(news.get(2)).getIsDeleted());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
        idle();
        clickInDialog("YES");
        waitFor(() -> stored(news.get(2)).getIsDeleted());
        assertFalse(stored(news.get(0)).getIsDeleted());
        find(coordinator, "Undo").performClick();
        waitFor(() -> !stored(news.get(2)).getIsDeleted());

        // In a FeedGroup module, delete-all reports "0 deleted" and leaves the stored item as it
        // was.
        FeedItem kept = insert(4, "Science ", 1).get(0);
        open("FeedGroup", 3).onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_all));
        idle();
        clickInDialog("YES");
        waitFor(() -> find(coordinator, "0 deleted") != null);
        assertFalse(stored(kept).getIsDeleted());
    }

    @Test
    public void markAllReadMarksTheModuleTheQueryOrTheListedItems() {
        // Module 4 is a FeedQuery list; its mark-all-read marks tech but not other, though both
        // come from module 3, so it follows the query rather than the feed.
        FeedItem news = insert(1, "News ", 1).get(0);
        FeedItem tech = insert(3, "Android ", 1).get(0);
        FeedItem other = insert(3, "Other ", 1).get(0);
        FeedItem episode = episode(0);

        open("FeedQuery", 4).onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored(tech).getIsRead());
        assertFalse(stored(other).getIsRead());

        // No dialog is clicked after this, so the action runs without confirmation; it marks
        // module 1's item and leaves the episode unread.
        app.settings.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        open("Feed", 1).onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        waitFor(() -> stored(news).getIsRead());
        assertFalse(stored(episode).getIsRead());

        // Every read flag is cleared by SQL first. The Download list is filled by hand, and
        // mark-all-read then marks only the episode listed there.
        activity.appContext.dataStore.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        FeedArticleListFragment list = open("Download", 5);
        list.feedAdapter.getItems().add(stored(episode));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        waitFor(() -> stored(episode).getIsRead());
        assertFalse(stored(news).getIsRead());
    }

    @Test
    public void markAllReadOnSearchAndAllListsMarksTheListedItems() {
        app.settings.prefs.edit().putBoolean("ConfirmMarkAllRead", false).commit();
        // The two "Ferry" titles sit in different modules: the search list started from module 1
        // marks both but not Bus, so search results cross modules.
        FeedItem ferry = insert(1, "Ferry ", 1).get(0);
        FeedItem bus = insert(1, "Bus ", 1).get(0);
        FeedItem techFerry = insert(3, "Ferry tech ", 1).get(0);
        FeedArticleListFragment news = open("Feed", 1);
        activity.invalidateOptionsMenu();
        idle();
        news.searchView.setQuery("Ferry", true);
        // Waits until the search has opened a new list, with an adapter and no running load task,
        // before acting on it.
        waitFor(() -> list() != news && list().feedAdapter != null && list().loadTask == null);
        list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        waitFor(() -> stored(techFerry).getIsRead());
        assertTrue(stored(ferry).getIsRead());
        assertFalse(stored(bus).getIsRead());

        // The All list then marks the remaining Bus item as well.
        find(activity.findViewById(R.id.bottom_bar), "All").performClick();
        waitFor(() -> list().displayType == FeedConstants.DisplayType.All && list().feedAdapter != null && list().loadTask == null);
        list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        waitFor(() -> stored(bus).getIsRead());
    }

    @Test
    public void sortAndReadFilterAreStoredAndReloadTheList() {
        List<FeedItem> news = insert(1, "News ", 3);
        // News 3 is read so that the filter can hide it. Item 1, "Oldest first", stores
        // SortArticleBy 1 and reloads the list with News 1 at row 1.
        app.dataStore.updateIsRead(news.get(2), true);
        FeedArticleListFragment list = open("Feed", 1);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Newest first", "Oldest first"), Arrays.asList(dialog.getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        dialog.clickOnItem(1);
        waitFor(() -> list.feedAdapter != null && list.loadTask == null && "News 1".equals(titles().get(1)));
        assertEquals(1, app.settings.prefs.getInt("SortArticleBy", 0));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        waitFor(() -> list.loadTask == null && !titles().contains("News 3"));
        assertTrue(app.settings.prefs.getBoolean("HideRead", false));
        // With HideRead stored true, pausing and resuming shows the toast saying read items are
        // hidden.
        controller.pause().resume();
        assertEquals("Read items are hidden", ShadowToast.getTextOfLatestToast());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        waitFor(() -> list.loadTask == null && titles().contains("News 3"));
    }

    @Test
    public void goToChannelOpensTheModuleOfTheItemsFeed() {
        // From the FeedQuery list, Go to channel on the Android item opens module 1's list and
        // sets the activity's current module.
        insert(1, "Android ", 1);
        open("FeedQuery", 4);
        sheet(1);
        clickInDialog("Go to channel");
        waitFor(() -> list() != null && list().moduleId == 1L && list().feedAdapter != null);
        assertEquals(1L, activity.currentModuleId);
    }

    @Test
    public void tappingARowOpensTheArticleAndMarksItRead() {
        // The read flag is checked without waitFor, so the tap stores it at once; the row is
        // redrawn only after pause and resume start the list's reload task.
        FeedItem item = insert(1, "News ", 1).get(0);
        FeedArticleListFragment list = open("Feed", 1);
        itemViews().get(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("News 1", article.getStringExtra("Title"));
        assertTrue(stored(item).getIsRead());

        controller.pause().resume();
        waitFor(() -> list.reloadTask == null && list.feedAdapter.getItem(1).getIsRead());
        assertEquals(activity.getColor(R.color.theme_light_footer), ((TextView) itemViews().get(1).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void optionsMenuFollowsTheFlagsAndUnsubscribeDisablesTheModule() {
        // By default the four flag-governed entries show, while show-read and unsubscribe stay
        // hidden; turning the three flags off hides all four, with IsAllowDelete governing both
        // delete entries.
        FeedItem tech = insert(3, "Tech ", 1).get(0);
        FeedArticleListFragment list = open("Feed", 1);
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[]{R.id.menu_hide_read, R.id.menu_layout, R.id.menu_delete_all, R.id.menu_deleteallread}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());
        app.metadataSettings.MetadataSetting.IsAllowHideRead = false;
        app.metadataSettings.MetadataSetting.IsAllowDelete = false;
        app.metadataSettings.MetadataSetting.IsAllowSwitchLayout = false;
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[]{R.id.menu_hide_read, R.id.menu_layout, R.id.menu_delete_all, R.id.menu_deleteallread}) {
            assertFalse(menu.findItem(id).isVisible());
        }

        // Unsubscribing the FeedGroup module returns to the earlier list, removes module 3 from
        // the store and leaves its item no longer returned by refreshFeedItems.
        activity.openModule("FeedGroup", 3, "", true, false);
        waitFor(() -> list() != list && list().feedAdapter != null);
        list().showUnsubscribeDialog();
        idle();
        clickInDialog("YES");
        waitFor(() -> list() == list);
        assertFalse(app.dataStore.getModules().stream().anyMatch(module -> module.getModuleId() == 3L));
        assertTrue(app.dataStore.refreshFeedItems(Collections.singletonList(tech)).isEmpty());
    }
}
