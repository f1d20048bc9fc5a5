/*
 * Exercises the conversation list of ForumConversationActivity against the test server, seeded in
 * fortyFiveConversations(). open() launches the activity for module 6 and waits through loaded(),
 * which reads list.loadTask on each poll. A call after a scroll or refresh therefore waits for the
 * newest page's task. rows() counts adapter items and fails on a repeated id, so a page added
 * twice is caught. Pages hold 20 rows, so alice's 45 conversations arrive as 20, 40, then 45. The
 * footer goes away after that short last page.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.data.forum.Conversation;
import app.feed.util.BackgroundTask;
import app.forum.account.ForumConversationFragment;

import com.appyet.activity.forum.*;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;

/**
 * The conversations, in ForumConversationActivity opened as the Conversations row opens
 * it. alice has 45: "Welcome" of today, then one a day back by bob, carol, dave (with an avatar)
 * and alice in turn, the second without a title.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest extends ForumBase {
    ForumConversationActivity screen;
    /**
     * Found by its tag in open(); every helper below reads it.
     */
    ForumConversationFragment list;

    @Before
    public void fortyFiveConversations() {
        // The server's own "Welcome" of today from alice adds to these 44, which gives alice 45.
        server.addUser("carol", "secret", null);
        server.addUser("dave", "secret", server.getBase() + "/feeds/avatar.png");
        String[] authors = {"alice", "bob", "carol", "dave"};
        for (int i = 1; i <= 44; i++) {
            // i % 4 picks the author: i = 1 bob, 2 carol, 3 dave, 4 alice. alice's own ones go to
            // bob and the rest to alice, so alice takes part in all 44. Conversation i is dated i
            // days back, and i = 2 has an empty title.
            String author = authors[i % 4];
            server.addConversation(author, i % 4 == 0 ? "bob" : "alice", i == 2 ? "" : "Topic " + i, "Text " + i,
                    new Date(System.currentTimeMillis() - i * 86400000L));
        }
    }

    void open() {
        // ARG_MODULE_ID is put as a long, since opens() reads it with getLongExtra.
        screen = Robolectric.buildActivity(ForumConversationActivity.class,
                new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 6L)).setup().get();
        list = (ForumConversationFragment) screen.getSupportFragmentManager().findFragmentByTag("ForumConversationFragment");
        loaded();
    }

    void loaded() {
        waitFor(() -> list.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
    }

    /** The number of rows, checking that none shows twice. */
    int rows() {
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // HashSet.add gives false for an id already seen, which fails the test.
            assertTrue(ids.add(list.adapter.getItem(i).id));
        }
        return ids.size();
    }

    /** Scrolls as a finger would until the last row (the footer while more may come) shows. */
    void scrollToEnd() {
        ListView view = list.listView;
        // Each step scrolls half the list's height. The 100-step cap ends the loop if the last
        // position never comes into view.
        for (int i = 0; i < 100 && view.getLastVisiblePosition() < view.getCount() - 1; i++) {
            view.scrollListBy(view.getHeight() / 2);
        }
    }

    @Test
    public void firstPageShowsItsRows() throws Exception {
        signIn("alice");
        open();
        // One header view sits above the rows, so adapter item n is at list position n + 1.
        assertEquals(1, list.listView.getHeaderViewsCount());
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        assertEquals(20, rows());
        String[] expected = {"alice|%s|Welcome|", "bob|%s|Topic 1|", "carol|%s|"};
        for (int i = 0; i < 3; i++) {
            Date date = list.adapter.getItem(i).date;
            // Today's row shows a time, older rows show a date.
            String when = (i == 0 ? DateFormat.getTimeFormat(app) : DateFormat.getDateFormat(app)).format(date);
            View row = list.adapter.getView(i, null, list.listView);
            // Row 2 is carol's untitled one. texts() drops the empty title, leaving "carol|date|".
            assertEquals(String.format(expected[i], when), texts(row));
            SimpleDraweeView avatar = row.findViewById(R.id.usericon);
            if (i == 0) {
                assertEquals(server.getBase() + "/feeds/avatar.png", avatar.getController().request.uri.toString());
            } else {
                // bob and carol have no avatar on the server, so their rows show the default
                // drawable; row 0 is alice's with her image URL.
                assertEquals(R.drawable.default_avatar_light, shadowOf(avatar.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void signedOutTheListFailsWithTheServersMessageAndThePencilOpensSignIn() {
        // Signed out, the load fails: the list hides, the empty view shows, and the server's
        // reason comes as a toast. The new-conversation item opens sign-in instead.
        open();
        assertEquals(View.GONE, list.listView.getVisibility());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals("Please sign in to see your conversations", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        opens(shadowOf(app).getNextStartedActivity(), ForumSignInActivity.class);
    }

    @Test
    public void scrollingToTheFooterLoadsTheNextPagesUntilAShortOne() throws Exception {
        signIn("alice");
        open();
        scrollToEnd();
        loaded();
        assertEquals(40, rows());
        scrollToEnd();
        loaded();
        assertEquals(45, rows());
        // The third page held only 5 rows, so the footer is removed and a further scroll starts no
        // new task.
        assertEquals(0, list.listView.getFooterViewsCount());
        BackgroundTask<?, ?, ?> last = list.loadTask;
        scrollToEnd();
        assertSame(last, list.loadTask);
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsAndATapOnTheFooterSelectsNothing() throws Exception {
        signIn("alice");
        open();
        // With the server stopped the next page fails, but the 20 rows already shown stay and the
        // list stays visible.
        server.stop();
        scrollToEnd();
        loaded();
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals(20, rows());
        View footer = list.footerView;
        // The tap aims at the middle of the footer's visible part, with its top and bottom clamped
        // to the list's bounds.
        int y = (Math.max(footer.getTop(), 0) + Math.min(footer.getBottom(), list.listView.getHeight())) / 2;
        long now = SystemClock.uptimeMillis();
        list.listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, y, 0));
        list.listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, y, 0));
        // Idling a second lets the tap's delayed click handling run before checking that nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Scrolls to the end until no later page comes, and returns the number of rows. */
    int allRows() {
        // At most 5 page loads, stopping once the footer is gone.
        for (int pages = 0; pages < 5 && list.listView.getFooterViewsCount() > 0; pages++) {
            scrollToEnd();
            loaded();
        }
        return rows();
    }

    @Test
    public void refreshReloadsFromPageZeroAndPagesOnAgain() throws Exception {
        signIn("alice");
        open();
        assertEquals(45, allRows());
        server.addConversation("bob", "alice", "Newest", "Hi", new Date());
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        BackgroundTask<?, ?, ?> running = list.loadTask;
        // A second refresh during the load keeps the running task.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        assertSame(running, list.loadTask);
        loaded();
        // Refresh starts again from the first page, so there are 20 rows with the new "Newest" on
        // top, then 46 in all.
        assertEquals(20, rows());
        assertEquals("Newest", list.adapter.getItem(0).title);
        assertEquals(46, allRows());
    }

    static void send(ForumNewConversationActivity form, String recipient) {
        ((EditText) form.findViewById(R.id.recipient)).setText(recipient);
        ((EditText) form.findViewById(R.id.title)).setText("Fresh");
        ((EditText) form.findViewById(R.id.text)).setText("Hello");
        form.findViewById(R.id.submit).performClick();
    }

    @Test
    public void newConversationIsSentAndTheListReloadsWithItOnTop() throws Exception {
        signIn("alice");
        open();
        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 8. An unknown recipient is refused with the server's message, and bob is
        // accepted.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity form = launch(started.intent, ForumNewConversationActivity.class);
        send(form, "nobody");
        waitFor(() -> texts(form.findViewById(R.id.message)).equals("No user named nobody|"));
        send(form, "bob");
        waitFor(form::isFinishing);
        // The form finishes with result code 1, not RESULT_OK, and passing that back makes the
        // list reload with "Fresh" first.
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(screen).receiveResult(started.intent, 1, null);
        loaded();
        assertEquals(20, rows());
        assertEquals("Fresh", list.adapter.getItem(0).title);
    }

    @Test
    public void selectingARowOpensItsMessages() throws Exception {
        signIn("alice");
        open();
        // List position 2 is adapter item 1, because the header takes position 0.
        list.listView.performItemClick(null, 2, 0);
        Conversation selected = list.adapter.getItem(1);
        // The chosen conversation is kept in the app state and its id goes in the intent. The
        // message screen lists its one message as author, title and text.
        assertSame(selected, app.state.selectedConversation);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(selected.id, intent.getStringExtra("ARG_CONVERSATION_ID"));
        assertEquals("bob - Topic 1 - Text 1|", screen(intent, ForumMessageActivity.class));
    }
}
