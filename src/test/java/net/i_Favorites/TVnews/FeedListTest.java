/*
 * Robolectric tests of how FeedArticleListFragment lays out a module's items. Items appear newest
 * first, and the adapter holds null entries for the header at slot 0 and for placeholder slots
 * between the items. slots() collects those null positions from titles(), and the tests pin down
 * their spacing for the default layout, for paging in pages of 50, after a layout pick and after
 * the screen turns. Other tests check which items the group, query and All lists show, which item
 * layout and span each layout name maps to, and that items marked read while the list is paused
 * are updated in place on resume.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import app.feed.core.FeedConstants;
import app.feed.list.FeedArticleListFragment;

import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest extends FeedTest {

    /**
     * Returns the positions of the null adapter entries, that is, the header and every
     * placeholder. For example, titles [null, "News 25", null, "News 24"] give [0, 2].
     */
    private List<Integer> slots() {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < titles().size(); i++) {
            if (titles().get(i) == null) {
                slots.add(i);
            }
        }
        return slots;
    }

    @Test
    public void moduleListShowsItemsNewestFirstWithHeaderAndPlaceholders() {
        insert(1, "News ", 25);
        FeedArticleListFragment list = open("Feed", 1);

        // 25 items, one header and three placeholders make 29 entries. Slot 0 is the header, News
        // 25 sits at 1, and the placeholders at 2, 13 and 24 are each followed by ten items,
        // except the last, which leaves News 4 to News 1 at 25 to 28.
        assertEquals(29, titles().size());
        assertEquals(Arrays.asList(0, 2, 13, 24), slots());
        assertEquals("News 25", titles().get(1));
        assertEquals("News 24", titles().get(3));
        assertEquals("News 1", titles().get(28));
        assertEquals("News", activity.getTitle().toString());
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());

        // The Media module has no stored items, so the empty view shows and the recycler view is
        // hidden.
        list = open("Media", 2);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void groupQueryAndAllListsShowTheirItemsOnly() {
        insert(1, "Android news ", 2);
        insert(2, "Podcast ", 2);
        insert(3, "Android tech ", 2);
        insert(4, "Science ", 2);

        open("FeedGroup", 3);
        // Results are compared as sets, so only membership matters: the group shows feeds 3 and 4,
        // and the query shows the four Android titles from feeds 1 and 3.
        assertEquals(new HashSet<>(Arrays.asList("Android tech 1", "Android tech 2", "Science 1", "Science 2")), new HashSet<>(withoutPlaceholders()));
        open("FeedQuery", 4);
        assertEquals(new HashSet<>(Arrays.asList("Android tech 1", "Android tech 2", "Android news 1", "Android news 2")), new HashSet<>(withoutPlaceholders()));

        Button all = (Button) find(activity.findViewById(R.id.bottom_bar), "All");
        all.performClick();
        // The All list is created with no arguments and shows all eight stored items; its
        // bottom-bar button becomes selected and the activity title changes to All.
        waitFor(() -> list().displayType == FeedConstants.DisplayType.All && list().feedAdapter != null && list().loadTask == null);
        assertNull(list().getArguments());
        assertEquals(8, withoutPlaceholders().size());
        assertTrue(all.isSelected());
        assertEquals("All", activity.getTitle().toString());
    }

    @Test
    public void eachLayoutBindsItsItemLayoutWithItsSpan() {
        insert(1, "News ", 3);
        // Each row holds a layout name, the item layout resource the adapter must use, and the
        // grid span. The empty name is expected to give the LIST resource with span 1.
        Object[][] layouts = {
                {"GRID", R.layout.feeditem_grid_item_classic_simple, 3}, {"GRID_COMPACT", R.layout.feeditem_grid_item_classic_simple_compact, 3},
                {"TILE", R.layout.feeditem_tile_item_classic_simple, 2}, {"LIST", R.layout.feeditem_list_item_classic_rich, 1},
                {"LIST_RICH", R.layout.feeditem_list_item_classic_rich_ex, 1}, {"CARD_MAGAZINE", R.layout.feeditem_list_item_classic_mg_card_light, 1},
                {"CARD_MAGAZINE_X2", R.layout.feeditem_list_item_classic_mg_card_light, 2}, {"CARD_MAGAZINE_X3", R.layout.feeditem_list_item_classic_mg_card_x3_light, 3},
                {"CARD_MAGAZINE_FLAT", R.layout.feeditem_list_item_classic_mg_card_flat_light, 1},
                {"CARD_MAGAZINE_FLAT_X2", R.layout.feeditem_list_item_classic_mg_card_flat_light, 2},
                {"CARD_MAGAZINE_FLAT_X3", R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, 3},
                {"CARD_FLAT", R.layout.feeditem_list_item_classic_nice_flat_stroke, 1}, {"", R.layout.feeditem_list_item_classic_rich, 1}};
        for (Object[] layout : layouts) {
            app.dataStore.updateModuleLayout(1L, (String) layout[0]);
            FeedArticleListFragment list = open("Feed", 1);
            int span = ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount();
            assertEquals(layout[0] + " layout", layout[1], list.feedAdapter.layoutId);
            assertEquals(layout[0] + " span", layout[2], span);
            List<View> views = itemViews();
            assertEquals(titles().size(), views.size());
            for (int i = 0; i < views.size(); i++) {
                float weight = ((LinearLayout.LayoutParams) views.get(i).getLayoutParams()).weight;
                // Placeholder and header views take a weight equal to the span so they fill a
                // whole row, while each item takes weight 1.
                assertEquals(layout[0] + " " + i, titles().get(i) == null ? span : 1, weight, 0);
                // Null entries are compared with null; every item view's title text must match its
                // adapter entry.
                assertEquals(titles().get(i), titles().get(i) == null ? null : ((TextView) views.get(i).findViewById(R.id.title)).getText().toString());
            }
        }
        // The last list was opened with an empty layout name, yet its module reports LIST.
        assertEquals("LIST", list().module.getLayout());
    }

    @Test
    public void pagingLoadsFiftyAtATimeAndKeepsThePlaceholderSpacing() {
        insert(1, "News ", 120);
        FeedArticleListFragment list = open("Feed", 1);
        assertEquals(50, withoutPlaceholders().size());
        for (int expected : new int[]{100, 120}) {
            // Each pass scrolls down by the first child's height and then waits for the count to
            // reach 100 and then 120, one page of 50 at a time, with 20 in the last page.
            list.recyclerView.scrollTo(0, list.recyclerView.getChildAt(0).getHeight());
            waitFor(() -> withoutPlaceholders().size() == expected);
        }
        assertTrue(list.endReached);
        // 120 distinct titles means no page repeated an item. After the header and the first
        // placeholder at 2, the placeholders stay exactly 11 positions apart across page
        // boundaries.
        assertEquals(120, new HashSet<>(withoutPlaceholders()).size());
        List<Integer> slots = slots();
        assertEquals(Arrays.asList(0, 2), slots.subList(0, 2));
        for (int i = 2; i < slots.size(); i++) {
            assertEquals(11, slots.get(i) - slots.get(i - 1));
        }
    }

    @Test
    public void afterALayoutPickPagingShowsEveryItemOnce() {
        insert(1, "News ", 120);
        FeedArticleListFragment list = open("Feed", 1);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle();
        // Picks the first entry of the layout dialog, which is GRID according to the next test.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        // The wait ends when the count grows or the end is reached, so the loop stops even if a
        // page adds nothing.
        while (!list.endReached) {
            int shown = withoutPlaceholders().size();
            list.recyclerView.scrollTo(0, list.recyclerView.getChildAt(0).getHeight());
            waitFor(() -> withoutPlaceholders().size() > shown || list.endReached);
        }
        assertEquals(120, withoutPlaceholders().size());
        assertEquals(120, new HashSet<>(withoutPlaceholders()).size());
    }

    @Test
    public void layoutPickerRelaysTheListInTheChosenLayout() {
        insert(1, "News ", 25);
        FeedArticleListFragment list = open("Feed", 1);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();

        // GRID drops the summary view and uses span 3. Slots [0, 4, 20] mean three items fill
        // positions 1 to 3, then 15 items sit between the two placeholders, and the choice is
        // saved on the stored module.
        assertEquals("GRID", list.feedAdapter.layout);
        assertNull(itemViews().get(1).findViewById(R.id.summary));
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList(0, 4, 20), slots());
        assertEquals("GRID", app.dataStore.getModule(1L).getLayout());
    }

    @Test
    public void turningTheScreenRebuildsPlaceholdersAndKeepsTheFirstItemInView() {
        insert(1, "News ", 25);
        FeedArticleListFragment list = open("Feed", 1);
        // The parent of item view 3 is its row; scrolling to that row's top makes News 24 the
        // first completely visible item.
        View row = (View) itemViews().get(3).getParent();
        list.recyclerView.scrollTo(0, row.getTop());
        idle();
        FeedItem first = list.feedAdapter.getItem(((GridLayoutManager) list.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("News 24", first.getTitle());

        // In the w700dp landscape configuration the first placeholder moves to 3, after two items
        // instead of one, and the later ones stay 11 apart. The item that was first before the
        // turn must still lie within the visible range.
        RuntimeEnvironment.setQualifiers("w700dp-h320dp-land");
        controller.configurationChange();
        idle();

        assertEquals(Arrays.asList(0, 3, 14, 25), slots());
        GridLayoutManager manager = (GridLayoutManager) list.recyclerView.getLayoutManager();
        int position = list.feedAdapter.getItems().indexOf(first);
        assertTrue(manager.findFirstCompletelyVisibleItemPosition() <= position && position <= manager.findLastVisibleItemPosition());
    }

    @Test
    public void resumeShowsItemsMarkedReadWhilePausedWithoutReloading() {
        List<FeedItem> stored = insert(1, "News ", 3);
        FeedArticleListFragment list = open("Feed", 1);
        List<FeedItem> shown = list.feedAdapter.getItems();
        TextView title = itemViews().get(1).findViewById(R.id.title);
        assertEquals(activity.getColor(R.color.theme_light_title), title.getCurrentTextColor());

        controller.pause();
        // stored.get(2) is News 3, the newest item, which shows at adapter position 1; it is
        // marked read while the list is paused.
        app.dataStore.updateIsRead(stored.get(2), true);
        controller.resume();
        waitFor(() -> list.reloadTask == null);

        // The adapter keeps the same list object, so resume updates read flags in place without
        // reloading. Position 1 becomes read, News 2 at position 3 does not, and the title
        // switches from the title color to the footer color.
        assertSame(shown, list.feedAdapter.getItems());
        assertTrue(shown.get(1).getIsRead());
        assertFalse(shown.get(3).getIsRead());
        title = itemViews().get(1).findViewById(R.id.title);
        assertEquals(activity.getColor(R.color.theme_light_footer), title.getCurrentTextColor());
    }
}
