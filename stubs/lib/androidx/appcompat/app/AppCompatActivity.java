/* Stand-in for androidx.appcompat's AppCompatActivity, the app's activity base (not served by any
   registry here): a FragmentActivity whose action bar is the window's own, and whose home item goes
   back. */
package androidx.appcompat.app;

import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** The window's action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** android.R.id.home, when neither the activity nor a fragment handled it, acts as back. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        onBackPressed();
        return true;
    }
}
