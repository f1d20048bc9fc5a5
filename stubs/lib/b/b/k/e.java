/* Stand-in for the app's AppCompatActivity base (b.b.k.e, not served by any registry here): a
   FragmentActivity whose action bar is the window's own, and whose home item goes back. */
package b.b.k;

import android.app.ActionBar;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

public class e extends FragmentActivity {

    /** The window's action bar, or null when the window has none. */
    public a_2 getSupportActionBar() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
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
