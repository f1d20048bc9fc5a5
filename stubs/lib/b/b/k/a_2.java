/* Stand-in for the app's support action bar (b.b.k.a_2, not served by any registry here): passes
   the calls on to the platform action bar it wraps. */
package b.b.k;

import android.app.ActionBar;

public class a_2 {
    final ActionBar bar;

    a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home item as "up". */
    public void v(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home item clickable. */
    public void B(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
