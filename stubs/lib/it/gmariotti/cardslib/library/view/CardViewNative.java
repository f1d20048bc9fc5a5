/* Stand-in for cardslib's CardViewNative (not served by any registry here): shows a card's header and its rows, a row click going to that row's listener. */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import java.util.List;

/**
 * Shows a CardWithList as a vertical stack: the header's inner layout is inflated first if the
 * card has a header, then each row is inflated from the card's child layout, set up by the card,
 * and a click on it goes to that row's own listener, if it has one; this stub takes only
 * CardWithList, while cardslib's own view accepts any Card.
 */
public class CardViewNative extends LinearLayout {

    private CardWithList card;

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardWithList getCard() {
        return card;
    }

    public void setCard(CardWithList card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            addView(headerView);
            header.setupInnerViewElements(this, headerView);
        }
        LinearListView list = new LinearListView(getContext());
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        List<CardWithList.ListObject> rows = card.getRows();
        for (int i = 0; i < rows.size(); i++) {
            int position = i;
            CardWithList.ListObject row = rows.get(i);
            View rowView = card.setupChildView(i, row, inflater.inflate(card.getChildLayoutId(), list, false), list);
            rowView.setOnClickListener(v -> {
                CardWithList.OnItemClickListener listener = row.getOnItemClickListener();
                if (listener != null) {
                    listener.onItemClick(list, v, position, row);
                }
            });
            list.addView(rowView);
        }
    }

    public void replaceCard(CardWithList card) {
        setCard(card);
    }
}
