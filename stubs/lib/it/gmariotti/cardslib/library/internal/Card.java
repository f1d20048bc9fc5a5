/* Stand-in for cardslib's Card (not served by any registry here): a card made for a Context. */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
