package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.data.model.Account;

import org.robolectric.Robolectric;

/**
 * What the forum tests share: the forum module (6), its screens launched from the intents the app
 * starts, and the texts they show.
 */
public abstract class ForumBase extends AppTest {

    /** Signs in through the app's forum manager, as the sign-in screen and LoadAccountTask do. */
    public void signIn(String user) throws Exception {
        app.forumManager.getAccount(6);
        app.forumManager.signIn(user, "secret");
        app.forumManager.loadUser(6);
    }

    /** The stored forum credentials, "name/password". */
    public String stored() {
        Account account = app.forumManager.getAccount(6);
        return app.settings.getForumUserName(account) + "/" + app.settings.getForumPassword(account);
    }

    /** Checks that the intent opens that screen of the forum (ARG_MODULE_ID). */
    public static Intent opens(Intent intent, Class<? extends Activity> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(6L, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    public static <T extends Activity> T launch(Intent intent, Class<T> type) {
        return Robolectric.buildActivity(type, opens(intent, type)).setup().get();
    }

    /** Launches a forum list screen and returns its rows once loaded, or its empty text. */
    public static String screen(Intent intent, Class<? extends Activity> type) {
        Activity screen = launch(intent, type);
        waitFor(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        StringBuilder s = new StringBuilder(adapter == null ? texts(screen.findViewById(R.id.empty)) : "");
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            s.append(adapter.getItem(i)).append('|');
        }
        return s.toString();
    }

    /** The shown, non-empty texts under the view, each followed by '|'. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text + "|" : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}
