/* Stand-in for cardslib's card header (not served by any registry here): a title and an inner layout that subclasses fill in m. */
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {

    protected String f_4;
    private final int innerLayout;

    public d_2(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void h(String title) {
        f_4 = title;
    }

    public void m(ViewGroup parent, View view) {
    }
}
