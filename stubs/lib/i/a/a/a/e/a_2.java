/* Stand-in for cardslib's card (not served by any registry here): a card made for a Context. */
package i.a.a.a.e;

import android.content.Context;

public class a_2 {

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public Context q() {
        return context;
    }
}
