/*
 * Runs the forum account screen inside MainActivity under Robolectric against the test's forum
 * server, with module 6 as the forum. open() starts MainActivity and clicks the Forum button.
 * account() then waits until a ForumAccountFragment different from the one it last returned has
 * finished its LoadAccountTask, so a call made after a reload or result only returns the rebuilt
 * screen. Tests read the account and forum cards as '|'-joined texts. Credentials live in the app
 * settings for module 6's account: store() writes them ahead of a load, and stored() reads them
 * back.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.feed.util.BackgroundTask;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * The account screen of the forum module, opened by MainActivity's Forum button.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumBase {
    /**
     * The rows a signed-in account card shows after the user name, in texts() form, so "alice" +
     * SIGNED_IN is "alice|Messages|Conversations|Profile|Sign out|".
     */
    static final String SIGNED_IN = "|Messages|Conversations|Profile|Sign out|";

    /**
     * Set by open(); current(), searchItem() and the menu clicks read it, so open() must run
     * first.
     */
    MainActivity main;
    /**
     * The fragment account() last returned. It starts null, so the first account() takes any
     * finished fragment; later calls wait for a different instance.
     */
    ForumAccountFragment shown;

    /**
     * Waits for the account screen that the click on the bottom-bar view tagged "module-forum"
     * puts in place.
     */
    ForumAccountFragment open() {
        main = startMain().get();
        main.findViewById(R.id.bottom_bar).findViewWithTag("module-forum").performClick();
        return account();
    }

    /**
     * The account screen is a child of the ContentFrameFragment host under the tag
     * ForumBrowseFragment; the result is null while that child is absent.
     */
    ForumAccountFragment current() {
        Fragment host = main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return (ForumAccountFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    /** The account screen newly shown in the Forum module, once its LoadAccountTask has ended. */
    ForumAccountFragment account() {
        // current() is read again on each poll, so a fragment replaced during the wait is picked
        // up. The screen only counts as loaded once its task is FINISHED, because the cards are
        // filled only then.
        waitFor(() -> current() != null && current() != shown && current().loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return shown = current();
    }

    /**
     * Writes the name, with the password "secret", straight into settings without signing in; a
     * later load of the screen signs in with them, as storedCredentialsSignInAtStart shows.
     */
    void store(String user) {
        app.settings.setForumUserName(app.forumManager.getAccount(6), user);
        app.settings.setForumPassword(app.forumManager.getAccount(6), "secret");
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches a text containing the label, ignoring case, and the first match
     * is taken. Its parent, the row, gets the click; with no match, get(0) throws. idle() then
     * runs the work the click posted.
     */
    static void click(View card, String label) {
        ArrayList<View> found = new ArrayList<>();
        card.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    MenuItem searchItem() {
        // Idling first lets a pending menu invalidation rebuild the options menu before the item
        // is read.
        idle();
        return shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
    }

    /**
     * Signed out with all server flags on: both rows under Account, both extra forum rows, no
     * progress bar left, and search shown.
     */
    @Test
    public void accountScreenLoads() {
        ForumAccountFragment f = open();
        assertEquals("Account|Sign in|Sign up|", texts(f.accountCard));
        assertEquals("Forum|People|Statistics|", texts(f.forumCard));
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress).getVisibility());
        assertTrue(searchItem().isVisible());
    }

    @Test
    public void rowsAndSearchFollowTheForumsFlags() throws Exception {
        // With these six flags off, a signed-out card keeps only Sign in, and the forum card keeps
        // only its header. Search is hidden because guest search is off and nobody is signed in.
        for (String flag : new String[]{"sign_up", "people", "statistics", "messages", "conversations", "guest_search"}) {
            server.setFlag(flag, false);
        }
        ForumAccountFragment f = open();
        assertEquals("Account|Sign in|", texts(f.accountCard));
        assertEquals("Forum|", texts(f.forumCard));
        assertFalse(searchItem().isVisible());
        signIn("alice");
        // Signing in only through the forum manager does not redraw the screen. The module reload
        // builds a new one, and account() waits for it. With messages and conversations off, the
        // signed-in card is "alice|Profile|Sign out|".
        main.reloadModule(true, false, 6);
        assertEquals("alice|Profile|Sign out|", texts(account().accountCard));
    }

    /** Through the screen the row opens: a try the server refuses, then one it takes. */
    void signInThrough(String row, int requestCode, Class<? extends ForumSignInActivity> type,
                       String refusedUser, String refusedPassword, String refusal, String user) {
        // The row starts its form for a result; requestCode ties that result back to the screen,
        // and launch() also checks the intent's module id is 6.
        click(open().accountCard, row);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        ForumSignInActivity form = launch(started.intent, type);
        submit(form, refusedUser, refusedPassword);
        // A refused try shows the server's reason under the form and must leave no credentials
        // stored.
        waitFor(() -> texts(form.findViewById(R.id.message)).equals(refusal + "|"));
        assertEquals("null/null", stored());

        submit(form, user, "secret");
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(user + "/secret", stored());
        // Hands the form's result to MainActivity. The account() after it only accepts a fragment
        // other than the one opened, so the signed-in card must come from a rebuilt screen.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(user + SIGNED_IN, texts(account().accountCard));
    }

    static void submit(Activity form, String user, String password) {
        ((EditText) form.findViewById(R.id.user_name)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // The form works in the background, so callers wait on its message or on isFinishing()
        // rather than checking right after the click.
        form.findViewById(R.id.submit).performClick();
    }

    @Test
    public void signIn() {
        // Request code 3; alice exists, so only the password "wrong" is refused.
        signInThrough("Sign in", 3, ForumSignInActivity.class, "alice", "wrong", "Wrong user name or password", "alice");
    }

    @Test
    public void signUp() {
        // Request code 7; bob already exists on the server, so his sign-up is refused and carol's
        // is taken.
        signInThrough("Sign up", 7, ForumSignUpActivity.class, "bob", "secret", "User name bob is taken", "carol");
    }

    @Test
    public void storedCredentialsSignInAtStart() {
        // Credentials stored before opening make LoadAccountTask sign in at start. The header
        // avatar is then the user's image URL on the test server.
        store("alice");
        ForumAccountFragment f = open();
        assertEquals("alice" + SIGNED_IN, texts(f.accountCard));
        SimpleDraweeView avatar = f.accountCard.findViewById(R.id.card_header_ico);
        assertEquals(server.getBase() + "/feeds/avatar.png", avatar.getController().request.uri.toString());
    }

    String row(View card, String label, Class<? extends Activity> type) {
        click(card, label);
        // The started intent is read from the application's shadow, and screen() launches it and
        // returns its list rows or its empty text.
        return screen(shadowOf(app).getNextStartedActivity(), type);
    }

    @Test
    public void rowsOpenTheirScreens() {
        store("alice");
        ForumAccountFragment f = open();
        assertEquals("alice - Welcome - Hello Bob, welcome to the forum.|", row(f.accountCard, "Messages", ForumMessageActivity.class));
        click(f.accountCard, "Conversations");
        // Only the intent is checked here, not the list it would show.
        opens(shadowOf(app).getNextStartedActivity(), ForumConversationActivity.class);
        assertEquals("User name - alice|User id - 1|Conversations - 1|", row(f.accountCard, "Profile", ForumProfileActivity.class));
        assertEquals("alice|bob|", row(f.forumCard, "People", ForumPeopleActivity.class));
        assertEquals("Members - 2|Conversations - 1|Messages - 1|", row(f.forumCard, "Statistics", ForumStatisticsActivity.class));
    }

    void answerSignOut(int button) {
        // Acts on shown, so open() or a wait that sets shown must come first. button is one of the
        // AlertDialog.BUTTON_* values.
        click(shown.accountCard, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void signOutAsksThenEndsTheSession() {
        store("alice");
        ForumAccountFragment f = open();
        // Taken before signing out, so the server can later be asked whether this session still
        // has a user.
        String session = app.forumManager.session;
        answerSignOut(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling leaves the same fragment in place, with the card and credentials unchanged.
        assertSame(f, current());
        assertEquals("alice" + SIGNED_IN, texts(f.accountCard));
        assertEquals("alice/secret", stored());

        // Confirming clears the user and stored credentials and rebuilds the screen signed out. It
        // drops the manager's session and ends it on the server, which then answers false for that
        // session.
        answerSignOut(AlertDialog.BUTTON_POSITIVE);
        assertNull(f.account.user);
        assertEquals("null/null", stored());
        assertEquals("Account|Sign in|Sign up|", texts(account().accountCard));
        assertNull(app.forumManager.session);
        assertEquals(false, server.forum.getUser(session).get("result"));
    }

    @Test
    public void signOutOnAnotherHostEndsTheSessionToo() {
        store("alice");
        // A plain FragmentActivity hosts ForumBrowseHostFragment for module 6, so sign-out must
        // work on a host other than MainActivity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ForumBrowseHostFragment browse = new ForumBrowseHostFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", 6);
        browse.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, browse, "ContentFrameFragment").commit();
        // The wait assigns shown, which answerSignOut() clicks on.
        waitFor(() -> (shown = (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")) != null
                && shown.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        answerSignOut(AlertDialog.BUTTON_POSITIVE);
        assertEquals("null/null", stored());
        // The session is ended in the background, so the test waits for it to become null rather
        // than asserting at once.
        waitFor(() -> app.forumManager.session == null);
    }

    @Test
    public void refreshAndResult111ReloadTheCards() {
        ForumAccountFragment f = open();
        // Stored after the first load has run signed out, so only the refresh can show alice.
        store("alice");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        ForumAccountFragment.LoadAccountTask running = f.loadTask;
        // A second refresh while the first load runs keeps the same task instead of starting
        // another.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertSame(running, f.loadTask);
        waitFor(() -> running.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals("alice" + SIGNED_IN, texts(f.accountCard));

        // With alice's user and session cleared, the bob card can only come from a load that signs
        // in again with the newly stored name.
        f.account.user = null;
        app.forumManager.resetSession();
        store("bob");
        // Result code 111 with RESULT_OK makes the screen start a new LoadAccountTask.
        f.onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(() -> f.loadTask != running && f.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals("bob" + SIGNED_IN, texts(f.accountCard));
    }

    @Test
    public void searchShowsForASignedInUserAndOpensTheMatchingTopics() {
        // Guest search is off, but a signed-in user still gets the search item.
        server.setFlag("guest_search", false);
        store("alice");
        open();
        MenuItem item = searchItem();
        assertTrue(item.isVisible());
        assertTrue(item.expandActionView());
        ((SearchView) item.getActionView()).setQuery("WELCOME", true);
        assertFalse(item.isActionViewExpanded());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("WELCOME", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals("Welcome|", screen(intent, ForumSearchActivity.class));
    }
}
