/* Stand-in for cardslib's CardViewNative (not served by any registry here): shows a card's header and its rows, a row click going to that row's listener. */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import i.a.a.a.f.a_2;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import java.util.List;

public class CardViewNative extends LinearLayout {

    private a_2 card;

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i.a.a.a.e.d_2 header = card.getHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            addView(headerView);
            header.m(this, headerView);
        }
        LinearListView list = new LinearListView(getContext());
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        List<a_2.d_2> rows = card.getRows();
        for (int i = 0; i < rows.size(); i++) {
            int position = i;
            a_2.d_2 row = rows.get(i);
            View rowView = card.V(i, row, inflater.inflate(card.E(), list, false), list);
            rowView.setOnClickListener(v -> {
                a_2.e listener = row.getClickListener();
                if (listener != null) {
                    listener.a(list, v, position, row);
                }
            });
            list.addView(rowView);
        }
    }

    public void m(a_2 card) {
        setCard(card);
    }
}
